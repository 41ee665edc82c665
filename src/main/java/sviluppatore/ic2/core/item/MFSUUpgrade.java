/*
 * Upgrades an MFE block in place to an MFSU when this kit is used on it, moving the stored energy,
 * redstone mode and inventory across. The server first copies the MFE's slots and then empties
 * them. It then swaps the block state and writes the saved values into the new block entity. If
 * the swap or the new entity fails, it restores the old block, or drops the items if that also
 * fails. The tooltip adds one grey translated line.
 */
package sviluppatore.ic2.core.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.wiring.MFEBE;
import sviluppatore.ic2.core.block.wiring.MFSUBE;
import sviluppatore.ic2.core.block.wiring.MFSUBlock;
import sviluppatore.ic2.core.init.IC2Registries;

public class MFSUUpgrade extends Item {
    public MFSUUpgrade(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        // Runs before the block's own use handling, so clicking an MFE with the kit never opens
        // the block.
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockEntity blockEntity = level.m_7702_(pos);
        if (!(blockEntity instanceof MFEBE mfe)) {
            return InteractionResult.PASS;
        }
        // Only the server performs the swap; the client passes and waits for the synced result.
        if (level.f_46443_) {
            return InteractionResult.PASS;
        }
        // Values are read before the block changes, because replacing the state replaces the block
        // entity they live in.
        int stored = mfe.getStored();
        short facing = mfe.getFacing();
        byte redstoneMode = mfe.getRedstoneMode();
        ItemStackHandler sourceInventory = mfe.getInventory();
        ItemStack[] items = new ItemStack[sourceInventory.getSlots()];
        // Copies are taken and the source slots emptied, so the saved array is the only holder of
        // the items from here on.
        for (int i = 0; i < items.length; i++) {
            items[i] = sourceInventory.getStackInSlot(i).m_41777_();
            sourceInventory.setStackInSlot(i, ItemStack.f_41583_);
        }
        BlockState oldState = level.m_8055_(pos);
        // The MFE's numeric facing becomes the FACING property of the new MFSU state, so the
        // orientation survives the swap.
        Direction direction = Direction.m_122376_(facing);
        BlockState newState = IC2Registries.MFSU.get().m_49966_().m_61124_(MFSUBlock.FACING, direction);
        // Flag 2 sends the change to clients. If the state cannot be set, the old entity is still
        // present and gets its items back.
        if (!level.m_7731_(pos, newState, 2)) {
            restoreInventory(sourceInventory, items);
            return InteractionResult.PASS;
        }
        BlockEntity replacement = level.m_7702_(pos);
        if (replacement instanceof MFSUBE mfsu) {
            mfsu.setStored(stored);
            mfsu.setRedstoneMode(redstoneMode);
            restoreInventory(mfsu.getInventory(), items);
            mfsu.m_6596_();
            // Exactly one kit is used, and only when the MFSU entity was created and filled.
            stack.m_41774_(1);
            return InteractionResult.SUCCESS;
        }
        // Fallback path: the old state is put back and the saved values are applied again, since
        // the energy and redstone mode were not yet lost.
        level.m_7731_(pos, oldState, Block.UPDATE_CLIENTS);
        BlockEntity rollback = level.m_7702_(pos);
        if (rollback instanceof MFEBE restored) {
            restored.setStored(stored);
            restored.setRedstoneMode(redstoneMode);
            restoreInventory(restored.getInventory(), items);
            restored.m_6596_();
        } else {
            // If neither an MFSU nor an MFE entity exists, the items are dropped at the block's
            // position.
            dropItems(level, pos, items);
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("ic2.itemMFSUupgradekit.info").m_130940_(ChatFormatting.GRAY));
    }

    protected static void restoreInventory(ItemStackHandler inventory, ItemStack[] items) {
        // Copies only as many slots as both sides have. A smaller target inventory silently keeps
        // just the leading stacks.
        int slots = Math.min(inventory.getSlots(), items.length);
        for (int i = 0; i < slots; i++) {
            inventory.setStackInSlot(i, items[i]);
        }
    }

    protected static void dropItems(Level level, BlockPos pos, ItemStack[] items) {
        for (ItemStack item : items) {
            // Empty stacks are skipped, so only real items are spawned.
            if (!item.m_41619_()) {
                Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), item);
            }
        }
    }
}
