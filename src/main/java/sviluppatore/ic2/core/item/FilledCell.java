/*
 * Models a cell that holds exactly 1000 mB of one fixed fluid and can only be emptied, never
 * filled. Both use paths run the same permission checks and return early when level.f_46443_ is
 * set. Otherwise they call placeFluid, which tries the clicked block first and then its neighbour
 * on the clicked side. Each attempt drains a one-item copy through CellFluidHandler, so the held
 * stack changes only afterwards, in consumePlacedCell.
 */
package sviluppatore.ic2.core.item;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.templates.FluidHandlerItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

public class FilledCell extends Item {
    /**
     * A cell's whole content. Drains smaller than this are refused, so a cell always empties all
     * at once.
     */
    public static final int CAPACITY = 1000;

    protected Supplier<? extends Fluid> fluidSupplier;
    /**
     * Used twice: as the item CellFluidHandler swaps in after a drain, and as the item given back
     * to the player.
     */
    protected Supplier<? extends Item> emptyCellSupplier;

    public FilledCell(Properties properties, Supplier<? extends Fluid> fluidSupplier, Supplier<? extends Item> emptyCellSupplier) {
        super(properties);
        this.fluidSupplier = fluidSupplier;
        this.emptyCellSupplier = emptyCellSupplier;
    }

    /**
     * Gives each stack its own CellFluidHandler, so Forge fluid code sees this item as a full,
     * drain-only container.
     */
    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        return new CellFluidHandler(stack);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }

        BlockPos pos = context.m_8083_();
        Direction side = context.m_43719_();
        ItemStack stack = context.m_43722_();
        Level level = context.m_43725_();

        if (!level.m_7966_(player, pos) || !player.m_36204_(pos, side, stack)) {
            return InteractionResult.FAIL;
        }

        // With level.f_46443_ set, the method returns without calling placeFluid, so nothing is
        // placed or consumed on that side.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        return this.placeFluid(stack, player, level, context.m_43724_(), pos, side) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // ClipContext.Fluid.NONE lets the ray pass through fluids, so the hit is the block behind
        // a liquid rather than its surface.
        BlockHitResult hit = m_41435_(level, player, ClipContext.Fluid.NONE);
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return InteractionResultHolder.m_19098_(stack);
        }

        BlockPos pos = hit.m_82425_();
        Direction side = hit.m_82434_();
        if (!level.m_7966_(player, pos) || !player.m_36204_(pos, side, stack)) {
            return InteractionResultHolder.m_19100_(stack);
        }

        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }

        // Reads the hand again, so the result carries the stack as it is after consumePlacedCell
        // has run.
        return this.placeFluid(stack, player, level, hand, pos, side) ? InteractionResultHolder.m_19096_(player.m_21120_(hand)) : InteractionResultHolder.m_19098_(stack);
    }

    /**
     * Uses one cell if either spot takes the fluid. The neighbour is tried only when
     * player.m_36204_ allows that position. Example: clicking the top face of stone fails at the
     * stone, then places at the block above it.
     */
    protected boolean placeFluid(ItemStack stack, Player player, Level level, InteractionHand hand, BlockPos pos, Direction side) {
        if (this.tryPlaceAt(stack, player, level, hand, pos)) {
            this.consumePlacedCell(stack, player);
            return true;
        }

        BlockPos adjacent = pos.m_121945_(side);
        if (!player.m_36204_(adjacent, side, stack)) {
            return false;
        }

        if (this.tryPlaceAt(stack, player, level, hand, adjacent)) {
            this.consumePlacedCell(stack, player);
            return true;
        }

        return false;
    }

    /**
     * The copy has count 1 because CellFluidHandler.drain refuses any container whose count is not
     * 1. Working on a copy also keeps tryPlaceFluid from changing the held stack.
     */
    protected boolean tryPlaceAt(ItemStack stack, Player player, Level level, InteractionHand hand, BlockPos pos) {
        ItemStack single = stack.m_41777_();
        single.m_41764_(1);

        CellFluidHandler handler = new CellFluidHandler(single);
        return FluidUtil.tryPlaceFluid(player, level, hand, pos, handler, new FluidStack(this.fluidSupplier.get(), CAPACITY));
    }

    protected void consumePlacedCell(ItemStack stack, Player player) {
        // The stack is reduced only when player.m_150110_().f_35937_ is false, and the empty cell
        // is then given to the player.
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
            ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(this.emptyCellSupplier.get()));
        }
    }

    /**
     * Reports its content from the item type, not from stored tag data: a container matching
     * FilledCell.this reads as a full tank of the cell's fluid. After an executed drain,
     * setContainerToEmpty swaps in an empty cell, and getFluid then yields FluidStack.EMPTY.
     */
    protected class CellFluidHandler extends FluidHandlerItemStack.SwapEmpty {
        protected CellFluidHandler(ItemStack container) {
            super(container, new ItemStack(FilledCell.this.emptyCellSupplier.get()), CAPACITY);
        }

        @Override
        public FluidStack getFluid() {
            if (!this.container.m_150930_(FilledCell.this)) {
                return FluidStack.EMPTY;
            }
            return new FluidStack(FilledCell.this.fluidSupplier.get(), CAPACITY);
        }

        /**
         * Filling is always refused, as is every fluid in isFluidValid, so a cell can never be
         * topped up.
         */
        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            return 0;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return false;
        }

        @Override
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            // Accepts only a request for at least 1000 mB of the cell's own fluid, on a
            // single-item container. A request for 500 mB of it returns FluidStack.EMPTY.
            if (this.container.m_41613_() != 1 || resource.isEmpty() || resource.getAmount() < CAPACITY || !resource.getFluid().m_6212_(FilledCell.this.fluidSupplier.get()))
                return FluidStack.EMPTY;
            return this.drain(CAPACITY, action);
        }

        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            // All or nothing: maxDrain 999 yields FluidStack.EMPTY, and maxDrain 1500 yields
            // exactly 1000 mB. A SIMULATE request returns the fluid without swapping the
            // container.
            if (this.container.m_41613_() != 1 || maxDrain < CAPACITY || !this.container.m_150930_(FilledCell.this))
                return FluidStack.EMPTY;

            FluidStack filled = new FluidStack(FilledCell.this.fluidSupplier.get(), CAPACITY);
            if (action.execute())
                this.setContainerToEmpty();
            return filled;
        }
    }
}
