/*
 * Steam fluid block that keeps the parent fluid behaviour and also gives any player inside it a
 * status effect. The effect is applied on the server for 300 ticks at amplifier 0. Because it is
 * re-added on every contact, it lasts while the player stays in the steam and for 300 ticks after
 * leaving.
 */
package sviluppatore.ic2.core.block;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;

public class SteamLiquidBlock extends IC2LiquidBlock {
    public SteamLiquidBlock(Supplier<? extends FlowingFluid> fluid, BlockBehaviour.Properties properties) {
        super(fluid, properties, false);
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        super.m_7892_(state, level, pos, entity);

        if (!level.f_46443_ && entity instanceof Player player) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 300, 0, true, true));
        }
    }
}
