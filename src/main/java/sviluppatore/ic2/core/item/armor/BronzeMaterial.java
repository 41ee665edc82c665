/*
 * Defines the bronze armor material. Per-slot values come from exhaustive switches over
 * ArmorItem.Type, and repair items come from the forge ingots/bronze item tag.
 */
package sviluppatore.ic2.core.item.armor;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Ingredient;

public enum BronzeMaterial implements ArmorMaterial {
    INSTANCE;

    /**
     * Scales the per-slot bases: helmet 165, chestplate 240, leggings 225, boots 195.
     */
    private static final int DURABILITY_MULTIPLIER = 15;
    /**
     * The tag is built once and reused by every call to m_6230_.
     */
    private static final TagKey<Item> REPAIR_TAG =
            TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", "ingots/bronze"));

    @Override
    public int m_266425_(ArmorItem.Type slot) {
        // The switch has no default, so it compiles only while these four cases cover every Type.
        // A new constant would need its own case.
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
            // Helmet and boots share 2, chestplate gets 6 and leggings 5.
            case HELMET, BOOTS -> 2;
            case CHESTPLATE -> 6;
            case LEGGINGS -> 5;
        };
    }

    @Override
    public int m_6646_() {
        return 9;
    }

    @Override
    public SoundEvent m_7344_() {
        return SoundEvents.f_11677_;
    }

    @Override
    public Ingredient m_6230_() {
        // The Ingredient is rebuilt from the tag on each call.
        return Ingredient.m_204132_(REPAIR_TAG);
    }

    @Override
    public String m_6082_() {
        return "ic2:bronze";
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
