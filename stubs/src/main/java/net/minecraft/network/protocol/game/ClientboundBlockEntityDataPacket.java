// Stand-in for the host's (Minecraft) class net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket: only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A block entity's update tag for the client. */
public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    protected final BlockPos pos;
    protected final CompoundTag tag;

    protected ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
        this.pos = pos;
        this.tag = tag;
    }

    /** create from the block entity's update tag */
    public static ClientboundBlockEntityDataPacket m_195640_(BlockEntity be) { return new ClientboundBlockEntityDataPacket(be.m_58899_(), be.m_5995_()); }

    public CompoundTag m_131708_() { return tag; }
}
