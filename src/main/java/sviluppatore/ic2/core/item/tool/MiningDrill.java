/*
 * Configures ElectricDrill with fixed values: capacity 30,000, transfer limit 100, energy tier 1,
 * operation cost 50, mining speed 8 and the iron tier; it adds no behaviour.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tiers;

public class MiningDrill extends ElectricDrill {

    public static final int ENERGY_CAPACITY = 30_000;
    public static final int ENERGY_TRANSFER_LIMIT = 100;
    public static final int ENERGY_TIER = 1;

    public static final int OPERATION_ENERGY_COST = 50;

    public static final float MINING_SPEED = 8.0f;

    public MiningDrill(final Item.Properties properties) {
        super(properties, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, ENERGY_TIER, OPERATION_ENERGY_COST, MINING_SPEED,
                Tiers.IRON);
    }

}
