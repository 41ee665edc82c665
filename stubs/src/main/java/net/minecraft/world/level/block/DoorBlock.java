// Stand-in for the host's (Minecraft) class net.minecraft.world.level.block.DoorBlock: only what the mod calls.
package net.minecraft.world.level.block;

/** A door. */
public class DoorBlock extends Block {
    public DoorBlock(Properties properties) { super(properties); }
}
