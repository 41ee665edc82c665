/*
 * An empty cell that, used while aiming at a fluid source block, replaces that block with air and
 * gives the player the matching filled cell. Both use paths ray-trace for source fluids only and
 * check that the player may act at the hit position. They return early on the client and call
 * collectSource on the server. collectSource maps the hit block to a filled item through the
 * bindings, tried in the order given at construction. It shrinks the held stack by one only after
 * the filled cell fully fits into the inventory and the block has been replaced.
 */
package sviluppatore.ic2.core.item;

import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.NotNull;

public class EmptyCell extends Item{

	
	protected List<CellBinding> bindings;
	
	public EmptyCell(Properties pProperties,CellBinding...cellBindings) {
		super(pProperties);
		// List.of gives an unmodifiable list and throws if any binding is null.
		this.bindings = List.of(cellBindings);
	}

	public static CellBinding binding(final Supplier<? extends Block> blockSupplier,final Supplier<? extends Item> itemSupplier) {
		return new CellBinding(blockSupplier,itemSupplier);
	}
	
	@Override
	public InteractionResult m_6225_(UseOnContext pContext) {
        final Player player = pContext.m_43723_();
        if (player == null) return InteractionResult.PASS;

        final ItemStack stack = pContext.m_43722_();
        final Level level = pContext.m_43725_();

        // The clicked block is ignored; the target is recomputed from the player's view with
        // source fluids only, so a fluid source itself can be hit.
        BlockHitResult hit = m_41435_(level, player, ClipContext.Fluid.SOURCE_ONLY);
        if (hit.m_6662_() != HitResult.Type.BLOCK) return InteractionResult.PASS;

        final BlockPos pos = hit.m_82425_();
        final Direction side = hit.m_82434_();

        if (!level.m_7966_(player, pos) || !player.m_36204_(pos, side, stack)) {
            return InteractionResult.FAIL;
        }

        // The client reports success without changing anything; only the server edits blocks and
        // the inventory.
        if (level.f_46443_) return InteractionResult.SUCCESS;

        // Returns CONSUME when a source was collected and PASS otherwise.
        return this.collectSource(stack, player, level, pos) ? InteractionResult.CONSUME : InteractionResult.PASS;


	}

	@Override
	public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level pLevel, @NotNull Player pPlayer,
			@NotNull InteractionHand pHand) {
		final ItemStack stack = pPlayer.m_21120_(pHand);
		final BlockHitResult hit = m_41435_(pLevel, pPlayer, ClipContext.Fluid.SOURCE_ONLY);

        if (hit.m_6662_() != HitResult.Type.BLOCK) return InteractionResultHolder.m_19098_(stack);

        final BlockPos pos = hit.m_82425_();
        final Direction side = hit.m_82434_();

        if (!pLevel.m_7966_(pPlayer, pos) || !pPlayer.m_36204_(pos, side, stack)) {
            return InteractionResultHolder.m_19100_(stack);
        }

        if (pLevel.f_46443_) return InteractionResultHolder.m_19090_(stack);

        return this.collectSource(stack, pPlayer, pLevel, pos) ? InteractionResultHolder.m_19096_(stack)
            : InteractionResultHolder.m_19098_(stack);	}

	protected boolean collectSource(final ItemStack emptyCells, final Player player, final Level level,
            									final BlockPos pos) {
		final	FluidState state = level.m_6425_(pos);
			// Only source blocks can be collected; flowing fluid returns false.
			if (!state.m_76170_()) return false;

			// The lookup uses the block at the position, so it must equal a binding's block.
			final Item filledItem = this.getFilledCell(level.m_8055_(pos).m_60734_());

			if (filledItem == null) return false;

			final ItemStack filledCell = new ItemStack(filledItem);
			final Inventory inventory = player.m_150109_();

			// With no slot that can take more of the filled cell and no free slot, nothing
			// happens.
			if (inventory.m_36050_(filledCell) < 0 && inventory.m_36062_() < 0) return false;

			// The add may take only part of the stack; requiring the stack to be empty afterwards
			// means the whole filled cell went in. Flag 3 on setBlock sends a block update and
			// syncs clients.
			if (inventory.m_36054_(filledCell) && filledCell.m_41619_()) {
			if (!level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3)) return false;

			emptyCells.m_41774_(1);

			return true;

			}

			return false;
		}

		protected Item getFilledCell(final Block block) {
			final Iterator<CellBinding> iterator = this.bindings.iterator();

			CellBinding binding;
			do {
			// Bindings are tried in order, and the first whose block matches wins; null means no
			// binding covers this block.
			if (!iterator.hasNext()) return null;

			binding = iterator.next();

			} while (block != binding.blockSupplier.get());

			return binding.itemSupplier.get();
		}
	/**
	 * Both suppliers are resolved on each lookup, not at construction.
	 */
	public record CellBinding(Supplier<? extends Block> blockSupplier, Supplier<? extends Item> itemSupplier) {}



}
