// Stand-in for the host's (Minecraft) class net.minecraft.world.level.block.FenceBlock: only what the mod calls.
package net.minecraft.world.level.block;

/** A fence. */
public class FenceBlock extends Block {
    public FenceBlock(Properties properties) { super(properties); }
}
