/*
 * Container menu for the metal former that lays out 36 player slots, then 3 machine slots and 4
 * upgrade slots, and shares machine state through 11 ContainerData ints. The block-entity
 * constructor builds a live view that splits the energy double into four 16-bit parts and each int
 * value into two. The buffer constructor starts from a blank SimpleContainerData, and the getters
 * join the parts back together. Shift-click moves stacks between the player range and the machine
 * range, and button 0 is passed to the block entity.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.block.invslot.UpgradeSlotItemHandler;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.recipe.MetalFormerRecipe;
import sviluppatore.ic2.core.slot.SlotMove;
import sviluppatore.ic2.core.slot.SlotOutput;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class MetalFormerMu extends AbstractContainerMenu implements UpgradeMu {
	/**
	 * Menu slots 0–35 are the player's, and machine slots run from 36 to MENU_SLOT_COUNT 43. The
	 * 11 data ints are 4 for energy, 2 each for capacity, progress and length, and 1 for mode.
	 */
	private static final int PLAYER_SLOT_COUNT = 36, MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
	private static final int MENU_SLOT_COUNT = MACHINE_SLOT_START + 7, DATA_COUNT = 11;
	
	protected MetalFormerBE metalFormer;
	protected ContainerData data;
	
	public MetalFormerMu(int containerId,  Inventory playerInventory,  FriendlyByteBuf buffer) {
		this(containerId, playerInventory, readMetalFormer(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
	}
	public MetalFormerMu(int containerId,  Inventory playerInventory,  MetalFormerBE metalFormer) {
		this(containerId, playerInventory, metalFormer, createServerData(metalFormer));
	}
	protected MetalFormerMu(int containerId,  Inventory playerInventory,  MetalFormerBE metalFormer,  ContainerData data) {
		super(IC2Registries.METAL_FORMER_MENU.get(), containerId);
		
		this.metalFormer = metalFormer;
		this.data = data;
		
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				// Menu slots 0–26 map to inventory indices 9–35; for example, row 2, column 8
				// gives index 35 at x 152, y 120.
				this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
			}
		}
		
		for (int column = 0; column < 9; column++) {
			// The hotbar, inventory 0–8, becomes menu slots 27–35.
			this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
		}
		
		// Menu slot 36 is handler index 1 and slot 37 is index 0; slot 38, index 2, is a
		// SlotOutput.
		this.m_38897_(new SlotItemHandler(metalFormer.getInventory(), 1, 17, 53));
		this.m_38897_(new SlotItemHandler(metalFormer.getInventory(), 0, 17, 17));
		this.m_38897_(new SlotOutput(metalFormer.getInventory(), 2, 116, 35));
		
		for (int upgrade = 0; upgrade < 4; upgrade++) {
			// The upgrade slots become menu 39–42 at y 8, 26, 44 and 62.
			this.m_38897_(new UpgradeSlotItemHandler(metalFormer.getUpgradeSlot(), upgrade, 152, 8 + upgrade * 18));
		}
		
		this.m_38884_(data);
	}
	
	public double getEnergy() {
		// Part 0 holds the lowest bits: energy 1.0 has raw bits 0x3FF0000000000000, which arrive
		// as 0, 0, 0 and 0x3FF0.
		return Double.longBitsToDouble(combineLong(data.m_6413_(0), data.m_6413_(1), data.m_6413_(2), data.m_6413_(3)));
	}
	public int getEnergyCapacity() {
		return combine(data.m_6413_(4), data.m_6413_(5));
	}
	public int getProgress() {
		return combine(data.m_6413_(6), data.m_6413_(7));
	}
	public int getOperationLength() {
		return combine(data.m_6413_(8), data.m_6413_(9));
	}
	public MetalFormerRecipe.Mode getMode() {
		// An id that matches no mode yields EXTRUDING instead of null.
		int id = data.m_6413_(10);
		for (MetalFormerRecipe.Mode mode : MetalFormerRecipe.Mode.values()) {
			if (mode.getId() == id) return mode;
		}
		return MetalFormerRecipe.Mode.EXTRUDING;
	}
	
	public int gaugeChargeScaled(int size) {
		int capacity = getEnergyCapacity();
		double energy = getEnergy();
		if (capacity <= 0 || !Double.isFinite(energy) || energy <= 0) return 0;
		// With size 24 and capacity 1000, energy 500.0 gives 12, while 1500.0 is clamped to 24.
		return (int)Math.min(size, size * energy / capacity);
	}
	public int gaugeProgressScaled(int size) {
		int length = getOperationLength();
		// The long product avoids int overflow, and negative progress counts as 0; size 24,
		// progress 150 and length 200 give 18.
		return length <= 0 ? 0 : (int)Math.min(size, (long)size * Math.max(0, getProgress()) / length);
	}
	@Override public boolean m_6366_( Player player, int id) {
		// Only id 0 is accepted, and it is passed to the block entity only where the player's
		// level has f_46443_ false, yet true is returned on both sides.
		if (id != 0) return false;
		if (!player.m_9236_().f_46443_) metalFormer.applyNetworkEvent(id);
		return true;
	}
	@Override public boolean m_6875_( Player player) {
		if (metalFormer.m_58901_() || metalFormer.m_58904_() != player.m_9236_()) return false;
		BlockPos pos = metalFormer.m_58899_();
		// Distance is measured from the block's centre (each coordinate plus 0.5) against a limit
		// of 64.
		return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64;
	}
	@Override public ItemStack m_7648_( Player player, int index) {
		if (index < 0 || index >= MENU_SLOT_COUNT) return ItemStack.f_41583_;
		Slot source = this.f_38839_.get(index);
		if (!source.m_6657_() || !source.m_8010_(player)) return ItemStack.f_41583_;
		ItemStack sourceStack = source.m_7993_();
		// The copy keeps the count from before the move, both for the comparison below and as the
		// return value.
		ItemStack result = sourceStack.m_41777_();
		
		if (index < PLAYER_SLOT_COUNT) {
			// Player slots go into the machine range 36–42, and machine slots go back into 0–35
			// with the reversed flag.
			if (!SlotMove.transfer(this.f_38839_, sourceStack, MACHINE_SLOT_START, MENU_SLOT_COUNT, false)) return ItemStack.f_41583_;
		} else {
			if (!this.m_38903_(sourceStack, 0, PLAYER_SLOT_COUNT, true)) return ItemStack.f_41583_;
		}
		
		if (sourceStack.m_41619_()) source.m_5852_(ItemStack.f_41583_);
		else source.m_6654_();
		// Returning EMPTY when nothing moved tells the caller to stop repeating the shift-click.
		if (sourceStack.m_41613_() == result.m_41613_()) return ItemStack.f_41583_;
		source.m_142406_(player, sourceStack);
		return result;
	}
	
	protected static MetalFormerBE readMetalFormer( Inventory playerInventory,  FriendlyByteBuf buffer) {
		BlockPos pos = buffer.m_130135_();
		// The cast throws if another kind of block entity sits at pos.
		return (MetalFormerBE)playerInventory.f_35978_.m_9236_().m_7702_(pos);
	}
	protected static int combine(int low, int high) {
		// Masking each part first stops a part that comes back negative from setting the upper
		// half; for example, 0x86A0 and 0x0001 give 100000.
		return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
	}
	protected static long combineLong(int part0, int part1, int part2, int part3) {
		return (part0 & 0xFFFFL)
				| ((part1 & 0xFFFFL) << 16)
				| ((part2 & 0xFFFFL) << 32)
				| ((part3 & 0xFFFFL) << 48);
	}
	// Splits energy bits, capacity, progress and operation length into 16-bit parts.
	protected static ContainerData createServerData( MetalFormerBE metalFormer) {
		return new ContainerData() {
			// Every read recomputes the value from the block entity, so the data is always
			// current.
			@Override public int m_6413_(int index) {
				long energyBits = Double.doubleToRawLongBits(metalFormer.getEnergy());
				return switch (index) {
					case 0 -> (int)energyBits & 0xFFFF;
					case 1 -> (int)(energyBits >>> 16) & 0xFFFF;
					case 2 -> (int)(energyBits >>> 32) & 0xFFFF;
					case 3 -> (int)(energyBits >>> 48) & 0xFFFF;
					case 4 -> metalFormer.getConfiguredEnergyCapacity() & 0xFFFF;
					case 5 -> (metalFormer.getConfiguredEnergyCapacity() >>> 16) & 0xFFFF;
					case 6 -> metalFormer.getProgress() & 0xFFFF;
					case 7 -> (metalFormer.getProgress() >>> 16) & 0xFFFF;
					case 8 -> metalFormer.getOperationLength() & 0xFFFF;
					case 9 -> (metalFormer.getOperationLength() >>> 16) & 0xFFFF;
					// The mode id is sent whole, so it must fit in the 16 bits used by the other
					// parts.
					case 10 -> metalFormer.getMode().getId();
					default -> 0;
				};
			}
			// Writes are ignored because these values come only from the block entity.
			@Override public void m_8050_(int index, int value) {}
			@Override public int m_6499_() { return DATA_COUNT; }
		};
	}
	@Override public MetalFormerBE getUpgradeHost() { return metalFormer; }
}
