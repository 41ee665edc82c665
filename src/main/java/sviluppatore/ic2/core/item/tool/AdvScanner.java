/*
 * Extends Scanner with fixed energy settings, a scan range of 12 and a per-scan cost of 250 that
 * must be paid before a layer scan reports any range.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class AdvScanner extends Scanner {

    public static final int ENERGY_CAPACITY = 1000000;
	public static final int ENERGY_TRANSFER_LIMIT = 512;
	public static final int ENERGY_TIER = 2;
	public static final int SCAN_ENERGY_COST = 250;
	
	
	public AdvScanner(Item.Properties props) {
		super(props, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, ENERGY_TIER);
	}

	@Override
	public int startLayerScan(ItemStack is) {

		// Energy is taken first. If that fails the result is 0; otherwise it is half the range, 12
		// / 2 = 6.
		if (!this.useEnergy(is, SCAN_ENERGY_COST)) return 0; 

		return this.getScannrange() / 2; 
	}

	@Override
	public int getScannrange() {
		return 12;
	}

	@Override
	protected int getScanEnergyCost() {
		return SCAN_ENERGY_COST;
	}
}
