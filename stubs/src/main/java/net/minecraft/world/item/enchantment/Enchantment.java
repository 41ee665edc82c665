// Stand-in for the host's (Minecraft) class net.minecraft.world.item.enchantment.Enchantment: only what the mod calls.
package net.minecraft.world.item.enchantment;

/** An enchantment; its id is its registry name in ForgeRegistries.ENCHANTMENTS. */
public class Enchantment {
    protected Enchantment() {}
}
