// Stand-in for the host's (Forge) class net.minecraftforge.common.ForgeHooks: only what the mod calls.
package net.minecraftforge.common;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.event.furnace.FurnaceFuelBurnTimeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class ForgeHooks {
    /** Vanilla furnace fuels (ticks) by item path in the minecraft namespace. */
    private static final Map<String, Integer> VANILLA_FUELS = Map.ofEntries(
            Map.entry("lava_bucket", 20000), Map.entry("coal_block", 16000), Map.entry("blaze_rod", 2400),
            Map.entry("coal", 1600), Map.entry("charcoal", 1600), Map.entry("dried_kelp_block", 4001),
            Map.entry("oak_log", 300), Map.entry("spruce_log", 300), Map.entry("birch_log", 300),
            Map.entry("jungle_log", 300), Map.entry("acacia_log", 300), Map.entry("dark_oak_log", 300),
            Map.entry("oak_planks", 300), Map.entry("spruce_planks", 300), Map.entry("birch_planks", 300),
            Map.entry("jungle_planks", 300), Map.entry("acacia_planks", 300), Map.entry("dark_oak_planks", 300),
            Map.entry("crafting_table", 300), Map.entry("bookshelf", 300), Map.entry("chest", 300), Map.entry("bow", 300),
            Map.entry("wooden_pickaxe", 200), Map.entry("wooden_axe", 200), Map.entry("wooden_shovel", 200),
            Map.entry("wooden_hoe", 200), Map.entry("wooden_sword", 200), Map.entry("stick", 100), Map.entry("bowl", 100),
            Map.entry("oak_sapling", 100), Map.entry("spruce_sapling", 100), Map.entry("birch_sapling", 100),
            Map.entry("jungle_sapling", 100), Map.entry("acacia_sapling", 100), Map.entry("dark_oak_sapling", 100),
            Map.entry("white_wool", 100), Map.entry("bamboo", 50), Map.entry("scaffolding", 50));

    /** The vanilla burn time of the stack, then whatever a FurnaceFuelBurnTimeEvent listener sets. */
    public static int getBurnTime(ItemStack stack, RecipeType<?> recipeType) {
        if (stack.m_41619_()) return 0;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // The fixed table is the only vanilla source, so minecraft items missing from it, such as
        // carpets or other woods, start at 0; Forge first asks the item's own burn-time hook, then
        // the full vanilla fuel map.
        int vanilla = id != null && "minecraft".equals(id.m_135827_()) ? VANILLA_FUELS.getOrDefault(id.m_135815_(), 0) : 0;
        FurnaceFuelBurnTimeEvent event = new FurnaceFuelBurnTimeEvent(stack, vanilla, recipeType);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getBurnTime() < 0 ? vanilla : event.getBurnTime();
    }
}
