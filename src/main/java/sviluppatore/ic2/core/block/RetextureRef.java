/*
 * Value pair of a block state and a side that can be saved to and loaded from NBT, with equality
 * and hash based on both fields so it works as a map key.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.state.BlockState;

public class RetextureRef {
    private static final String STATE_TAG = "state";
    private static final String SIDE_TAG = "side";

    protected BlockState state;
    protected Direction side;

    public RetextureRef(BlockState state, Direction side) {
        this.state = state;
        this.side = side;
    }

    public BlockState getState() {
        return state;
    }

    public Direction getSide() {
        return side;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_(STATE_TAG, NbtUtils.m_129202_(state));
        // Stores the side as its numeric id in one byte, which is enough for the six directions.
        tag.m_128344_(SIDE_TAG, (byte) side.m_122411_());
        return tag;
    }

    public static RetextureRef load(CompoundTag tag) {
        // Reading the byte as unsigned undoes the narrowing in save, and the state is parsed back
        // against the built-in block registry.
        int sideId = Byte.toUnsignedInt(tag.m_128445_(SIDE_TAG));
        Direction side = Direction.m_122376_(sideId);
        BlockState state = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), tag.m_128469_(STATE_TAG));

        return new RetextureRef(state, side);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof RetextureRef) {
            RetextureRef ref = (RetextureRef)obj;
            return state.equals(ref.state) && side == ref.side;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Combines both fields, matching equals, so equal references hash alike.
        return 31 * state.hashCode() + side.hashCode();
    }
}
