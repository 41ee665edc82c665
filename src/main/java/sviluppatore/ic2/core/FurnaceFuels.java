/*
 * Supplies burn times for fuel items in two ways. onFuelBurnTime is the Forge burn-time event
 * listener that IC2 registers, and it sets times for a fixed set of items. getFuelValue computes a
 * value for a single stack, with a multi-furnace switch. Both follow the config option that can
 * forbid burning scrap. getFuelValue falls back to Forge's burn-time lookup, which fires that same
 * event, so the overrides reach it as well.
 */
package sviluppatore.ic2.core;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.furnace.FurnaceFuelBurnTimeEvent;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;

import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.init.IC2Registries;

public class FurnaceFuels {

    private static final int RUBBER_SAPLING_FUEL = 80;
    private static final int SUGAR_CANE_FUEL = 50;
    private static final int CACTUS_FUEL = 50;
    private static final int SCRAP_FUEL = 350;
    private static final int SCRAP_BOX_FUEL = 3150;
    private static final int LAVA_CONTAINER_FUEL = 2000;

    protected FurnaceFuels()
    {

    }

    /**
     * Tests the stack against each item in order and stops at the first match. A stack that
     * matches none leaves the event's burn time as it was.
     */
    public static void onFuelBurnTime(FurnaceFuelBurnTimeEvent event)
    {
        ItemStack stack = event.getItemStack();

        if (stack.m_150930_(IC2Registries.RUBBER_SAPLING_ITEM.get())) {
            event.setBurnTime(RUBBER_SAPLING_FUEL);
        } else if (stack.m_150930_(Items.f_41909_)) {
            event.setBurnTime(SUGAR_CANE_FUEL);
        } else if (stack.m_150930_(Blocks.f_50128_.m_5456_())) {
            event.setBurnTime(CACTUS_FUEL);
        } else if (stack.m_150930_(IC2Registries.SCRAP.get())) {
            // When scrap burning is disabled, the time is set to 0 rather than left unset, so
            // scrap cannot be used as fuel.
            event.setBurnTime(IC2Config.ALLOW_BURNING_SCRAP.get() ? SCRAP_FUEL : 0);
        } else if (stack.m_150930_(IC2Registries.SCRAP_BOX.get())) {
            event.setBurnTime(SCRAP_BOX_FUEL);
        } else if (stack.m_150930_(IC2Registries.LAVA_CELL.get())) {
            // A lava cell burns as long as a lava bucket
            event.setBurnTime(ForgeHooks.getBurnTime(new ItemStack(Items.f_42448_), event.getRecipeType()));
        }
    }

    public static int getFuelValue(ItemStack stack, boolean isMultiFurnace)
    {

        if (stack.m_41619_()) {
            return 0;
        }

        // Any item that exposes a fluid-handler capability is scanned tank by tank, and a single
        // tank holding the fixed fluid settles the result.
        IFluidHandlerItem fluidHandler = stack
                .getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM)
                .resolve()
                .orElse(null);
        if (fluidHandler != null) {
            for (int tank = 0; tank < fluidHandler.getTanks(); ++tank) {
                if (fluidHandler.getFluidInTank(tank).getFluid() == Fluids.f_76195_) {
                    // Such containers give 2000 only when isMultiFurnace is true and 0 otherwise,
                    // and this is decided before the scrap check and the Forge lookup.
                    return isMultiFurnace ? LAVA_CONTAINER_FUEL : 0;
                }
            }
        }

        // Repeats the config check from onFuelBurnTime, so disabled scrap returns 0 here without
        // calling Forge.
        if (stack.m_150930_(IC2Registries.SCRAP.get()) && !IC2Config.ALLOW_BURNING_SCRAP.get()) {
            return 0;
        }

        // Every other stack, including the items overridden in onFuelBurnTime, gets the burn time
        // Forge reports for the fixed recipe type passed here.
        return ForgeHooks.getBurnTime(stack, RecipeType.f_44108_);
    }
}
