/*
 * A harmful mob effect that damages an entity only when IC2Config enables radiation damage and
 * HazmatArmor reports no protection for it. Higher amplifiers make it fire more often.
 */
package sviluppatore.ic2.core.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.item.armor.HazmatArmor;

public class RadiationEffect extends MobEffect {
    public RadiationEffect() {
        super(MobEffectCategory.HARMFUL, 5149489);
    }

    @Override
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (!entity.m_9236_().f_46443_) {
            if (IC2Config.ENABLE_RADIATION_DAMAGE.get() && !HazmatArmor.hasRadiationProtection(entity)) {
                // The amplifier is divided as an int before 0.5F is added, so amplifiers 0 to 99
                // deal 0.5 and 100 deals 1.5.
                entity.m_6469_(entity.m_269291_().m_269425_(), amplifier / 100 + 0.5F);
            }
        }
    }

    @Override
    public boolean m_6584_(int duration, int amplifier) {
        // Each amplifier level halves the interval: amplifiers 0 to 4 match durations divisible by
        // 25, 12, 6, 3 and 1. A rate of 0 makes every call return true.
        int rate = 25 >> amplifier;
        return rate > 0 ? duration % rate == 0 : true;
    }
}
