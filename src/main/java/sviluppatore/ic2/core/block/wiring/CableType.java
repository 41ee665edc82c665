/*
 * Lists each cable material with its numeric id, transfer limit, insulation value, thickness in
 * pixels and whether it can be dyed. A lookup table built on class load maps ids back to
 * constants. The insulation methods form the chains used to add or strip insulation. The
 * item-variant methods fold RESERVED_13 and INSULATED_TIN onto variant 13.
 */
package sviluppatore.ic2.core.block.wiring;

import sviluppatore.ic2.core.energy.ConductorProps;

/**
 * Defines the supported cable materials and their gameplay properties.
 */
public enum CableType {
    INSULATED_COPPER(0, 128, 9001.0, 6, true),
    COPPER(1, 128, 5.0, 4, false),
    GOLD(2, 512, 6.0, 3, false),
    INSULATED_GOLD(3, 512, 9001.0, 6, true),
    DOUBLE_INSULATED_GOLD(4, 512, 9001.0, 6, true),
    IRON(5, 2048, 3.0, 6, false),
    INSULATED_IRON(6, 2048, 9001.0, 10, true),
    DOUBLE_INSULATED_IRON(7, 2048, 9001.0, 10, true),
    TRIPLE_INSULATED_IRON(8, 2048, 9001.0, 12, true),
    GLASS_FIBER(9, 8192, 9001.0, 4, true),
    TIN(10, 32, 8.0, 4, false),
    DETECTOR(11, 8192, 9001.0, 8, false),
    SPLITTER(12, 8192, 9001.0, 8, false),
    RESERVED_13(13, 32, 9001.0, 16, true),
    INSULATED_TIN(14, 32, 9001.0, 6, true);

    /**
     * Indexed by id, so its length of 15 covers ids 0 to 14.
     */
    private static final CableType[] BY_ID = new CableType[15];

    static {
        for (CableType value : CableType.values()) {
            int id = value.id;
            // Ids out of range are skipped, and if two constants share an id the first one
            // declared keeps the slot.
            if (id >= 0 && id < BY_ID.length && BY_ID[id] == null) {
                BY_ID[id] = value;
            }
        }
    }

    protected short id;
    protected int maximumTransfer;
    protected boolean colorable;
    protected int thicknessPixels;
    protected float cableThickness;
    protected ConductorProps conductorProperties;

    /**
     * cableThickness is the pixel thickness over 16, so 6 pixels gives 0.375 of a block. The
     * insulation value passed here goes only into the conductor properties;
     * getShockInsulationEnergyAbsorption keeps its own table, so COPPER gets 5.0 here but 8.0
     * there.
     */
    CableType(int id, int maximumTransfer, double insulationEnergyAbsorption, int thicknessPixels, boolean colorable) {
        this.id = (short) id;
        this.maximumTransfer = maximumTransfer;
        this.colorable = colorable;
        this.thicknessPixels = thicknessPixels;
        this.cableThickness = (float) thicknessPixels / 16.0F;
        this.conductorProperties = new ConductorProps(0.0, insulationEnergyAbsorption, maximumTransfer);
    }

    public short getId() {
        return this.id;
    }

    /**
     * RESERVED_13 shares insulated tin's translation key.
     */
    public String getDescriptionId() {
        return switch (this) {
            case DETECTOR -> "item.ic2.cable.detector";
            case COPPER -> "item.ic2.cable.copper";
            case GOLD -> "item.ic2.cable.gold";
            case IRON -> "item.ic2.cable.hv";
            case GLASS_FIBER -> "item.ic2.cable.glass_fiber";
            case SPLITTER -> "item.ic2.cable.splitter";
            case TIN -> "item.ic2.cable.tin";
            case INSULATED_COPPER -> "item.ic2.cable.insulated_copper";
            case INSULATED_GOLD -> "item.ic2.cable.insulated_gold";
            case DOUBLE_INSULATED_GOLD -> "item.ic2.cable.double_insulated_gold";
            case INSULATED_IRON -> "item.ic2.cable.insulated_hv";
            case DOUBLE_INSULATED_IRON -> "item.ic2.cable.double_insulated_hv";
            case TRIPLE_INSULATED_IRON -> "item.ic2.cable.triple_insulated_hv";
            case RESERVED_13, INSULATED_TIN -> "item.ic2.cable.insulated_tin";
        };
    }

    public int getMaximumTransfer() {
        return this.maximumTransfer;
    }

    public boolean isColorable() {
        return this.colorable;
    }

    public int getThicknessPixels() {
        return this.thicknessPixels;
    }

    public float getCableThickness() {
        return this.cableThickness;
    }

    public ConductorProps getConductorProperties() {
        return this.conductorProperties;
    }

    public double getShockInsulationEnergyAbsorption() {
        return switch (this) {
            case COPPER, GOLD -> 8.0;
            case TIN -> 3.0;
            case IRON -> 0.0;
            case INSULATED_IRON,
                DOUBLE_INSULATED_GOLD -> 128.0;
            case INSULATED_COPPER, INSULATED_GOLD -> 32.0;
            case DOUBLE_INSULATED_IRON -> 512.0;
            case TRIPLE_INSULATED_IRON,
                GLASS_FIBER,
                DETECTOR,
                SPLITTER,
                RESERVED_13,
                INSULATED_TIN -> 9001.0;
        };
    }

    /**
     * Each call adds one layer until the metal's highest insulated form is reached; types with no
     * further layer, such as TIN, INSULATED_COPPER and GLASS_FIBER, return themselves.
     */
    public CableType getAddedInsulationType() {
        return switch (this) {
            case COPPER -> INSULATED_COPPER;
            case GOLD -> INSULATED_GOLD;
            case INSULATED_GOLD -> DOUBLE_INSULATED_GOLD;
            case IRON -> INSULATED_IRON;
            case INSULATED_IRON -> DOUBLE_INSULATED_IRON;
            case DOUBLE_INSULATED_IRON -> TRIPLE_INSULATED_IRON;
            default -> this;
        };
    }

    /**
     * Not the exact inverse of getAddedInsulationType: INSULATED_TIN strips to TIN, while adding
     * insulation to TIN leaves it TIN.
     */
    public CableType getRemovedInsulationType() {
        return switch (this) {
            case INSULATED_COPPER -> COPPER;
            case INSULATED_GOLD -> GOLD;
            case DOUBLE_INSULATED_GOLD -> INSULATED_GOLD;
            case INSULATED_IRON -> IRON;
            case DOUBLE_INSULATED_IRON -> INSULATED_IRON;
            case TRIPLE_INSULATED_IRON -> DOUBLE_INSULATED_IRON;
            case INSULATED_TIN -> TIN;
            default -> this;
        };
    }

    public boolean hasItemVariant() {
        return this != RESERVED_13;
    }

    /**
     * Both INSULATED_TIN (id 14) and RESERVED_13 map to variant 13; every other type uses its id.
     */
    public int getItemVariant() {
        return this == INSULATED_TIN || !hasItemVariant()
            ? 13
            : this.id;
    }

    /**
     * Matches the range getItemVariant can return, and should be checked before calling
     * byItemVariant.
     */
    public static boolean isItemVariant(int value) {
        return value >= 0 && value <= 13;
    }

    public static CableType byItemVariant(int value) {
        // Variant 13 always resolves to INSULATED_TIN, so RESERVED_13 is never returned here;
        // values 0 to 12 come from the id table.
        return value == 13 ? INSULATED_TIN : BY_ID[value];
    }

    /**
     * No bounds check: ids must lie in 0 to 14.
     */
    public static CableType byId(int id) {
        return BY_ID[id];
    }
}
