/*
 * A LiquidBlock for the foam fluid that keeps all inherited behaviour and adds one thing in
 * m_7892_: a player passed to it gets a status effect. The returned item stack is exactly what
 * LiquidBlock returns.
 */
package sviluppatore.ic2.core.block;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;

public class FoamLiquidBlock extends LiquidBlock {
    public FoamLiquidBlock(Supplier<? extends FlowingFluid> fluid, BlockBehaviour.Properties properties) {
        super(fluid, properties);
    }

    @Override
    public ItemStack m_142598_(LevelAccessor levelAccessor, BlockPos blockPos, BlockState blockState) {
        return super.m_142598_(levelAccessor, blockPos, blockState);
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        super.m_7892_(state, level, pos, entity);
        // The superclass handling always runs first. The effect is applied only when
        // level.f_46443_ is false and only to Player instances, so other entities get nothing
        // extra.
        if (!level.f_46443_ && entity instanceof Player) {
            Player player = (Player) entity;
            // The effect is applied only if the player doesn't already have it, so an active one
            // isn't replaced on every call. The instance lasts 300 ticks (15 seconds) at amplifier
            // 2, with both boolean flags set to true.
            if (!player.m_21023_(MobEffects.f_19597_)) player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 300, 2, true, true));
        }
    }
}
