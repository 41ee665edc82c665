// Stand-in for the host's (Minecraft) class net.minecraft.client.renderer.ItemBlockRenderTypes: only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.world.level.block.state.BlockState;

/** Render type per block; every block draws as solid here. */
public class ItemBlockRenderTypes {
    public static RenderType m_109284_(BlockState state, boolean fancy) {
        return RenderType.m_110451_();
    }
}
