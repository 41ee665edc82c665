/*
 * Defines the composite armor material. Per-slot values come from exhaustive switches over
 * ArmorItem.Type, with a larger durability scale than bronze, and the repair ingredient is the
 * registered advanced alloy item.
 */
package sviluppatore.ic2.core.item.armor;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

import sviluppatore.ic2.core.init.IC2Registries;

public enum CompositeMaterial implements ArmorMaterial {
    INSTANCE;

    /**
     * Scales the per-slot bases: helmet 550, chestplate 800, leggings 750, boots 650.
     */
    private static final int DURABILITY_MULTIPLIER = 50;

    @Override
    public int m_266425_(ArmorItem.Type slot) {
        // The switch has no default, so every Type must have a case or compilation fails.
        return switch (slot) {
            case HELMET -> DURABILITY_MULTIPLIER * 11;
            case CHESTPLATE -> DURABILITY_MULTIPLIER * 16;
            case LEGGINGS -> DURABILITY_MULTIPLIER * 15;
            case BOOTS -> DURABILITY_MULTIPLIER * 13;
        };
    }

    @Override
    public int m_7366_(ArmorItem.Type slot) {
        return switch (slot) {
            // Helmet and boots share 4, chestplate gets 9 and leggings 7.
            case HELMET, BOOTS -> 4;
            case CHESTPLATE -> 9;
            case LEGGINGS -> 7;
        };
    }

    @Override
    public int m_6646_() {
        return 12;
    }

    @Override
    public SoundEvent m_7344_() {
        return SoundEvents.f_11677_;
    }

    @Override
    public Ingredient m_6230_() {
        // The registry supplier is read on each call, so registration must be complete before this
        // runs.
        return Ingredient.m_43929_(IC2Registries.ADVANCED_ALLOY.get());
    }

    @Override
    public String m_6082_() {
        return "ic2:alloy";
    }

    @Override
    public float m_6651_() {
        return 0.0F;
    }

    @Override
    public float m_6649_() {
        return 0.0F;
    }
}
