// Stand-in for the host's (JEI) recipe layout: records the slots a category lays out for one recipe.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.common.gui.JeiTooltip;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;

public class JeiLayout implements IRecipeLayoutBuilder, IRecipeSlotsView {
    public static final IFocusGroup NO_FOCUS = new IFocusGroup() {};

    public final List<Slot> slots = new ArrayList<>();

    /** Lays out one recipe with its category, with no focus. */
    public static <T> JeiLayout of(IRecipeCategory<T> category, T recipe) {
        JeiLayout layout = new JeiLayout();
        category.setRecipe(layout, recipe, NO_FOCUS);
        return layout;
    }

    @Override
    public IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y) {
        Slot slot = new Slot(role, x, y);
        slots.add(slot);
        return slot;
    }

    public record Typed<T>(IIngredientType<T> type, T ingredient) implements ITypedIngredient<T> {
        @Override
        public IIngredientType<T> getType() {
            return type;
        }
    }

    public record FluidEntry(Fluid fluid, long amount, CompoundTag tag) {}

    /** One slot: its role, position, item stacks and fluids; drawing is a no-op. */
    public static class Slot implements IRecipeSlotBuilder, IRecipeSlotDrawable {
        public final RecipeIngredientRole role;
        public final int x;
        public final int y;
        public final List<ItemStack> stacks = new ArrayList<>();
        public final List<FluidEntry> fluids = new ArrayList<>();
        public long fluidCapacity;
        public IDrawable overlay;

        public Slot(RecipeIngredientRole role, int x, int y) {
            this.role = role;
            this.x = x;
            this.y = y;
        }

        @Override
        public IRecipeSlotBuilder addItemStack(ItemStack stack) {
            stacks.add(stack);
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStacks(List<ItemStack> list) {
            stacks.addAll(list);
            return this;
        }

        @Override
        public IRecipeSlotBuilder addFluidStack(Fluid fluid, long amount) {
            return addFluidStack(fluid, amount, null);
        }

        @Override
        public IRecipeSlotBuilder addFluidStack(Fluid fluid, long amount, CompoundTag tag) {
            fluids.add(new FluidEntry(fluid, amount, tag));
            return this;
        }

        /**
         * Only the capacity is kept; showCapacity, width and height are dropped, where JEI uses
         * them to size and label the fluid gauge.
         */
        @Override
        public IRecipeSlotBuilder setFluidRenderer(long capacity, boolean showCapacity, int width, int height) {
            fluidCapacity = capacity;
            return this;
        }

        /**
         * The overlay is kept but its offsets are dropped.
         */
        @Override
        public IRecipeSlotBuilder setOverlay(IDrawable drawable, int xOffset, int yOffset) {
            overlay = drawable;
            return this;
        }

        /**
         * Streams only the item stacks, each wrapped as an item ingredient; fluids added to the
         * slot never appear here, unlike JEI.
         */
        @Override
        public Stream<ITypedIngredient<?>> getDisplayedIngredients() {
            return stacks.stream().map(stack -> new Typed<>(VanillaTypes.ITEM_STACK, stack));
        }

        /**
         * Always the first stack added, since this stub never cycles through a slot's stacks the
         * way JEI does.
         */
        @Override
        public Optional<ItemStack> getDisplayedItemStack() {
            return stacks.stream().findFirst();
        }

        /**
         * Adds no lines to the tooltip.
         */
        @Override
        public void getTooltip(JeiTooltip tooltip) {
        }

        @Override
        public void drawTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        }
    }
}
