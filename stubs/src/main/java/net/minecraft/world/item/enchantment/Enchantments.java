// Stand-in for the host's (Minecraft) class net.minecraft.world.item.enchantment.Enchantments: only what the mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Enchantments {
    /** Silk touch (the callers' context: AdvMinerBE silk-touch tool, IridiumDrill silk mode). */
    public static final Enchantment f_44985_ = r("silk_touch");
    /** Fortune (IridiumDrill: "Fortune III"; Chainsaw: fortune level for shearing). */
    public static final Enchantment f_44987_ = r("fortune");

    private static Enchantment r(String path) {
        Enchantment e = new Enchantment();
        ForgeRegistries.ENCHANTMENTS.register(new ResourceLocation("minecraft", path), e);
        return e;
    }
}
