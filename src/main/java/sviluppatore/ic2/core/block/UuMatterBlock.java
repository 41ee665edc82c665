/*
 * Fluid block that keeps the parent fluid behaviour and also gives a status effect to players
 * standing in it. The effect is applied on the server for 100 ticks at amplifier 1, and only when
 * the player does not already have it.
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

public class UuMatterBlock extends IC2LiquidBlock {
    public UuMatterBlock(Supplier<? extends FlowingFluid> fluid, BlockBehaviour.Properties properties) {
        super(fluid, properties, false);
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        super.m_7892_(state, level, pos, entity);

        // Checking for the effect first stops each contact from resetting its duration, so the
        // effect expires after 100 ticks and returns on the next contact.
        if (!level.f_46443_ && entity instanceof Player player && !player.m_21023_(MobEffects.f_19605_)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 100, 1, true, true));
        }
    }
}
