// Stand-in for the host's (Minecraft) class net.minecraft.client.renderer.LevelRenderer: only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Light for rendering; every position is lit full bright. */
public class LevelRenderer {
    public static int m_109541_(Level level, BlockPos pos) {
        return 0xF000F0;
    }
}
