/*
 * Holds two 24-slot item banks and two upgrade slots for a buffer block, and is ticked on the
 * server to run machine upgrades. Automation reaches the banks through the item-handler
 * capability: top and bottom faces get the left bank, the four side faces get the right bank, and
 * a null side gets a 48-slot view with the right bank first. Upgrades run one per tick,
 * alternating when both slots are filled, and see a fixed energy level that never runs out.
 * Contents are saved under one InvSlots compound and can be spilled into the world by
 * dropInventory. The block's FACING state can also be changed through the wrench interface.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

public class ItemBufferBE extends BlockEntity implements MenuProvider, IWrenchable, IUpgradableBlock {

	public static final int BANK_SLOT_COUNT = 24;
	public static final int UPGRADE_SLOT_COUNT = 2;

	/**
	 * These tag keys are shared by load and save; changing one leaves data saved under the old key
	 * unread.
	 */
	private static final String INV_SLOTS_TAG = "InvSlots";
	private static final String RIGHT_CONTENT_TAG = "rightcontent";
	private static final String LEFT_CONTENT_TAG = "leftcontent";
	private static final String UPGRADE_TAG = "upgrade";

	/**
	 * Each bank marks the block entity changed on every slot change (see BufferInventory), so
	 * edits from handlers or the menu get saved.
	 */
	protected BufferInventory rightContent = new BufferInventory();
	protected BufferInventory leftContent = new BufferInventory();
	protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::m_6596_);
	/**
	 * The capability fields are not final because reviveCaps replaces them after invalidation.
	 */
	protected IItemHandler combinedContent = new CombinedContentHandler();
	protected LazyOptional<IItemHandler> rightCapability = LazyOptional.of(() -> rightContent);
	protected LazyOptional<IItemHandler> leftCapability = LazyOptional.of(() -> leftContent);
	protected LazyOptional<IItemHandler> combinedCapability = LazyOptional.of(() -> combinedContent);
	/**
	 * When true, the left upgrade runs on the next tick that has both upgrades present.
	 */
	protected boolean upgradeTick = true;

	public ItemBufferBE(BlockPos pos, BlockState state) {
		super(IC2Registries.ITEM_BUFFER_BLOCK_ENTITY.get(), pos, state);
	}

	public void serverTick() {
		ItemStack leftUpgrade = upgradeSlot.getStackInSlot(0);
		ItemStack rightUpgrade = upgradeSlot.getStackInSlot(1);
		boolean hasLeft = isUpgrade(leftUpgrade);
		boolean hasRight = isUpgrade(rightUpgrade);

		// With both upgrades present, each runs on alternate ticks. With only one, the flag is set
		// to that side, so the upgrade already present runs first once the other is added: left
		// alone leaves true, so the next two-upgrade tick runs left and then right.
		if (hasLeft && hasRight) {
			runUpgrade(upgradeTick ? leftUpgrade : rightUpgrade);
			upgradeTick = !upgradeTick;
			return;
		}

		if (hasLeft) {
			upgradeTick = true;
			runUpgrade(leftUpgrade);
		}

		if (hasRight) {
			upgradeTick = false;
			runUpgrade(rightUpgrade);
		}
	}

	public ItemStackHandler getLeftContent() {
		return leftContent;
	}

	public ItemStackHandler getRightContent() {
		return rightContent;
	}

	public InvSlotUpgrade getUpgradeSlot() {
		return upgradeSlot;
	}

	public void dropInventory(Level level) {
		// Drops the left bank, then the right bank, then the upgrades.
		dropHandler(level, leftContent);
		dropHandler(level, rightContent);
		dropHandler(level, upgradeSlot);
	}

	@Override
	public Component m_5446_() {
		return Component.m_237115_("ic2.ItemBuffer.gui.name");
	}

	@Nullable
	@Override
	public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
		return new ItemBufferMu(containerId, playerInventory, this);
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		// Only sub-tags that exist are read, and a missing one leaves that inventory as it was.
		if (tag.m_128425_(INV_SLOTS_TAG, Tag.TAG_COMPOUND)) {
			CompoundTag invSlots = tag.m_128469_(INV_SLOTS_TAG);
			if (invSlots.m_128425_(RIGHT_CONTENT_TAG, Tag.TAG_COMPOUND)) {
				rightContent.deserializeNBT(invSlots.m_128469_(RIGHT_CONTENT_TAG));
			}

			if (invSlots.m_128425_(LEFT_CONTENT_TAG, Tag.TAG_COMPOUND)) {
				leftContent.deserializeNBT(invSlots.m_128469_(LEFT_CONTENT_TAG));
			}

			if (invSlots.m_128425_(UPGRADE_TAG, Tag.TAG_COMPOUND)) {
				upgradeSlot.deserializeNBT(invSlots.m_128469_(UPGRADE_TAG));
			}
		}

		// Resets the alternation so that the left upgrade goes first after loading.
		upgradeTick = true;
	}

	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		CompoundTag invSlots = new CompoundTag();
		// These keys must match the ones read in m_142466_.
		invSlots.m_128365_(RIGHT_CONTENT_TAG, rightContent.serializeNBT());
		invSlots.m_128365_(LEFT_CONTENT_TAG, leftContent.serializeNBT());
		invSlots.m_128365_(UPGRADE_TAG, upgradeSlot.serializeNBT());
		tag.m_128365_(INV_SLOTS_TAG, invSlots);
	}

	@Override
	@NotNull
	public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
		if (capability == ForgeCapabilities.ITEM_HANDLER) {
			// A null side gets the combined view, Y-axis sides (up and down) get the left bank,
			// and horizontal sides get the right bank.
			if (side == null) {
				return combinedCapability.cast();
			}

			return (side.m_122434_() == Direction.Axis.Y ? leftCapability : rightCapability).cast();
		}

		return super.getCapability(capability, side);
	}

	@Override
	public void invalidateCaps() {
		// Invalidated optionals cannot be reused, so reviveCaps builds new ones over the same
		// inventories.
		super.invalidateCaps();
		rightCapability.invalidate();
		leftCapability.invalidate();
		combinedCapability.invalidate();
	}

	@Override
	public void reviveCaps() {
		super.reviveCaps();
		rightCapability = LazyOptional.of(() -> rightContent);
		leftCapability = LazyOptional.of(() -> leftContent);
		combinedCapability = LazyOptional.of(() -> combinedContent);
	}

	@Override
	public Set<UpgradableProperty> getUpgradableProperties() {
		return EnumSet.of(UpgradableProperty.ItemProducing);
	}

	@Override
	public double getEnergy() {
		// Upgrades see a fixed 40 energy, and every use succeeds, so they never stall for power.
		return 40.0D;
	}

	@Override
	public boolean useEnergy(double amount) {
		return true;
	}

	@Override
	public boolean wrenchCanSetFacing(Player player, int side) {
		return false;
	}

	@Override
	public short getFacing() {
		BlockState state = m_58900_();
		// Falls back to NORTH when the state lacks FACING, and returns the direction's numeric
		// index, which setFacing converts back with Direction.m_122376_.
		Direction direction = state.m_61138_(ItemBufferBlock.FACING) ? state.m_61143_(ItemBufferBlock.FACING) : Direction.NORTH;
		return (short) direction.m_122411_();
	}

	@Override
	public void setFacing(short side) {
		Direction direction = Direction.m_122376_(side);
		Level level = m_58904_();
		// Does nothing without a level or when the facing is unchanged; otherwise it writes the
		// new state with UPDATE_ALL so that neighbours and clients see it, and marks the entity
		// changed.
		if (level == null) {
			return;
		}

		BlockState state = m_58900_();
		if (state.m_61138_(ItemBufferBlock.FACING) && state.m_61143_(ItemBufferBlock.FACING) != direction) {
			level.m_7731_(m_58899_(), state.m_61124_(ItemBufferBlock.FACING, direction), Block.UPDATE_ALL);
			m_6596_();
		}
	}

	@Override
	public boolean wrenchCanRemove(Player player) {
		return true;
	}

	@Override
	public float getWrenchDropRate() {
		return 1.0F;
	}

	@Override
	public ItemStack getWrenchDrop(Player player) {
		return new ItemStack(IC2Registries.ITEM_BUFFER_ITEM.get());
	}

	protected boolean isUpgrade(ItemStack stack) {
		// A stack counts only if it is non-empty, is a MachineUpgrade, and passes the upgrade
		// inventory's check for slot 0.
		return !stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade && upgradeSlot.isItemValid(0, stack);
	}

	protected void runUpgrade(ItemStack stack) {
		MachineUpgrade upgrade = (MachineUpgrade) stack.m_41720_();
		// The entity is marked changed only when onTick returns true.
		if (upgrade.onTick(stack, this)) {
			m_6596_();
		}
	}

	protected void dropHandler(Level level, ItemStackHandler handler) {
		for (int slot = 0; slot < handler.getSlots(); slot++) {
			ItemStack stack = handler.getStackInSlot(slot);
			if (!stack.m_41619_()) {
				// Drops a copy at the block's integer coordinates and then clears the slot, so a
				// repeated call drops nothing.
				Containers.m_18992_(level, m_58899_().m_123341_(), m_58899_().m_123342_(), m_58899_().m_123343_(), stack.m_41777_());
				handler.setStackInSlot(slot, ItemStack.f_41583_);
			}
		}
	}

	protected class BufferInventory extends ItemStackHandler {
		protected BufferInventory() {
			super(BANK_SLOT_COUNT);
		}

		@Override
		protected void onContentsChanged(int slot) {
			ItemBufferBE.this.m_6596_();
		}
	}

	/**
	 * Exposes both banks as one 48-slot handler: slots 0-23 map to the right bank and 24-47 to the
	 * left, so slot 30 becomes left slot 6.
	 */
	protected class CombinedContentHandler implements IItemHandler {
		@Override
		public int getSlots() {
			return BANK_SLOT_COUNT * 2;
		}

		@Override
		@NotNull
		public ItemStack getStackInSlot(int slot) {
			return handler(slot).getStackInSlot(localSlot(slot));
		}

		@Override
		@NotNull
		public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
			return handler(slot).insertItem(localSlot(slot), stack, simulate);
		}

		@Override
		@NotNull
		public ItemStack extractItem(int slot, int amount, boolean simulate) {
			return handler(slot).extractItem(localSlot(slot), amount, simulate);
		}

		@Override
		public int getSlotLimit(int slot) {
			return handler(slot).getSlotLimit(localSlot(slot));
		}

		@Override
		public boolean isItemValid(int slot, @NotNull ItemStack stack) {
			return handler(slot).isItemValid(localSlot(slot), stack);
		}

		protected ItemStackHandler handler(int slot) {
			// Validation runs before mapping, so an out-of-range index fails here instead of
			// reaching a bank.
			validate(slot);
			return slot < BANK_SLOT_COUNT ? rightContent : leftContent;
		}

		protected int localSlot(int slot) {
			validate(slot);
			return slot < BANK_SLOT_COUNT ? slot : slot - BANK_SLOT_COUNT;
		}

		protected void validate(int slot) {
			// Slots outside 0 to getSlots() - 1 are refused the way ItemStackHandler refuses them.
			if (slot < 0 || slot >= this.getSlots()) {
				throw new RuntimeException("Slot " + slot + " not in valid range - [0," + this.getSlots() + ")");
			}
		}
	}
}
