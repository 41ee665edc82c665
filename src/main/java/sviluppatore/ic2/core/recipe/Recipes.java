/*
 * Keeps static, globally reachable handles to the heat-exchange, fuel and canner recipe managers,
 * which the static initializer fills when the class first loads. The fields are public and not
 * final, so other code can replace them. scrapboxDrops is not set here and stays null until
 * something assigns it.
 */
package sviluppatore.ic2.core.recipe;

import sviluppatore.ic2.core.FluidHeatFuels;
import sviluppatore.ic2.core.SemifluidFuels;
import sviluppatore.ic2.core.block.machine.BottleRecipes;
import sviluppatore.ic2.core.block.machine.EnrichRecipes;
import sviluppatore.ic2.core.heat.HeatRecipes;

public class Recipes {
   
    public static IHeatExchange liquidCooldownManager;
    public static IHeatExchange liquidHeatupManager;

    public static ISemifluidFuel semiFluidGenerator;
    public static IFluidHeat fluidHeatGenerator;
    public static ICannerBottle cannerBottle;
    public static ICannerEnrich cannerEnrich;  
    public static IScrapBox scrapboxDrops;

    static {
        // The heat managers are the existing HeatRecipes COOLDOWN and HEATUP instances.
        liquidCooldownManager = HeatRecipes.COOLDOWN;
        liquidHeatupManager = HeatRecipes.HEATUP;
        
        semiFluidGenerator = SemifluidFuels.createDefault();
        fluidHeatGenerator = FluidHeatFuels.createDefault();
        cannerBottle = new BottleRecipes();
        cannerEnrich = new EnrichRecipes();
    
    }
    
    /**
     * Everything here is static.
     */
    protected Recipes(){
    }

}
