// Stand-in for the host's (Minecraft) class net.minecraft.world.item.ArmorMaterials: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Declares only DIAMOND, while Minecraft's enum also has leather, chainmail, iron, gold, turtle
 * and netherite; the diamond durability, defence, enchantment value and toughness match
 * Minecraft's.
 */
public enum ArmorMaterials implements ArmorMaterial {
    /** Durability 33 x {boots 13, legs 15, chest 16, helmet 11}; defence 3/6/8/3; toughness 2. */
    DIAMOND("diamond", 33, new int[]{3, 6, 8, 3}, 10, 2.0F, 0.0F);

    private static final int[] HEALTH = {13, 15, 16, 11};
    private final String name;
    private final int durabilityMultiplier, enchantmentValue;
    private final int[] defense;
    private final float toughness, knockbackResistance;

    ArmorMaterials(String name, int durability, int[] defense, int enchantment, float toughness, float knockback) {
        this.name = name;
        this.durabilityMultiplier = durability;
        this.defense = defense;
        this.enchantmentValue = enchantment;
        this.toughness = toughness;
        this.knockbackResistance = knockback;
    }

    private static int index(ArmorItem.Type type) {
        return switch (type) { case BOOTS -> 0; case LEGGINGS -> 1; case CHESTPLATE -> 2; case HELMET -> 3; };
    }

    @Override public int m_266425_(ArmorItem.Type type) { return HEALTH[index(type)] * durabilityMultiplier; }
    @Override public int m_7366_(ArmorItem.Type type) { return defense[index(type)]; }
    @Override public int m_6646_() { return enchantmentValue; }
    @Override public SoundEvent m_7344_() { return SoundEvents.f_11673_; }
    @Override public Ingredient m_6230_() { return Ingredient.f_43901_; }
    @Override public String m_6082_() { return name; }
    @Override public float m_6651_() { return toughness; }
    @Override public float m_6649_() { return knockbackResistance; }
}
