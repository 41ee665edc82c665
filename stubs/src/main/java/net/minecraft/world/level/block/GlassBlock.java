// Stand-in for the host's (Minecraft) class net.minecraft.world.level.block.GlassBlock: only what the mod calls.
package net.minecraft.world.level.block;

public class GlassBlock extends Block {
    public GlassBlock(Properties properties) {
        super(properties);
    }
}
