/*
 * An energy crystal with a fixed capacity, transfer limit and tier. It maps its stored energy onto
 * a display damage from 1 to 26, and maps that damage onto a charge level from 0 to 4.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class EnergyCrystal extends BaseEnergy {
	
	   public static final int ENERGY_CAPACITY = 1_000_000;
	    public static final int ENERGY_TRANSFER_LIMIT = 2_048;
	    public static final int ENERGY_TIER = 3;
	    private static final int DISPLAY_MAX_DAMAGE = 27;

	    public EnergyCrystal(final Item.Properties pProperties) {
	        super(
	            pProperties,
	            EnergyCrystal.ENERGY_CAPACITY,
	            EnergyCrystal.ENERGY_TRANSFER_LIMIT,
	            EnergyCrystal.ENERGY_TIER,
	            true
	        );
	    }

	    public int getChargeLevel(final ItemStack stack) {
	        final int damage = this.getDisplayDamage(stack);

	        // Examples: damage 1 gives level 4. Any charge under 40,000 gives damage 26 and level
	        // 0. Damage 25, reached from 40,000, gives 3 - 69/24 = 1 with integer division.
	        if (damage <= 1) {
	            return 4;
	        } else if (damage >= 26) {
	            return 0;
	        }

	        return 3 - 3 * (damage - 2) / 24;
	    }

	    protected int getDisplayDamage(final ItemStack stack) {
	        if (!stack.m_150930_(this)) {
	            // A stack of any other item reads as empty, damage 26.
	            return EnergyCrystal.DISPLAY_MAX_DAMAGE - 1;
	        }

	        // Full charge gives step 25, damage 1 and level 4;
	        // 500,000 gives step 12, damage 14 and level 2.
	        final int chargeStep = (int)(this.getStoredEnergy(stack) * (long)(EnergyCrystal.DISPLAY_MAX_DAMAGE - 2) / EnergyCrystal.ENERGY_CAPACITY);

	        return EnergyCrystal.DISPLAY_MAX_DAMAGE - 1 - chargeStep;
	    }

}
