/*
 * Holds canning-bottle recipes in a list guarded by the object's lock. Lookups walk the list in
 * insertion order and return the first match as a fresh copy, optionally taking the recipe's
 * amounts from the given stacks. getRecipes lists only entries whose amounts, inputs and output
 * are usable.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.recipe.ICannerBottle;
import sviluppatore.ic2.core.recipe.RecipeItems;

public class BottleRecipes implements ICannerBottle {

    protected List<Entry> recipes = new ArrayList<>();

    @Override
    public synchronized void addRecipe(Ingredient container, int containerAmount, Ingredient fill, int fillAmount, ItemStack output) {
        // Storing a copy keeps later changes to the caller's stack out of the recipe.
        recipes.add(new Entry(container, containerAmount, fill, fillAmount, output.m_41777_()));
    }

    @Override
    @Nullable
    public synchronized Entry getOutputFor(@Nullable ItemStack container, @Nullable ItemStack fill, boolean adjustInput, boolean acceptTest) {
        // In accept-test mode, one non-empty side is enough to search. Otherwise both stacks must
        // be present and non-empty.
        if (acceptTest) {
            if ((container == null || container.m_41619_()) && (fill == null || fill.m_41619_()))
                return null;
        } else if (container == null || container.m_41619_() || fill == null || fill.m_41619_())
            return null;

        for (Entry entry : recipes) {
            // With only a fill, the first entry whose fill ingredient accepts it is returned,
            // ignoring counts.
            if (acceptTest && (container == null || container.m_41619_())) {
                if (fill != null && !fill.m_41619_() && entry.fill().test(fill))
                    return copyEntry(entry);

                continue;
            }

            // Likewise, with only a container, the match is made on the container ingredient.
            if (acceptTest && (fill == null || fill.m_41619_())) {
                if (container != null && !container.m_41619_() && entry.container().test(container))
                    return copyEntry(entry);

                continue;
            }

            // Outside accept-test mode, both counts must reach the recipe amounts: a container
            // count of 3 against an amount of 1, and a fill count of 2 against 2, both pass.
            if (container != null && fill != null && entry.matches(container, fill)
                    && (acceptTest || container.m_41613_() >= entry.containerAmount() && fill.m_41613_() >= entry.fillAmount())) {
                // The caller's stacks are shrunk in place, so in that example they drop to 2 and
                // 0.
                if (adjustInput) {
                    container.m_41774_(entry.containerAmount());
                    fill.m_41774_(entry.fillAmount());
                }

                // Returns a copy, so callers can change the output without touching the stored
                // recipe.
                return copyEntry(entry);
            }
        }

        return null;
    }

    @Override
    public synchronized List<Entry> getRecipes() {
        List<Entry> copy = new ArrayList<>(recipes.size());
        for (Entry entry : recipes) {
            if (available(entry))
                copy.add(copyEntry(entry));
        }

        // Returns a read-only list of copies, so neither the list nor its stacks reach the stored
        // recipes.
        return Collections.unmodifiableList(copy);
    }

    protected static boolean available(Entry entry) {
        // Entries with a non-positive amount, an input that RecipeItems.availableInput rejects, or
        // an empty output are left out.
        return entry.containerAmount() > 0
                && entry.fillAmount() > 0
                && RecipeItems.availableInput(entry.container())
                && RecipeItems.availableInput(entry.fill())
                && !entry.output().m_41619_();
    }

    protected static Entry copyEntry(Entry entry) {
        return new Entry(entry.container(), entry.containerAmount(), entry.fill(), entry.fillAmount(), entry.output().m_41777_());
    }
}
