// Stand-in for the host's (Minecraft) class net.minecraft.nbt.CompoundTag: only what the mod calls.
package net.minecraft.nbt;

import java.util.*;

public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here. The game's compound keeps its keys in a hash map, so its key
     * order is not insertion order.
     */
    protected final Map<String, Tag> tags = new LinkedHashMap<>();

    /** A primitive, string or array value with its NBT type id. */
    public static final class Val implements Tag {
        public final byte type;
        public final Object value;

        public Val(int type, Object value) { this.type = (byte) type; this.value = value; }
        public byte m_7060_() { return type; }
        public Tag m_6426_() {
            Object v = value instanceof byte[] b ? b.clone() : value instanceof int[] i ? i.clone() : value instanceof long[] l ? l.clone() : value;
            return new Val(type, v);
        }
        public String m_7916_() { return value instanceof byte[] b ? Arrays.toString(b) : value instanceof int[] i ? Arrays.toString(i) : value instanceof long[] l ? Arrays.toString(l) : String.valueOf(value); }
        public Number num() { return value instanceof Number n ? n : 0; }
        public boolean equals(Object o) { return o instanceof Val v && v.type == type && Objects.deepEquals(v.value, value); }
        public int hashCode() { return Objects.hash(type, value instanceof byte[] b ? Arrays.hashCode(b) : value instanceof int[] i ? Arrays.hashCode(i) : value); }
        public String toString() { return m_7916_(); }
    }

    public byte m_7060_() { return TAG_COMPOUND; }

    public CompoundTag m_6426_() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.m_6426_()));
        return c;
    }

    public String m_7916_() { return toString(); }

    public Set<String> m_128431_() { return tags.keySet(); }

    public boolean m_128456_() { return tags.isEmpty(); }

    /**
     * A null value is stored as given here. The game's compound rejects it with an
     * IllegalArgumentException.
     */
    public Tag m_128365_(String key, Tag value) { return tags.put(key, value); }

    public Tag m_128423_(String key) { return tags.get(key); }

    public boolean m_128441_(String key) { return tags.containsKey(key); }

    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        int t = tag == null ? 0 : tag.m_7060_();
        return t == type || (type == TAG_ANY_NUMERIC && t >= TAG_BYTE && t <= TAG_DOUBLE);
    }

    public void m_128473_(String key) { tags.remove(key); }

    protected Number num(String key) { return tags.get(key) instanceof Val v ? v.num() : 0; }

    public void m_128344_(String key, byte v) { tags.put(key, new Val(TAG_BYTE, v)); }
    public void m_128376_(String key, short v) { tags.put(key, new Val(TAG_SHORT, v)); }
    public void m_128405_(String key, int v) { tags.put(key, new Val(TAG_INT, v)); }
    public void m_128350_(String key, float v) { tags.put(key, new Val(TAG_FLOAT, v)); }
    public void m_128347_(String key, double v) { tags.put(key, new Val(TAG_DOUBLE, v)); }
    public void m_128356_(String key, long v) { tags.put(key, new Val(TAG_LONG, v)); }
    public void m_128379_(String key, boolean v) { m_128344_(key, (byte) (v ? 1 : 0)); }
    public void m_128359_(String key, String v) { tags.put(key, new Val(TAG_STRING, v)); }
    public void m_128382_(String key, byte[] v) { tags.put(key, new Val(TAG_BYTE_ARRAY, v)); }
    public void m_128362_(String key, UUID id) { tags.put(key, new Val(TAG_INT_ARRAY, uuidInts(id))); }

    public byte m_128445_(String key) { return num(key).byteValue(); }
    public short m_128448_(String key) { return num(key).shortValue(); }
    public int m_128451_(String key) { return num(key).intValue(); }
    public long m_128454_(String key) { return num(key).longValue(); }
    public float m_128457_(String key) { return num(key).floatValue(); }
    public double m_128459_(String key) { return num(key).doubleValue(); }
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }
    public String m_128461_(String key) { return tags.get(key) instanceof Val v && v.type == TAG_STRING ? (String) v.value : ""; }
    public byte[] m_128463_(String key) { return tags.get(key) instanceof Val v && v.type == TAG_BYTE_ARRAY ? (byte[]) v.value : new byte[0]; }
    public boolean m_128403_(String key) { return tags.get(key) instanceof Val v && v.type == TAG_INT_ARRAY && ((int[]) v.value).length == 4; }
    public UUID m_128342_(String key) {
        int[] a = (int[]) ((Val) tags.get(key)).value;
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    public ListTag m_128437_(String key, int type) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.get(0).m_7060_() == type) ? l : new ListTag();
    }

    static int[] uuidInts(UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l};
    }

    public boolean equals(Object o) { return o == this || o instanceof CompoundTag c && c.tags.equals(tags); }

    public int hashCode() { return tags.hashCode(); }

    /**
     * Keys and strings come out unquoted and numbers carry no type suffix. The text therefore
     * differs from the game's SNBT form and does not parse back to the same types.
     */
    public String toString() {
        StringJoiner j = new StringJoiner(",", "{", "}");
        tags.forEach((k, v) -> j.add(k + ":" + v.m_7916_()));
        return j.toString();
    }
}
