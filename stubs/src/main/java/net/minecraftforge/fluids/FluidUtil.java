// Stand-in for the host's (Forge) class net.minecraftforge.fluids.FluidUtil: only what the mod calls.
package net.minecraftforge.fluids;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandler.FluidAction;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.items.ItemHandlerHelper;

public class FluidUtil {
    /** The fluid handler of the stack itself; the methods below work on a single-item copy. */
    public static LazyOptional<IFluidHandlerItem> getFluidHandler(ItemStack stack) {
        return stack.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM);
    }

    /** The fluid handler of the block entity at pos, seen from side. */
    public static LazyOptional<IFluidHandler> getFluidHandler(Level level, BlockPos pos, Direction side) {
        BlockEntity be = level.m_7702_(pos);
        return be == null ? LazyOptional.empty() : be.getCapability(ForgeCapabilities.FLUID_HANDLER, side);
    }

    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        if (container.m_41619_()) return Optional.empty();
        return getFluidHandler(ItemHandlerHelper.copyStackWithSize(container, 1)).resolve().map(h -> h.drain(Integer.MAX_VALUE, FluidAction.SIMULATE)).filter(f -> !f.isEmpty());
    }

    /** Moves up to maxAmount from source to destination; returns what moved. */
    public static FluidStack tryFluidTransfer(IFluidHandler destination, IFluidHandler source, int maxAmount, boolean doTransfer) {
        FluidStack drainable = source.drain(maxAmount, FluidAction.SIMULATE);
        if (drainable.isEmpty()) return FluidStack.EMPTY;
        int fillable = destination.fill(drainable.copy(), FluidAction.SIMULATE);
        if (fillable <= 0) return FluidStack.EMPTY;
        FluidStack drained = source.drain(fillable, doTransfer ? FluidAction.EXECUTE : FluidAction.SIMULATE);
        if (drained.isEmpty()) return FluidStack.EMPTY;
        if (doTransfer) drained.setAmount(destination.fill(drained.copy(), FluidAction.EXECUTE));
        return drained;
    }

    /** Fills a single container from fluidSource; the result holds the filled container. */
    public static FluidActionResult tryFillContainer(ItemStack container, IFluidHandler fluidSource, int maxAmount, Player player, boolean doFill) {
        IFluidHandlerItem handler = getFluidHandler(ItemHandlerHelper.copyStackWithSize(container, 1)).resolve().orElse(null);
        if (handler == null) return FluidActionResult.FAILURE;
        FluidStack moved = tryFluidTransfer(handler, fluidSource, maxAmount, doFill);
        if (moved.isEmpty()) return FluidActionResult.FAILURE;
        // Simulated: the source keeps its fluid, but the container copy shows the filled result.
        if (!doFill) handler.fill(moved, FluidAction.EXECUTE);
        return new FluidActionResult(handler.getContainer());
    }

    /** Empties a single container into fluidDestination; the result holds the emptied container. */
    public static FluidActionResult tryEmptyContainer(ItemStack container, IFluidHandler fluidDestination, int maxAmount, Player player, boolean doDrain) {
        IFluidHandlerItem handler = getFluidHandler(ItemHandlerHelper.copyStackWithSize(container, 1)).resolve().orElse(null);
        if (handler == null) return FluidActionResult.FAILURE;
        if (!doDrain) {
            FluidStack moved = tryFluidTransfer(fluidDestination, handler, maxAmount, false);
            if (moved.isEmpty()) return FluidActionResult.FAILURE;
            handler.drain(moved.getAmount(), FluidAction.EXECUTE);
            return new FluidActionResult(handler.getContainer());
        }
        FluidStack moved = tryFluidTransfer(fluidDestination, handler, maxAmount, true);
        return moved.isEmpty() ? FluidActionResult.FAILURE : new FluidActionResult(handler.getContainer());
    }

    /** Takes a source block of fluid at pos into the container (which gets one bucket). */
    public static FluidActionResult tryPickUpFluid(ItemStack emptyContainer, Player player, Level level, BlockPos pos, Direction side) {
        if (emptyContainer.m_41619_() || level == null || pos == null) return FluidActionResult.FAILURE;
        FluidState state = level.m_6425_(pos);
        if (state.m_76178_() || !state.m_76170_()) return FluidActionResult.FAILURE;
        IFluidHandlerItem handler = getFluidHandler(ItemHandlerHelper.copyStackWithSize(emptyContainer, 1)).resolve().orElse(null);
        if (handler == null) return FluidActionResult.FAILURE;
        FluidStack bucket = new FluidStack(state.m_76152_(), FluidType.BUCKET_VOLUME);
        if (handler.fill(bucket.copy(), FluidAction.SIMULATE) < FluidType.BUCKET_VOLUME) return FluidActionResult.FAILURE;
        handler.fill(bucket, FluidAction.EXECUTE);
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 11);
        return new FluidActionResult(handler.getContainer());
    }

    /** Places one bucket drained from fluidSource as a source block at pos, if the spot is free. */
    public static boolean tryPlaceFluid(Player player, Level level, InteractionHand hand, BlockPos pos, IFluidHandler fluidSource, FluidStack resource) {
        if (level == null || pos == null || resource.isEmpty()) return false;
        BlockState target = level.m_8055_(pos);
        if (!level.m_46859_(pos) && !target.m_60795_()) return false;
        FluidStack simulated = fluidSource.drain(resource, FluidAction.SIMULATE);
        if (simulated.getAmount() < FluidType.BUCKET_VOLUME) return false;
        BlockState placed = resource.getFluid().m_76145_().m_76188_();
        if (placed.m_60795_()) return false;
        fluidSource.drain(resource, FluidAction.EXECUTE);
        level.m_7731_(pos, placed, 11);
        return true;
    }
}
