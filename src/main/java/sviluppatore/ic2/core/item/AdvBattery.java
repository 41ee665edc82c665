/*
 * Battery item with fixed capacity 100000, transfer limit 256 and tier 2 that can provide energy.
 * It turns stored energy into a display damage from 1 (full) to 26 (empty), and the charge level
 * and both bar values are derived from that damage.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AdvBattery extends BaseEnergy {
    public static final int ENERGY_CAPACITY = 100_000;
    public static final int ENERGY_TRANSFER_LIMIT = 256;
    public static final int ENERGY_TIER = 2;

    private static final int DISPLAY_MAX_DAMAGE = 27;

    public AdvBattery(Item.Properties properties) {
        super(properties, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, ENERGY_TIER, true);
    }

    /**
     * Get the battery charge level based on the damage value.
     *
     * @return charge level, 0-4
     */
    public int getChargeLevel(ItemStack stack) {
        int damage = getDisplayDamage(stack);
        if (damage <= 1) {
            return 4;
        } else if (damage >= 26) {
            return 0;
        } else {
            // Integer division happens after the multiply: damage 14 gives 3 - 36/24 = 2, and
            // damage 25 gives 3 - 69/24 = 1.
            return 3 - 3 * (damage - 2) / 24;
        }
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        return stack.m_150930_(this);
    }

    @Override
    public int m_142158_(ItemStack stack) {
        if (!stack.m_150930_(this)) {
            return 0;
        }

        // Damage 1 gives round(12.52) = 13 and damage 26 gives round(0.48) = 0.
        return Mth.m_14045_(Math.round(13.0F - (float) getDisplayDamage(stack) * 13.0F / (float) DISPLAY_MAX_DAMAGE), 0, 13);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        if (!stack.m_150930_(this)) {
            return 0;
        }

        float ratio = Math.max(0F, ((float) DISPLAY_MAX_DAMAGE - (float) getDisplayDamage(stack)) / (float) DISPLAY_MAX_DAMAGE);
        return Mth.m_14169_(ratio / 3.0F, 1.0F, 1.0F);
    }

    protected int getDisplayDamage(ItemStack stack) {
        if (!stack.m_150930_(this)) {
            // A stack of another item reads as 26, the empty end of the scale.
            return DISPLAY_MAX_DAMAGE - 1;
        }

        // The long product cannot overflow whatever getStoredEnergy returns; 50000 stored gives
        // step 12 and damage 14.
        int chargeStep = (int) ((long) getStoredEnergy(stack) * 25L / (long) ENERGY_CAPACITY);
        return DISPLAY_MAX_DAMAGE - 1 - chargeStep;
    }
}
