// Stand-in for the host's (Forge) class net.minecraftforge.common.TierSortingRegistry: only what the mod calls.
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Tier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class TierSortingRegistry {
    private static final TagKey<Block> NEEDS_DIAMOND = tag("needs_diamond_tool");
    private static final TagKey<Block> NEEDS_IRON = tag("needs_iron_tool");
    private static final TagKey<Block> NEEDS_STONE = tag("needs_stone_tool");

    private static TagKey<Block> tag(String path) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", path));
    }

    /** Vanilla ordering by tier level: 3 for needs_diamond_tool, 2 iron, 1 stone. */
    public static boolean isCorrectTierForDrops(Tier tier, BlockState state) {
        // Only this level counts; Forge checks its sorted tier list and tier tags, keeping such
        // level checks for unsorted tiers.
        int level = tier.m_6604_();
        if (level < 3 && state.m_204336_(NEEDS_DIAMOND)) return false;
        if (level < 2 && state.m_204336_(NEEDS_IRON)) return false;
        return level >= 1 || !state.m_204336_(NEEDS_STONE);
    }
}
