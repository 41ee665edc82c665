/*
 * Models a fluid cell holding up to 1000 mB of any fluid, stored by Forge's FluidHandlerItemStack.
 * A use on a block first trades fluid with any tank there, then tries to pick up a fluid block.
 * The ray-traced use in the air also tries to place a full cell's fluid. Stacked cells are never
 * changed in place: one is copied off, changed, and the result put into the player's main
 * inventory, after which the stack shrinks by one.
 */
package sviluppatore.ic2.core.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.fluids.FluidActionResult;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.IFluidBlock;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.templates.FluidHandlerItemStack;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.wrapper.PlayerMainInvWrapper;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public class FluidCell extends Item implements IItemHudInfo {
    /**
     * Both the tank size and the amount one placement or pickup moves.
     */
    public static final int CAPACITY = 1000;

    public FluidCell(Properties properties) {
        super(properties);
    }

    /**
     * Backs each stack with Forge's tag-based FluidHandlerItemStack, which is what getFluid and
     * the fill and drain helpers reach through FluidUtil.
     */
    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        return new FluidHandlerItemStack(stack, CAPACITY);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }

        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        Direction side = context.m_43719_();
        ItemStack stack = context.m_43722_();

        if (!level.m_7966_(player, pos) || !player.m_36204_(pos, side, stack)) {
            return InteractionResult.FAIL;
        }

        // With level.f_46443_ set, nothing changes, and the result is chosen only by whether a
        // tank or a collectible fluid block is at pos. Placement is never considered on this path.
        if (level.f_46443_) {
            return FluidUtil.getFluidHandler(level, pos, side).isPresent() || this.canCollectFluidBlock(level, pos)
                    ? InteractionResult.SUCCESS
                    : InteractionResult.PASS;
        }

        // A tank interaction ends the use even when no fluid moved, because interactWithTank
        // returns true whenever a handler exists.
        if (this.interactWithTank(stack, player, level, pos, side)) {
            return InteractionResult.CONSUME;
        }

        return this.collectFluidBlock(stack, player, level, pos, side, context.m_43724_())
                ? InteractionResult.CONSUME
                : InteractionResult.PASS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // SOURCE_ONLY makes the ray stop at source fluid blocks, so collectFluidBlock can see
        // them.
        BlockHitResult hit = m_41435_(level, player, ClipContext.Fluid.SOURCE_ONLY);
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return InteractionResultHolder.m_19098_(stack);
        }

        BlockPos pos = hit.m_82425_();
        Direction side = hit.m_82434_();
        if (!level.m_7966_(player, pos) || !player.m_36204_(pos, side, stack)) {
            return InteractionResultHolder.m_19100_(stack);
        }

        // Mirrors the three paths below; the last test stands in for placeFluid, which needs a
        // full cell.
        if (level.f_46443_) {
            return FluidUtil.getFluidHandler(level, pos, side).isPresent() || this.canCollectFluidBlock(level, pos) || this.getFluid(stack).getAmount() >= CAPACITY
                    ? InteractionResultHolder.m_19090_(stack)
                    : InteractionResultHolder.m_19098_(stack);
        }

        if (this.interactWithTank(stack, player, level, pos, side)) {
            return InteractionResultHolder.m_19096_(stack);
        }

        if (this.collectFluidBlock(stack, player, level, pos, side, hand)) {
            // Reads the hand again because collectFluidBlock may have put the filled cell there in
            // place of the old stack.
            return InteractionResultHolder.m_19096_(player.m_21120_(hand));
        }

        return this.placeFluid(stack, player, level, hand, hit) ? InteractionResultHolder.m_19096_(stack) : InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public boolean isRepairable(ItemStack stack) {
        return false;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);

        FluidStack fluid = this.getFluid(stack);
        if (fluid.isEmpty()) {
            tooltip.add(Component.m_237115_("ic2.item.FluidContainer.Empty").m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237110_("ic2.tooltip.fluid_container", new Object[]{
                    this.getFluidName(fluid),
                    fluid.getAmount()
            }).m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * Shows the same content as the tooltip, as one plain string, with the amount in mB.
     */
    @Override
    public List<String> getHudInfo(ItemStack stack) {
        FluidStack fluid = this.getFluid(stack);
        if (fluid.isEmpty()) {
            return List.of(Component.m_237115_("ic2.item.FluidContainer.Empty").getString());
        }
        return List.of("< " + this.getFluidName(fluid) + ", " + fluid.getAmount() + " mB >");
    }

    /**
     * Reads tank 0 of the stack's handler, or FluidStack.EMPTY if the stack has none.
     */
    public FluidStack getFluid(ItemStack stack) {
        IFluidHandlerItem handler = FluidUtil.getFluidHandler(stack).resolve().orElse(null);
        return handler == null ? FluidStack.EMPTY : handler.getFluidInTank(0);
    }

    /**
     * Prefers the fluid's registry key and falls back to its toString when it is unregistered.
     */
    protected String getFluidName(FluidStack fluid) {
        ResourceLocation id = ForgeRegistries.FLUIDS.getKey(fluid.getFluid());
        return id == null ? fluid.getFluid().toString() : id.toString();
    }

    /**
     * Returns true whenever pos exposes a fluid handler, whether or not any fluid moved, so
     * callers skip collecting and placing next to a tank.
     */
    protected boolean interactWithTank(ItemStack stack, Player player, Level level, BlockPos pos, Direction side) {
        IFluidHandler target = FluidUtil.getFluidHandler(level, pos, side).resolve().orElse(null);
        if (target == null) {
            return false;
        }

        FluidStack stored = this.getFluid(stack);
        // Fills the cell when it is empty, or when player.m_6144_() is true and the cell is not
        // full. Otherwise the cell pours into the tank.
        if (stored.isEmpty() || player.m_6144_() && stored.getAmount() < CAPACITY) {
            // Example: an empty cell asks for 1000 mB; one holding 300 mB asks for 700.
            int amount = stored.isEmpty() ? CAPACITY : CAPACITY - stored.getAmount();
            if (amount <= 0) {
                return true;
            }

            // Works in the order simulate, then execute on each side, so the amount actually
            // drained is never more than the cell reported it could take.
            FluidStack input = target.drain(amount, IFluidHandler.FluidAction.SIMULATE);
            if (!input.isEmpty()) {
                int canFill = this.fillContainerStack(stack, player, input, true);
                if (canFill > 0) {
                    FluidStack drained = target.drain(canFill, IFluidHandler.FluidAction.EXECUTE);
                    if (!drained.isEmpty()) {
                        int filled = this.fillContainerStack(stack, player, drained, false);
                        // Fluid the cell could not take after all is filled back into the tank, so
                        // none is lost.
                        if (filled < drained.getAmount()) {
                            FluidStack remainder = drained.copy();
                            remainder.setAmount(drained.getAmount() - Math.max(0, filled));
                            target.fill(remainder, IFluidHandler.FluidAction.EXECUTE);
                        }
                    }
                }
            }
            return true;
        }

        // Pours by the amount the tank says it will accept. Example: a tank with 250 mB free and a
        // cell holding 1000 mB leaves 750 mB in the cell.
        int accepted = target.fill(stored, IFluidHandler.FluidAction.SIMULATE);
        if (accepted > 0) {
            FluidStack trial = this.drainContainerStack(stack, player, accepted, true);
            if (!trial.isEmpty()) {
                FluidStack drained = this.drainContainerStack(stack, player, trial.getAmount(), false);
                if (!drained.isEmpty()) {
                    int filled = target.fill(drained, IFluidHandler.FluidAction.EXECUTE);
                    // Fluid the tank refused is filled back into the cell.
                    if (filled < drained.getAmount()) {
                        FluidStack remainder = drained.copy();
                        remainder.setAmount(drained.getAmount() - Math.max(0, filled));
                        this.fillContainerStack(stack, player, remainder, false);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Picks up through a one-item copy so a stack of empty cells yields exactly one filled cell.
     * It returns false for anything canCollectFluidBlock rejects, before any world change.
     */
    protected boolean collectFluidBlock(ItemStack stack, Player player, Level level, BlockPos pos, Direction side, InteractionHand hand) {
        if (!this.canCollectFluidBlock(level, pos)) {
            return false;
        }

        ItemStack single = stack.m_41777_();
        single.m_41764_(1);

        FluidActionResult result = FluidUtil.tryPickUpFluid(single, player, level, pos, side);
        if (!result.isSuccess() || result.getResult().m_41619_()) {
            return false;
        }

        ItemStack filled = result.getResult();
        // A single cell is swapped for the filled one in the hand. From a larger stack, one cell
        // is taken and the filled copy given to the player.
        if (stack.m_41613_() == 1) {
            player.m_21008_(hand, filled);
        } else {
            stack.m_41774_(1);
            ItemHandlerHelper.giveItemToPlayer(player, filled);
        }
        return true;
    }

    /**
     * Only a full cell can place fluid, because the simulated drain must return the whole 1000 mB.
     * Placement tries the hit block, then its neighbour on the hit side, as FilledCell does.
     */
    protected boolean placeFluid(ItemStack stack, Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        FluidStack fluid = this.drainContainerStack(stack, player, CAPACITY, true);
        if (fluid.isEmpty() || fluid.getAmount() < CAPACITY) {
            return false;
        }

        // Placement drains this one-item copy, not the held stack; the real drain happens only
        // after a placement succeeds.
        ItemStack placementStack = stack.m_41777_();
        placementStack.m_41764_(1);

        IFluidHandlerItem placementHandler = FluidUtil.getFluidHandler(placementStack).resolve().orElse(null);
        if (placementHandler == null) {
            return false;
        }

        BlockPos pos = hit.m_82425_();
        boolean placed = FluidUtil.tryPlaceFluid(player, level, hand, pos, placementHandler, fluid.copy());
        if (!placed) {
            BlockPos adjacent = pos.m_121945_(hit.m_82434_());
            if (!player.m_36204_(adjacent, hit.m_82434_(), stack)) {
                return false;
            }

            // A fresh copy is built because the failed attempt may already have drained the
            // previous one.
            placementStack = stack.m_41777_();
            placementStack.m_41764_(1);

            placementHandler = FluidUtil.getFluidHandler(placementStack).resolve().orElse(null);
            if (placementHandler == null) {
                return false;
            }

            placed = FluidUtil.tryPlaceFluid(player, level, hand, adjacent, placementHandler, fluid.copy());
        }

        if (!placed) {
            return false;
        }

        // The held cell is drained only when player.m_150110_().f_35937_ is false. The result is
        // true only if that real drain returns the full 1000 mB.
        if (!player.m_150110_().f_35937_) {
            FluidStack drained = this.drainContainerStack(stack, player, CAPACITY, false);
            return !drained.isEmpty() && drained.getAmount() == CAPACITY;
        }
        return true;
    }

    protected boolean canCollectFluidBlock(Level level, BlockPos pos) {
        return !this.getCollectibleFluid(level, pos).isEmpty();
    }

    /**
     * Returns the fluid a pickup would take without changing the world. A LiquidBlock counts only
     * when its fluid state passes m_76178_ and m_76170_, and is worth 1000 mB. An IFluidBlock
     * reports its own simulated drain.
     */
    protected FluidStack getCollectibleFluid(Level level, BlockPos pos) {
        Block block = level.m_8055_(pos).m_60734_();
        if (block instanceof LiquidBlock) {
            FluidState state = level.m_6425_(pos);
            if (state.m_76178_() || !state.m_76170_()) {
                return FluidStack.EMPTY;
            }
            return new FluidStack(state.m_76152_(), CAPACITY);
        }

        if (block instanceof IFluidBlock fluidBlock && fluidBlock.canDrain(level, pos)) {
            return fluidBlock.drain(level, pos, IFluidHandler.FluidAction.SIMULATE);
        }
        return FluidStack.EMPTY;
    }

    /**
     * Returns the amount filled. A single cell is filled directly. For a stack, one copy is filled
     * and must fit into the main inventory before the stack shrinks by one.
     */
    protected int fillContainerStack(ItemStack stack, Player player, FluidStack fluid, boolean simulate) {
        if (stack.m_41613_() == 1) {
            IFluidHandlerItem handler = FluidUtil.getFluidHandler(stack).resolve().orElse(null);
            if (handler == null) {
                return 0;
            }
            return handler.fill(fluid, simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE);
        }

        ItemStack single = stack.m_41777_();
        single.m_41764_(1);

        IFluidHandlerItem handler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
        if (handler == null) {
            return 0;
        }

        // The copy is filled for real even in a simulation, since it is discarded unless stored.
        // Simulation only skips inserting it and shrinking the stack.
        int amount = handler.fill(fluid, IFluidHandler.FluidAction.EXECUTE);
        if (amount <= 0) {
            return 0;
        }
        // Refuses the whole fill when the filled copy would not fit, so no fluid is taken without
        // somewhere to put the cell.
        if (!this.storeInventoryItem(handler.getContainer(), player, simulate)) {
            return 0;
        }
        if (!simulate) {
            stack.m_41774_(1);
        }
        return amount;
    }

    /**
     * Same stack rule as fillContainerStack: a single cell is drained directly, while a stacked
     * cell is drained through a one-item copy. That copy must fit into the main inventory before
     * the stack shrinks.
     */
    protected FluidStack drainContainerStack(ItemStack stack, Player player, int maxAmount, boolean simulate) {
        if (stack.m_41613_() == 1) {
            IFluidHandlerItem handler = FluidUtil.getFluidHandler(stack).resolve().orElse(null);
            if (handler == null) {
                return FluidStack.EMPTY;
            }
            return handler.drain(maxAmount, simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE);
        }

        ItemStack single = stack.m_41777_();
        single.m_41764_(1);

        IFluidHandlerItem handler = FluidUtil.getFluidHandler(single).resolve().orElse(null);
        if (handler == null) {
            return FluidStack.EMPTY;
        }

        FluidStack drained = handler.drain(maxAmount, IFluidHandler.FluidAction.EXECUTE);
        if (drained.isEmpty()) {
            return FluidStack.EMPTY;
        }
        if (!this.storeInventoryItem(handler.getContainer(), player, simulate)) {
            return FluidStack.EMPTY;
        }
        if (!simulate) {
            stack.m_41774_(1);
        }
        return drained;
    }

    /**
     * Inserts into the main inventory only, merging with matching stacks first through
     * insertItemStacked. It reports m_41619_ on the stack that insertItemStacked hands back as
     * left over.
     */
    protected boolean storeInventoryItem(ItemStack stack, Player player, boolean simulate) {
        PlayerMainInvWrapper inventory = new PlayerMainInvWrapper(player.m_150109_());
        return ItemHandlerHelper.insertItemStacked(inventory, stack, simulate).m_41619_();
    }
}
