/*
 * Packs a cable's type, color, connection and render side masks, a format version, an active flag
 * and foam state and color into one int, and stores it under a single compound tag. capture builds
 * a state from a live cable. The constructor checks both side masks and computes the packed value
 * at once. fromPacked reads the version field first to decide which later fields exist, so values
 * written with lower versions decode with active false and foam state and color zero. Because the
 * constructor always writes version 3, unpacking and re-packing upgrades an older value.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.nbt.CompoundTag;

import sviluppatore.ic2.core.energy.ConnectionMask;

/**
 * Packed snapshot of cable state, stored in a single int tag.
 */
public class CableSyncState {
    /**
     * Bit layout: type in bits 0-3, color 4-7, connectivity 8-13, render sides 14-19, version
     * 20-23, active 24, foam state 25-26, foam color 27-30.
     */
    private static final String STATE_TAG = "cableSync";
    private static final int TYPE_MASK = 0b1111;
    private static final int COLOR_MASK = 0b1111;
    private static final int CONNECTION_MASK = 0b111111;
    private static final int RENDER_MASK = 0b111111;
    private static final int COLOR_SHIFT = 4;
    private static final int CONNECTION_SHIFT = 8;
    private static final int RENDER_SHIFT = 14;
    private static final int VERSION_SHIFT = 20;
    private static final int VERSION_MASK = 0b1111;
    private static final int ACTIVE_SHIFT = 24;
    private static final int FOAM_STATE_SHIFT = 25;
    private static final int FOAM_STATE_MASK = 0b11;
    private static final int FOAM_COLOR_SHIFT = 27;
    private static final int FOAM_COLOR_MASK = 0b1111;
    /**
     * Lowest stored version that carries the active bit; version 3 added both foam fields.
     */
    private static final int ACTIVE_VERSION = 2;
    private static final int VERSION = 3;
    private static final int SUPPORTED_MASK = 0x7FFFFFFF;

    protected CableType cableType;
    protected int color;
    protected int connectivityMask;
    protected int renderSideMask;
    protected boolean active;
    protected int foamState;
    protected int foamColor;
    protected int packed;

    public CableSyncState(
        CableType cableType,
        int color,
        int connectivityMask,
        int renderSideMask,
        boolean active,
        int foamState,
        int foamColor
    ) {
        this.cableType = cableType;
        this.color = color;
        this.connectivityMask = ConnectionMask.requireValid(connectivityMask);
        this.renderSideMask = ConnectionMask.requireValid(renderSideMask);
        this.active = active;
        this.foamState = foamState;
        this.foamColor = foamColor;
        // color, foamState and foamColor are shifted in without masking, so they must fit 4, 2 and
        // 4 bits or they spill into the next field. Example: GOLD (id 2), color 0, connectivity
        // 0b000011, no render sides, active gives 2 | 0x300 | 0x300000 | 0x1000000 = 0x1300302.
        this.packed = cableType.getId()
            | (color << COLOR_SHIFT)
            | (this.connectivityMask << CONNECTION_SHIFT)
            | (this.renderSideMask << RENDER_SHIFT)
            | (VERSION << VERSION_SHIFT)
            | ((active ? 1 : 0) << ACTIVE_SHIFT)
            | (foamState << FOAM_STATE_SHIFT)
            | (foamColor << FOAM_COLOR_SHIFT);
    }

    public static CableSyncState capture(CableBE cable) {
        return new CableSyncState(
            cable.getCableType(),
            cable.getCableColor(),
            cable.getConnectivityMask(),
            cable.getRenderSideMask(),
            cable.isActive(),
            cable.getFoamState(),
            cable.getFoamColor()
        );
    }

    /**
     * Callers check this before read so that a tag without the state is not decoded as a cable.
     */
    public static boolean isPresent(CompoundTag tag) {
        return tag.m_128441_(STATE_TAG);
    }

    public static CableSyncState read(CompoundTag tag) {
        return fromPacked(tag.m_128451_(STATE_TAG));
    }

    public static CableSyncState fromPacked(int packed) {
        int version = (packed >>> VERSION_SHIFT) & VERSION_MASK;
        int typeId = packed & TYPE_MASK;
        int color = (packed >>> COLOR_SHIFT) & COLOR_MASK;
        int connectivityMask = (packed >>> CONNECTION_SHIFT) & CONNECTION_MASK;
        int renderSideMask = (packed >>> RENDER_SHIFT) & RENDER_MASK;
        // A version-1 value decodes as inactive even if bit 24 happens to be set.
        boolean active = version >= ACTIVE_VERSION && ((packed >>> ACTIVE_SHIFT) & 1) != 0;
        int foamState = version >= VERSION ? (packed >>> FOAM_STATE_SHIFT) & FOAM_STATE_MASK : 0;
        int foamColor = version >= VERSION ? (packed >>> FOAM_COLOR_SHIFT) & FOAM_COLOR_MASK : 0;
        return new CableSyncState(
            CableType.byId(typeId),
            color,
            connectivityMask,
            renderSideMask,
            active,
            foamState,
            foamColor
        );
    }

    /**
     * Writes the value computed by the constructor and returns the same tag so the call can be
     * chained.
     */
    public CompoundTag write(CompoundTag tag) {
        tag.m_128405_(STATE_TAG, this.packed);
        return tag;
    }

    public CableType getCableType() {
        return this.cableType;
    }

    public int getColor() {
        return this.color;
    }

    public int getConnectivityMask() {
        return this.connectivityMask;
    }

    public int getRenderSideMask() {
        return this.renderSideMask;
    }

    public boolean isActive() {
        return this.active;
    }

    public int getFoamState() {
        return this.foamState;
    }

    public int getFoamColor() {
        return this.foamColor;
    }

    public int getPacked() {
        return this.packed;
    }
}
