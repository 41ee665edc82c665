/*
 * Configures a concrete drill: the constructor hands fixed capacity, transfer limit, energy tier,
 * per-operation cost and mining speed, plus the diamond mining tier, to ElectricDrill.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.world.item.Tiers;

public class DiamondDrill extends ElectricDrill
{
	public static final int ENERGY_CAPACITY = 30_000;
	public static final int ENERGY_TRANSFER_LIMIT = 100;
	public static final int ENERGY_TIER = 1;
	public static final int OPERATION_ENERGY_COST = 80;
	public static final float MINING_SPEED = 16;
	
	public DiamondDrill(Properties props)
	{
		super(props, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, ENERGY_TIER, OPERATION_ENERGY_COST, MINING_SPEED, Tiers.DIAMOND);
	}
}
