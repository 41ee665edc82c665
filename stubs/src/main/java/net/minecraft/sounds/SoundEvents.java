// Stand-in for the host's (Minecraft) class net.minecraft.sounds.SoundEvents: only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent f_11673_ = of("item.armor.equip_generic"), f_11677_ = of("item.armor.equip_iron"),
        f_271165_ = of("item.armor.equip_netherite"), f_11687_ = of("entity.arrow.shoot"), f_11913_ = of("entity.generic.explode"),
        f_11955_ = of("item.hoe.till"), f_12019_ = of("entity.generic.extinguish_fire"), f_12512_ = of("entity.tnt.primed");

    /**
     * The host also enters each sound event in its sound registry. Here they are only created.
     */
    private static SoundEvent of(String path) { return SoundEvent.m_262824_(new ResourceLocation("minecraft", path)); }
}
