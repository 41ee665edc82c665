/*
 * Stores enrichment recipes, each pairing a fluid and a counted additive with an output fluid, and
 * looks them up by the inputs given. Every method locks on the instance. Each entry handed out is
 * a new Entry with copied fluid stacks, so callers cannot alter the stored recipes through it.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.recipe.ICannerEnrich;
import sviluppatore.ic2.core.recipe.RecipeItems;

public class EnrichRecipes implements ICannerEnrich {

    protected List<Entry> recipes = new ArrayList<>();

    @Override
    public synchronized void addRecipe(FluidStack fluid, Ingredient additive, int additiveAmount, FluidStack output) {
        // Fluid and output are copied so later changes to the caller's stacks never reach the
        // stored entry, while the Ingredient is kept as given.
        recipes.add(new Entry(fluid.copy(), additive, additiveAmount, output.copy()));
    }

    @Override
    @Nullable
    public synchronized Entry getOutputFor(@Nullable FluidStack fluid, @Nullable ItemStack additive, boolean adjustInput, boolean acceptTest) {
        // Without acceptTest, both inputs must be present and non-empty. Among the entries, the
        // first match in insertion order wins.
        if (!acceptTest && (fluid == null || fluid.isEmpty() || additive == null || additive.m_41619_())) {
            return null;
        }
        for (Entry entry : recipes) {
            // With acceptTest, a missing fluid matches on the additive alone and a missing
            // additive matches on fluid type alone, with amounts ignored in both cases.
            if (acceptTest && (fluid == null || fluid.isEmpty())) {
                if (additive != null && !additive.m_41619_() && entry.additive().test(additive)) {
                    return copyEntry(entry);
                }
            } else if (acceptTest && (additive == null || additive.m_41619_())) {
                if (fluid != null && !fluid.isEmpty() && entry.fluid().isFluidEqual(fluid)) {
                    return copyEntry(entry);
                }
            } else if (fluid != null && additive != null && !fluid.isEmpty() && !additive.m_41619_()
                    && entry.matches(fluid, additive) && (acceptTest || (fluid.getAmount() >= entry.fluid().getAmount()
                    && additive.m_41613_() >= entry.additiveAmount()))) {
                // With both inputs present, the amounts must cover the recipe unless acceptTest is
                // set. When adjustInput is set, the inputs are consumed from the caller's stacks:
                // 1500 fluid and 3 items against a recipe of 1000 and 2 leave 500 and 1.
                if (adjustInput) {
                    fluid.shrink(entry.fluid().getAmount());
                    additive.m_41774_(entry.additiveAmount());
                }
                return copyEntry(entry);
            }
        }
        return null;
    }

    @Override
    public synchronized List<Entry> getRecipes() {
        // Lists only entries that pass available, as copies inside an unmodifiable list.
        List<Entry> copy = new ArrayList<>(recipes.size());
        for (Entry entry : recipes) {
            if (available(entry)) {
                copy.add(copyEntry(entry));
            }
        }
        return Collections.unmodifiableList(copy);
    }

    protected static boolean available(Entry entry) {
        // An entry counts as available when its additive amount is positive, its input and output
        // fluids are non-empty, and RecipeItems.availableInput accepts the additive.
        return entry.additiveAmount() > 0 && !entry.fluid().isEmpty() && !entry.output().isEmpty()
                && RecipeItems.availableInput(entry.additive());
    }

    protected static Entry copyEntry(Entry entry) {
        return new Entry(entry.fluid().copy(), entry.additive(), entry.additiveAmount(), entry.output().copy());
    }
}
