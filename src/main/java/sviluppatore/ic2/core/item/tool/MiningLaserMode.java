/*
 * Holds the seven mining laser modes as fixed records. Each record has an energy cost, a range, a
 * power, a block-break count, explosive and smelt flags, and a translation key for its display
 * name. next() and byId() both index an array built from values(), so each mode's id must equal
 * its declaration position.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.network.chat.Component;

public enum MiningLaserMode {
    MINING(0, 1250, Float.POSITIVE_INFINITY, 5, Integer.MAX_VALUE, false, false, "ic2.tooltip.mode.mining"),
    /**
     * LOW_FOCUS is the only mode with a finite range (4) and a block-break count of 1; the others
     * use POSITIVE_INFINITY and Integer.MAX_VALUE.
     */
    LOW_FOCUS(1, 100, 4, 5, 1, false, false, "ic2.tooltip.mode.lowFocus"),
    LONG_RANGE(2, 5000, Float.POSITIVE_INFINITY, 20, Integer.MAX_VALUE, false, false, "ic2.tooltip.mode.longRange"),
    HORIZONTAL(3, 3000, Float.POSITIVE_INFINITY, 5, Integer.MAX_VALUE, false, false, "ic2.tooltip.mode.horizontal"),
    SUPER_HEAT(4, 2500, Float.POSITIVE_INFINITY, 8, Integer.MAX_VALUE, false, true, "ic2.tooltip.mode.superHeat"),
    SCATTER(5, 10000, Float.POSITIVE_INFINITY, 12, Integer.MAX_VALUE, false, false, "ic2.tooltip.mode.scatter"),
    EXPLOSIVE(6, 5000, Float.POSITIVE_INFINITY, 12, Integer.MAX_VALUE, true, false, "ic2.tooltip.mode.explosive");

    /**
     * The array is ordered by declaration, so adding or reordering constants requires their ids to
     * stay 0, 1, 2 and so on in the same order.
     */
    private static final MiningLaserMode[] BY_ID = values();

    protected int id, energyCost, blockBreaks;
    protected float range, power;
    protected boolean explosive, smelt;
    protected String translationKey;

    MiningLaserMode(int id, int energyCost, float range, float power, int blockBreaks, boolean explosive, boolean smelt, String translationKey) {
        this.id = id;
        this.energyCost = energyCost;
        this.range = range;
        this.power = power;
        this.blockBreaks = blockBreaks;
        this.explosive = explosive;
        this.smelt = smelt;
        this.translationKey = translationKey;
    }

    public int getId() {
        return id;
    }

    public int getEnergyCost() {
        return energyCost;
    }

    public float getRange() {
        return range;
    }

    public float getPower() {
        return power;
    }

    public int getBlockBreaks() {
        return blockBreaks;
    }

    public boolean isExplosive() {
        return explosive;
    }

    public boolean isSmelt() {
        return smelt;
    }

    public Component getDisplayName() {
        return Component.m_237115_(this.translationKey);
    }

    public MiningLaserMode next() {
        // This wraps past the last mode: for EXPLOSIVE (id 6), (6 + 1) % 7 = 0 gives MINING.
        return BY_ID[(this.id + 1) % BY_ID.length];
    }

    public static MiningLaserMode byId(int id) {
        // An out-of-range id, such as -1 or 7, yields MINING instead of throwing.
        return id >= 0 && id < BY_ID.length ? BY_ID[id] : MINING;
    }
}
