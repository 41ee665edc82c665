// Stand-in for the host's (Minecraft) class net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: only what the mod calls.
package net.minecraft.client.renderer.blockentity;

/** Dispatches block entity renderers; only passed along to item renderers. */
public class BlockEntityRenderDispatcher {
}
