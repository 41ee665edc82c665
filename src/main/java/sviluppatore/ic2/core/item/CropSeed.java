package sviluppatore.ic2.core.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.crop.CropCard;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Seed bag of a crop. The tag names the crop card and carries the three stats (0..31) and how far
 * the cropnalyzer has scanned it (0..4, 4 = fully scanned). Seed bags are planted on crop sticks.
 */
public class CropSeed extends Item {

    public static final String OWNER_TAG = "owner";
    public static final String GROWTH_TAG = "growth";
    public static final String GAIN_TAG = "gain";
    public static final String RESISTANCE_TAG = "resistance";
    public static final String SCAN_TAG = "scan";

    public CropSeed(Item.Properties properties) {
        super(properties);
    }

    /**
     * One seed bag of the crop with the given stats and scan level.
     */
    public static ItemStack generateItemStackFromValues(CropCard crop, int growth, int gain, int resistance, int scan) {
        ItemStack stack = new ItemStack(IC2Registries.CROP_SEED.get());
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(OWNER_TAG, crop.getId());
        tag.m_128405_(GROWTH_TAG, growth);
        tag.m_128405_(GAIN_TAG, gain);
        tag.m_128405_(RESISTANCE_TAG, resistance);
        tag.m_128405_(SCAN_TAG, scan);
        return stack;
    }

    /**
     * The crop card id, or null when the stack has no tag.
     */
    public static String getOwnerFromStack(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null || !tag.m_128441_(OWNER_TAG) ? null : tag.m_128461_(OWNER_TAG);
    }

    // A missing tag or key reads as 0.
    public static int getGrowthFromStack(ItemStack stack) {
        return getValue(stack, GROWTH_TAG);
    }

    public static int getGainFromStack(ItemStack stack) {
        return getValue(stack, GAIN_TAG);
    }

    public static int getResistanceFromStack(ItemStack stack) {
        return getValue(stack, RESISTANCE_TAG);
    }

    public static int getScannedFromStack(ItemStack stack) {
        return getValue(stack, SCAN_TAG);
    }

    /**
     * Raises the scan level by one, up to 4.
     */
    public static void incrementScannedOfStack(ItemStack stack) {
        stack.m_41784_().m_128405_(SCAN_TAG, Math.min(4, getScannedFromStack(stack) + 1));
    }

    protected static int getValue(ItemStack stack, String key) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : tag.m_128451_(key);
    }
}
