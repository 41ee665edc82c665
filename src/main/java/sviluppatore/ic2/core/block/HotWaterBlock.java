/*
 * Hot water liquid that passes false to IC2LiquidBlock, so it never removes itself when placed by
 * an entity. It gives each living entity passed to m_7892_ one of two effects, chosen by the
 * entity's MobType.
 */
package sviluppatore.ic2.core.block;

import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;

public class HotWaterBlock extends IC2LiquidBlock {
    /**
     * A single shared java.util.Random picks the amplifier for every hot water block.
     */
    private static final Random RANDOM = new Random();

    public HotWaterBlock(Supplier<? extends FlowingFluid> fluid, BlockBehaviour.Properties properties) {
        super(fluid, properties, false);
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        super.m_7892_(state, level, pos, entity);
        if (!level.f_46443_ && entity instanceof LivingEntity) {
            LivingEntity livingEntity = (LivingEntity) entity;
            // Entities whose m_6336_() is MobType.f_21641_ get MobEffects.f_19615_; all others get
            // MobEffects.f_19605_.
            MobEffect mobEffect = livingEntity.m_6336_() == MobType.f_21641_ ? MobEffects.f_19615_ : MobEffects.f_19605_;

            if (!livingEntity.m_21023_(mobEffect)) {
                // The effect lasts 100 ticks (5 seconds), and RANDOM.nextInt(2) picks amplifier 0
                // or 1. It is skipped while the same effect is active, so a running effect is not
                // refreshed.
                livingEntity.m_7292_(new MobEffectInstance(mobEffect, 100, RANDOM.nextInt(2), true, true));
            }
        }
    }
}
