package sviluppatore.ic2.core.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Mug filled from a barrel. Its damage value is the barrel's packed brew value (see encode): the
 * same value a barrel item carries, so one decoder serves the mug, the barrel item and BarrelBE.
 */
public class BoozeMug extends Item {
    public static final int TYPE_WATER = 0;
    public static final int TYPE_BEER = 1;
    public static final int TYPE_RUM = 2;
    /** Largest amount, solids count and maturity stage the packed value can hold. */
    public static final int MAX_AMOUNT = 63;
    public static final int MAX_SOLIDS = 63;
    public static final int MAX_STAGE = 7;
    /** Texture index of a brew left to mature past its last stage. */
    public static final int SPOILED_TEXTURE = 3;

    public BoozeMug(Item.Properties properties) {
        super(properties);
    }

    /**
     * Packs a brew: bits 0-5 amount, 6-7 type, 8-13 solids, 14-16 maturity stage. Each part is
     * clamped to its field, e.g. (10, beer, 5, 2) gives 10 | 1 << 6 | 5 << 8 | 2 << 14 = 34122.
     */
    public static int encode(int amount, int type, int solids, int stage) {
        return clamp(amount, MAX_AMOUNT) | clamp(type, 3) << 6 | clamp(solids, MAX_SOLIDS) << 8 | clamp(stage, MAX_STAGE) << 14;
    }

    /** Units of liquid held by the barrel the value was taken from. */
    public static int getAmountOfValue(int value) {
        return value & MAX_AMOUNT;
    }

    public static int getTypeOfValue(int value) {
        return value >>> 6 & 3;
    }

    /** Ingredients brewed into the liquid; against the amount this gives the strength. */
    public static int getSolidsOfValue(int value) {
        return value >>> 8 & MAX_SOLIDS;
    }

    public static int getStageOfValue(int value) {
        return value >>> 14 & MAX_STAGE;
    }

    /**
     * Model index: 0 plain water, 1 beer, 2 rum, SPOILED_TEXTURE for beer or rum at the last
     * stage.
     */
    public int getTextureIndex(ItemStack stack) {
        int value = stack.m_41773_();
        int type = getTypeOfValue(value);
        if (type == TYPE_WATER) {
            return 0;
        }
        return getStageOfValue(value) >= MAX_STAGE ? SPOILED_TEXTURE : type;
    }

    protected static int clamp(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }
}
