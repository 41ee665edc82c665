/*
 * Block entity for a foam wall that stores, for each of its six faces, which block state and face
 * that face borrows its look from. retexture writes one slot, marks the entity changed and sends a
 * block update, and the getters read the same slots. The slots go into NBT under keys built from
 * the direction index, both for saving and for the client update tag. m_142466_ rebuilds the slots
 * from such a tag.
 */
package sviluppatore.ic2.core.block;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class FoamWallBE extends BlockEntity implements IObscurable {
    private static final String RETEXTURE_PREFIX = "retexture";
    /**
     * There is one slot per Direction, indexed by m_122411_(). A null slot means that face has no
     * borrowed look.
     */
    protected RetextureRef[] retextures = new RetextureRef[6];

    public FoamWallBE(BlockPos pos, BlockState state) {
        super((BlockEntityType) IC2Registries.CONSTRUCTION_FOAM_WALL_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public boolean retexture(Direction side, BlockState referencedState, Direction referencedSide) {
        RetextureRef reference = new RetextureRef(referencedState, referencedSide);
        int index = side.m_122411_();
        // RetextureRef.equals decides whether the request is new. An identical request returns
        // false without marking or syncing, so repeating it costs nothing.
        if (reference.equals(this.retextures[index])) return false;
        this.retextures[index] = reference;
        // m_6596_ and syncClient run only when the slot has really changed, and only after the new
        // reference is stored.
        m_6596_();
        syncClient();
        return true;
    }

    @Nullable
    @Override
    public BlockState getReferencedState(Direction side) {
        RetextureRef reference = getReference(side);
        return reference == null ? null : reference.getState();
    }

    @Override
    public Direction getReferencedSide(Direction side) {
        RetextureRef reference = getReference(side);
        // With no reference, the face points at itself, so this getter never returns null.
        return reference == null ? side : reference.getSide();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Every slot is cleared first, so a face missing from the tag ends up null instead of
        // keeping a reference from before the load.
        Arrays.fill(this.retextures, null);

        for (Direction side : Direction.values()) {
            // A key is the prefix plus the direction index; index 3, for example, gives
            // "retexture3". saveRetextures uses the same scheme.
            String key = RETEXTURE_PREFIX + side.m_122411_();
            // 10 = compound tag
            if (tag.m_128425_(key, Tag.TAG_COMPOUND)) {
                this.retextures[side.m_122411_()] = RetextureRef.load(tag.m_128469_(key));
            }
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        saveRetextures(tag);
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag holds only the retexture entries, not the data written by the superclass.
        CompoundTag tag = new CompoundTag();
        saveRetextures(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Nullable
    protected RetextureRef getReference(Direction side) {
        return this.retextures[side.m_122411_()];
    }

    protected void saveRetextures(CompoundTag tag) {
        for (Direction side : Direction.values()) {
            RetextureRef reference = this.retextures[side.m_122411_()];
            if (reference != null) {
                // Null slots are skipped, so a wall with no retextured faces writes no retexture
                // keys at all.
                tag.m_128365_(RETEXTURE_PREFIX + side.m_122411_(), reference.save());
            }
        }
    }

    protected void syncClient() {
        // This runs only on a ServerLevel and only while m_58901_() is false. On any other level
        // nothing is sent.
        if (this.f_58857_ instanceof ServerLevel level && !m_58901_()) {
            BlockState state = m_58900_();
            // The current state is passed as both the old and the new state, so the block state
            // itself is not changed here.
            level.m_7260_(this.f_58858_, state, state, 2);
        }
    }
}
