// Stand-in for the host's (Minecraft) class net.minecraft.network.FriendlyByteBuf: only what the mod calls.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** A growable byte buffer with separate read and write positions; values are written as real bytes, big-endian. */
public class FriendlyByteBuf {
    protected byte[] data = new byte[64];
    protected int readerIndex, writerIndex;

    public FriendlyByteBuf() {
    }

    protected void ensure(int n) {
        if (writerIndex + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + n));
    }

    protected int next() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + 1 exceeds writerIndex(" + writerIndex + ")");
        return data[readerIndex++] & 0xFF;
    }

    public int readableBytes() { return writerIndex - readerIndex; }

    public FriendlyByteBuf writeByte(int v) {
        ensure(1);
        data[writerIndex++] = (byte) v;
        return this;
    }

    public byte readByte() { return (byte) next(); }

    public short readUnsignedByte() { return (short) next(); }

    public FriendlyByteBuf writeBoolean(boolean v) { return writeByte(v ? 1 : 0); }

    public boolean readBoolean() { return next() != 0; }

    public FriendlyByteBuf writeShort(int v) { return writeByte(v >> 8).writeByte(v); }

    public short readShort() { return (short) (next() << 8 | next()); }

    public FriendlyByteBuf writeInt(int v) { return writeShort(v >> 16).writeShort(v); }

    public int readInt() { return next() << 24 | next() << 16 | next() << 8 | next(); }

    public FriendlyByteBuf writeLong(long v) { return writeInt((int) (v >> 32)).writeInt((int) v); }

    public long readLong() { return (long) readInt() << 32 | (readInt() & 0xFFFFFFFFL); }

    public FriendlyByteBuf writeFloat(float v) { return writeInt(Float.floatToIntBits(v)); }

    public float readFloat() { return Float.intBitsToFloat(readInt()); }

    public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToLongBits(v)); }

    public double readDouble() { return Double.longBitsToDouble(readLong()); }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        return writeByte(v);
    }

    /** readVarInt */
    public int m_130242_() {
        int v = 0, shift = 0, b;
        do {
            b = next();
            v |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return v;
    }

    /** writeUtf */
    public FriendlyByteBuf m_130070_(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        m_130130_(b.length);
        ensure(b.length);
        System.arraycopy(b, 0, data, writerIndex, b.length);
        writerIndex += b.length;
        return this;
    }

    /** readUtf */
    public String m_130277_() {
        // No maximum length is checked here. The game's readUtf rejects strings over 32767
        // characters with a DecoderException, and its writeUtf refuses them with an
        // EncoderException.
        int n = m_130242_();
        if (n < 0 || n > readableBytes()) throw new IndexOutOfBoundsException("String length " + n + " exceeds readable bytes");
        String s = new String(data, readerIndex, n, StandardCharsets.UTF_8);
        readerIndex += n;
        return s;
    }

    /** writeBlockPos */
    public FriendlyByteBuf m_130064_(BlockPos pos) { return writeLong(pos.m_121878_()); }

    /** readBlockPos */
    public BlockPos m_130135_() { return BlockPos.m_122022_(readLong()); }

    /** writeResourceLocation */
    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }

    /** readResourceLocation */
    public ResourceLocation m_130281_() { return new ResourceLocation(m_130277_()); }

    /** writeEnum */
    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); }

    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }

    /** writeNbt (null writes an end tag) */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) return writeByte(Tag.TAG_END);
        writeTag(tag);
        return this;
    }

    /** readNbt */
    public CompoundTag m_130260_() {
        int type = next();
        return type == Tag.TAG_END ? null : (CompoundTag) readTag(type);
    }

    /**
     * Counts and lengths are varints here, and each list element carries its own type byte. These
     * bytes therefore do not match the game's NBT encoding, which uses fixed-size lengths,
     * modified UTF-8 keys and a single element type per list.
     */
    protected void writeTag(Tag tag) {
        writeByte(tag.m_7060_());
        if (tag instanceof CompoundTag c) {
            m_130130_(c.m_128431_().size());
            for (String k : c.m_128431_()) {
                m_130070_(k);
                writeTag(c.m_128423_(k));
            }
        } else if (tag instanceof ListTag l) {
            m_130130_(l.size());
            for (Tag t : l) writeTag(t);
        } else {
            Object v = ((CompoundTag.Val) tag).value;
            switch (tag.m_7060_()) {
                case Tag.TAG_BYTE -> writeByte((Byte) v);
                case Tag.TAG_SHORT -> writeShort((Short) v);
                case Tag.TAG_INT -> writeInt((Integer) v);
                case Tag.TAG_LONG -> writeLong((Long) v);
                case Tag.TAG_FLOAT -> writeFloat((Float) v);
                case Tag.TAG_DOUBLE -> writeDouble((Double) v);
                case Tag.TAG_STRING -> m_130070_((String) v);
                case Tag.TAG_BYTE_ARRAY -> { byte[] a = (byte[]) v; m_130130_(a.length); for (byte x : a) writeByte(x); }
                case Tag.TAG_INT_ARRAY -> { int[] a = (int[]) v; m_130130_(a.length); for (int x : a) writeInt(x); }
                default -> { long[] a = (long[]) v; m_130130_(a.length); for (long x : a) writeLong(x); }
            }
        }
    }

    protected Tag readTag(int type) {
        switch (type) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = new CompoundTag();
                for (int i = m_130242_(); i > 0; i--) {
                    String k = m_130277_();
                    c.m_128365_(k, readTag(next()));
                }
                return c;
            }
            case Tag.TAG_LIST -> {
                ListTag l = new ListTag();
                for (int i = m_130242_(); i > 0; i--) l.add(readTag(next()));
                return l;
            }
            case Tag.TAG_BYTE -> { return new CompoundTag.Val(type, readByte()); }
            case Tag.TAG_SHORT -> { return new CompoundTag.Val(type, readShort()); }
            case Tag.TAG_INT -> { return new CompoundTag.Val(type, readInt()); }
            case Tag.TAG_LONG -> { return new CompoundTag.Val(type, readLong()); }
            case Tag.TAG_FLOAT -> { return new CompoundTag.Val(type, readFloat()); }
            case Tag.TAG_DOUBLE -> { return new CompoundTag.Val(type, readDouble()); }
            case Tag.TAG_STRING -> { return new CompoundTag.Val(type, m_130277_()); }
            case Tag.TAG_BYTE_ARRAY -> { byte[] a = new byte[m_130242_()]; for (int i = 0; i < a.length; i++) a[i] = readByte(); return new CompoundTag.Val(type, a); }
            case Tag.TAG_INT_ARRAY -> { int[] a = new int[m_130242_()]; for (int i = 0; i < a.length; i++) a[i] = readInt(); return new CompoundTag.Val(type, a); }
            case Tag.TAG_LONG_ARRAY -> { long[] a = new long[m_130242_()]; for (int i = 0; i < a.length; i++) a[i] = readLong(); return new CompoundTag.Val(type, a); }
            default -> throw new IllegalStateException("Bad NBT type " + type);
        }
    }

    /** writeItem: presence, item id, count and tag. */
    public FriendlyByteBuf m_130055_(ItemStack stack) { return writeItemStack(stack, true); }

    /**
     * limitedTag is ignored and the whole tag is always written. The game writes a tag only for
     * some items and sends the share tag when limitedTag is set.
     */
    public FriendlyByteBuf writeItemStack(ItemStack stack, boolean limitedTag) {
        if (stack.m_41619_()) return writeBoolean(false);
        writeBoolean(true);
        // The item is written as its registry name string. The game writes its numeric registry id
        // as a varint.
        m_130085_(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
        writeByte(stack.m_41613_());
        return m_130079_(stack.m_41783_());
    }

    /** readItem */
    public ItemStack m_130267_() {
        if (!readBoolean()) return ItemStack.f_41583_;
        ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(m_130281_()), readByte());
        stack.m_41751_(m_130260_());
        return stack;
    }
}
