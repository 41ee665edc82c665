// Stand-in for the host's (JEI) runtime and helpers: ingredient list, drawables (no-op), foci and the recipes gui.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableAnimated;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.runtime.IClickableIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class JeiRuntime implements IJeiRuntime, IJeiHelpers, IGuiHelper, IIngredientManager, IRecipesGui, IFocusFactory, IClickableIngredientFactory {
    /** Every item stack in the ingredient list; filled by the host. */
    public final List<ItemStack> itemStacks = new ArrayList<>();
    /** Ingredients removed at run time, in call order. */
    public final List<Object> removed = new ArrayList<>();
    /** What the last show/showTypes call asked for: foci or recipe types. */
    public List<?> lastShown = List.of();

    /** A sized drawable; drawing is a no-op. */
    public static final class Drawable implements IDrawableStatic, IDrawableAnimated {
        private final int width;
        private final int height;

        public Drawable(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public void draw(GuiGraphics guiGraphics, int xOffset, int yOffset) {
        }
    }

    public record Focus<V>(RecipeIngredientRole role, ITypedIngredient<V> ingredient) implements IFocus<V> {}

    public record Clickable<V>(ITypedIngredient<V> ingredient, Rect2i area) implements IClickableIngredient<V> {}

    @Override
    public IIngredientManager getIngredientManager() {
        return this;
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IRecipesGui getRecipesGui() {
        return this;
    }

    @Override
    public IGuiHelper getGuiHelper() {
        return this;
    }

    @Override
    public IFocusFactory getFocusFactory() {
        return this;
    }

    /**
     * Texture and texture coordinates are dropped; only the size survives.
     */
    @Override
    public IDrawableStatic createDrawable(ResourceLocation texture, int u, int v, int width, int height) {
        return new Drawable(width, height);
    }

    @Override
    public IDrawable createDrawableItemStack(ItemStack stack) {
        return new Drawable(16, 16);
    }

    /**
     * The result is not animated: ticksPerCycle, startDirection and inverted are ignored, and only
     * the source drawable's size is copied.
     */
    @Override
    public IDrawableAnimated createAnimatedDrawable(IDrawableStatic drawable, int ticksPerCycle, IDrawableAnimated.StartDirection startDirection, boolean inverted) {
        return new Drawable(drawable.getWidth(), drawable.getHeight());
    }

    /**
     * The slot sits at 0,0, and the focused ingredients and cycle offset are ignored, so nothing
     * is highlighted or offset as in JEI.
     */
    @Override
    public IRecipeSlotDrawable createRecipeSlotDrawable(RecipeIngredientRole role, Consumer<IRecipeSlotBuilder> ingredients, Set<?> focusedIngredients, int ingredientCycleOffset) {
        JeiLayout.Slot slot = new JeiLayout.Slot(role, 0, 0);
        ingredients.accept(slot);
        return slot;
    }

    @Override
    public Collection<ItemStack> getAllItemStacks() {
        return itemStacks;
    }

    /**
     * An item stack removes every listed stack of the same item, whatever its tag or count, where
     * JEI matches the ingredient's full identity including subtypes.
     */
    @Override
    public <V> void removeIngredientsAtRuntime(IIngredientType<V> ingredientType, Collection<V> ingredients) {
        for (V ingredient : ingredients) {
            removed.add(ingredient);
            if (ingredient instanceof ItemStack gone) {
                itemStacks.removeIf(stack -> stack.m_41720_() == gone.m_41720_());
            }
        }
    }

    /** Item stacks are normalised to a count of 1. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> ITypedIngredient<T> normalizeTypedIngredient(ITypedIngredient<T> typedIngredient) {
        if (typedIngredient instanceof JeiLayout.Typed<T> typed && typed.ingredient() instanceof ItemStack stack) {
            ItemStack copy = stack.m_41777_();
            copy.m_41764_(1);
            return new JeiLayout.Typed<>(typed.type(), (T) copy);
        }
        return typedIngredient;
    }

    @Override
    public <T> IIngredientRenderer<T> getIngredientRenderer(IIngredientType<T> ingredientType) {
        return new IIngredientRenderer<>() {};
    }

    /**
     * The show methods only record the request in lastShown and open no screen, where JEI opens
     * its recipes view.
     */
    @Override
    public <V> void show(IFocus<V> focus) {
        lastShown = List.of(focus);
    }

    @Override
    public void show(List<IFocus<?>> focuses) {
        lastShown = List.copyOf(focuses);
    }

    @Override
    public void showTypes(List<RecipeType<?>> recipeTypes) {
        lastShown = List.copyOf(recipeTypes);
    }

    @Override
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, ITypedIngredient<V> typedIngredient) {
        return new Focus<>(role, typedIngredient);
    }

    @Override
    public IBuilder<ItemStack> createBuilder(ItemStack stack) {
        return (x, y, width, height) -> Optional.of(new Clickable<>(new JeiLayout.Typed<>(VanillaTypes.ITEM_STACK, stack), new Rect2i(x, y, width, height)));
    }
}
