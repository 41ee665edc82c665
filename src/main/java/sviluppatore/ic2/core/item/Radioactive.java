/*
 * Applies or extends a radiation effect every inventory tick on a living holder. Holders with
 * hazmat protection are skipped.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.armor.HazmatArmor;

public class Radioactive extends Item {
    protected int radiationLength;
    protected int amplifier;

    public Radioactive(Item.Properties properties, int radiationLength, int amplifier) {
        super(properties);
        this.radiationLength = radiationLength;
        this.amplifier = amplifier;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotIndex, boolean selected) {
        if (!(entity instanceof LivingEntity living) || HazmatArmor.hasRadiationProtection(living)) {
            return;
        }
        MobEffectInstance current = living.m_21124_(IC2Registries.RADIATION.get());
        // A fresh effect lasts radiationLength*20 ticks, but an existing one grows only by
        // radiationLength per tick. For example, with a length of 10 the first tick gives 200
        // ticks; a remaining 150 then becomes 160.
        int duration = current == null ? this.radiationLength * 20 : current.m_19557_() + this.radiationLength;
        if (current != null) {
            // The old instance is removed first, so the new one with the summed duration and this
            // item's amplifier replaces it outright.
            living.m_21195_(IC2Registries.RADIATION.get());
        }
        living.m_7292_(new MobEffectInstance(IC2Registries.RADIATION.get(), duration, this.amplifier));
    }
}
