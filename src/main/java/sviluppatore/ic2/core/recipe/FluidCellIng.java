/*
 * A crafting ingredient that accepts any stack whose Forge fluid-handler capability holds at least
 * a set amount of one fluid, and that works out what such a stack leaves in the grid after
 * crafting. The constructor resolves the fluid id once to build the display list: the fluid's
 * bucket plus any IC2 cell tied to that fluid. test and getRemainingItem resolve the fluid again
 * on every call through getFluid. Recipes call the static getRemainingItems, which matches each
 * grid slot to the first ingredient of this type that accepts it and has that ingredient drain the
 * fluid. The nested Serializer carries the fluid id and amount through JSON and the network.
 */
package sviluppatore.ic2.core.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.crafting.AbstractIngredient;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.common.crafting.IIngredientSerializer;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class FluidCellIng extends AbstractIngredient {

    /**
     * A single shared instance: getSerializer returns it, and m_43942_ writes its registered id as
     * the "type" key.
     */
    public static final Serializer SERIALIZER = new Serializer();

    /**
     * Kept as an id rather than a Fluid, so every lookup goes through the registry at the time of
     * the call.
     */
    protected ResourceLocation fluidId;
    /**
     * The minimum fluid amount a tank must hold, and the exact amount drained. No range check is
     * made: with 0, any non-empty tank holding the fluid matches.
     */
    protected int amount;

    /**
     * Display values come from the registry at construction. If the fluid is not registered yet,
     * the display list stays empty, although test still resolves the fluid on later calls.
     */
    public FluidCellIng(ResourceLocation fluidId, int amount) {
        super(createDisplayValues(fluidId));
        this.fluidId = fluidId;
        this.amount = amount;
    }

    @Override
    public boolean test(@Nullable ItemStack input) {
        if (input == null || input.m_41619_()) {
            return false;
        }

        // An unknown id gives getFluid's fallback fluid, and tanks are compared against that.
        Fluid fluid = this.getFluid();
        ItemStack copy = input.m_41777_();
        copy.m_41764_(1);

        IFluidHandlerItem fluidHandler =
                FluidUtil.getFluidHandler(copy).resolve().orElse(null);

        // Items that expose no fluid handler never match, whatever their item type.
        if (fluidHandler == null) return false;

        // Each tank is checked on its own and the loop stops at the first one that qualifies.
        // Amounts are never summed, so two tanks holding 500 each do not satisfy an amount of
        // 1000.
        for (int tank = 0; tank < fluidHandler.getTanks(); tank++) {
            FluidStack stack = fluidHandler.getFluidInTank(tank);
            if (!stack.isEmpty()
                    && stack.getFluid().m_6212_(fluid)
                    && stack.getAmount() >= this.amount) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isSimple() {
        return false;
    }

    @Override
    public IIngredientSerializer<? extends Ingredient> getSerializer() {
        return SERIALIZER;
    }

    @Override
    public JsonElement m_43942_() {
        JsonObject json = new JsonObject();
        json.addProperty("type", CraftingHelper.getID(SERIALIZER).toString());
        json.addProperty("fluid", this.fluidId.toString());
        json.addProperty("amount", this.amount);
        return json;
    }

    /**
     * Drains exactly this.amount of the fluid from a one-item stack built from input. It returns
     * the handler's container only when the drain removed that full amount of the right fluid;
     * otherwise it returns ItemStack.f_41583_.
     */
    public ItemStack getRemainingItem(ItemStack input) {
        Fluid fluid = this.getFluid();
        ItemStack copy = input.m_41777_();
        copy.m_41764_(1);

        IFluidHandlerItem fluidHandler =
                FluidUtil.getFluidHandler(copy).resolve().orElse(null);

        // A stack with no fluid handler falls back to the item's own crafting remainder, if it has
        // one.
        if (fluidHandler == null) {
            return input.hasCraftingRemainingItem() ? input.getCraftingRemainingItem() : ItemStack.f_41583_;
        }

        // EXECUTE commits the drain on the handler, so the container read afterwards reflects the
        // reduced contents. Example: a cell holding 1000, amount 1000, drains 1000 and its
        // container is returned; a drain of only 500 yields f_41583_.
        FluidStack drained = fluidHandler.drain(new FluidStack(fluid, this.amount), IFluidHandler.FluidAction.EXECUTE);
        if (drained.getAmount() == this.amount && drained.getFluid().m_6212_(fluid)) {
            return fluidHandler.getContainer().m_41777_();
        }

        return ItemStack.f_41583_;
    }

    /**
     * Builds one result entry per container slot, each prefilled with f_41583_. Slots that hold a
     * fluid item matched by a FluidCellIng get that ingredient's drained container. Any other slot
     * gets the item's crafting remainder, if it has one.
     */
    public static NonNullList<ItemStack> getRemainingItems(CraftingContainer container,
                                                           NonNullList<Ingredient> ingredients) {
        NonNullList<ItemStack> remaining = NonNullList.m_122780_(container.m_6643_(), ItemStack.f_41583_);

        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack input = container.m_8020_(slot);
            // Skipped slots keep the prefilled value.
            if (input.m_41619_()) continue;

            FluidCellIng fluidIngredient = null;
            // The ingredient is chosen by list order, not by grid position. If two fluid
            // ingredients both accept the stack, the earlier one in the list does the draining.
            for (Ingredient ing : ingredients) {
                if (ing instanceof FluidCellIng candidate && candidate.test(input)) {
                    fluidIngredient = candidate;
                    break;
                }
            }

            if (fluidIngredient != null) {
                remaining.set(slot, fluidIngredient.getRemainingItem(input));
            } else if (input.hasCraftingRemainingItem()) {
                remaining.set(slot, input.getCraftingRemainingItem());
            }
        }

        return remaining;
    }

    /**
     * Looks the fluid up in the registry on every call; an unregistered id maps to
     * Fluids.f_76191_.
     */
    protected Fluid getFluid() {
        Fluid fluid = ForgeRegistries.FLUIDS.getValue(this.fluidId);
        return (fluid == null) ? Fluids.f_76191_ : fluid;
    }

    /**
     * Returns an empty stream for an unregistered id or for Fluids.f_76191_, so such an ingredient
     * shows no items. Otherwise it lists the fluid's bucket item, unless that is Items.f_41852_,
     * followed by each IC2 cell whose source fluid passes m_6212_ against this fluid. These checks
     * are independent, so one fluid can add several cells.
     */
    protected static Stream<Value> createDisplayValues(ResourceLocation fluidId) {
        Fluid fluid = ForgeRegistries.FLUIDS.getValue(fluidId);
        List<Value> values = new ArrayList<>();

        if (fluid == null || fluid == Fluids.f_76191_) {
            return values.stream();
        }

        Item bucket = fluid.m_6859_();
        if (bucket != Items.f_41852_) {
            values.add(new ItemValue(new ItemStack(bucket)));
        }
        if (fluid.m_6212_(Fluids.f_76193_)) values.add(new ItemValue(new ItemStack(IC2Registries.WATER_CELL.get())));
        if (fluid.m_6212_(Fluids.f_76195_)) values.add(new ItemValue(new ItemStack(IC2Registries.LAVA_CELL.get())));
        if (fluid.m_6212_(IC2Registries.UU_MATTER_SOURCE.get())) values.add(new ItemValue(new ItemStack(IC2Registries.UU_MATTER_CELL.get())));
        if (fluid.m_6212_(IC2Registries.PAHOEHOE_LAVA_SOURCE.get())) values.add(new ItemValue(new ItemStack(IC2Registries.PAHOEHOE_LAVA_CELL.get())));
        if (fluid.m_6212_(IC2Registries.CONSTRUCTION_FOAM_SOURCE.get())) values.add(new ItemValue(new ItemStack(IC2Registries.CONSTRUCTION_FOAM_CELL.get())));
        if (fluid.m_6212_(IC2Registries.BIOMASS_SOURCE.get())) values.add(new ItemValue(new ItemStack(IC2Registries.BIOMASS_CELL.get())));
        if (fluid.m_6212_(IC2Registries.BIOGAS_SOURCE.get())) values.add(new ItemValue(new ItemStack(IC2Registries.BIOGAS_CELL.get())));
        if (fluid.m_6212_(IC2Registries.COOLANT_SOURCE.get())) values.add(new ItemValue(new ItemStack(IC2Registries.COOLANT_CELL.get())));
        if (fluid.m_6212_(IC2Registries.HOT_COOLANT_SOURCE.get())) values.add(new ItemValue(new ItemStack(IC2Registries.HOT_COOLANT_CELL.get())));
        if (fluid.m_6212_(IC2Registries.DISTILLED_WATER_SOURCE.get())) values.add(new ItemValue(new ItemStack(IC2Registries.DISTILLED_WATER_CELL.get())));
        if (fluid.m_6212_(IC2Registries.SUPERHEATED_STEAM_SOURCE.get())) values.add(new ItemValue(new ItemStack(IC2Registries.SUPERHEATED_STEAM_CELL.get())));
        if (fluid.m_6212_(IC2Registries.STEAM_SOURCE.get())) values.add(new ItemValue(new ItemStack(IC2Registries.STEAM_CELL.get())));

        return values.stream();
    }

    public static class Serializer implements IIngredientSerializer<FluidCellIng> {

        protected Serializer() {}

        @Override
        public FluidCellIng parse(JsonObject json) {
            return new FluidCellIng(
                    new ResourceLocation(GsonHelper.m_13906_(json, "fluid")),
                    GsonHelper.m_13824_(json, "amount", 1000)
            );
        }

        @Override
        public FluidCellIng parse(FriendlyByteBuf buffer) {
            return new FluidCellIng(buffer.m_130281_(), buffer.m_130242_());
        }

        @Override
        public void write(FriendlyByteBuf buffer, FluidCellIng ingredient) {
            buffer.m_130085_(ingredient.fluidId);
            buffer.m_130130_(ingredient.amount);
        }
    }
}
