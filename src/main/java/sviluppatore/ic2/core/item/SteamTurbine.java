package sviluppatore.ic2.core.item;

import net.minecraft.world.item.Item;

/**
 * Turbina a vapore: si consuma gradualmente con l'uso.
 * 
 * <p>Questo item estende GradualInt.</p>
 */
public class SteamTurbine extends GradualInt {
    
    /**
     * Valore massimo di usura prima della distruzione.
     */
    public static final int MAX_WEAR = 86400;

    /**
     * Costruttore della turbina a vapore.
     * @param properties Proprietà dell'item
     */
    public SteamTurbine(Item.Properties properties) {
        // GradualInt receives MAX_WEAR as its limit, so this constant sets every turbine's
        // lifetime.
        super(properties, MAX_WEAR);
    }
}
