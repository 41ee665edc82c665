// Stand-in for the host's (Minecraft) class net.minecraft.world.effect.MobEffect: only what the mod calls.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

/** A status effect kind; its id is its registry name in ForgeRegistries.MOB_EFFECTS. */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** applyEffectTick: the effect's work on a tick where {@link #m_6584_} holds; none here. */
    public void m_6742_(LivingEntity entity, int amplifier) {}

    /** isDurationEffectTick: whether this tick of the remaining duration applies the effect. */
    public boolean m_6584_(int duration, int amplifier) { return false; }
}
