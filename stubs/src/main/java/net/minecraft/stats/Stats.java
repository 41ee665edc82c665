// Stand-in for the host's (Minecraft) class net.minecraft.stats.Stats: only what the mod calls.
package net.minecraft.stats;

import net.minecraft.world.level.block.Block;

public class Stats {
    /** blocks mined */
    public static final StatType<Block> f_12949_ = new StatType<>();
}
