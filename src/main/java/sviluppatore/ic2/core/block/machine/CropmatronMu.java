/*
 * Builds the Cropmatron's container menu: 36 player slots, then 17 machine slots wired to the
 * block entity's item handler, plus seven synced ints. On the server the ints are computed live
 * from the block entity. On the client they are filled by sync and decoded back into an energy
 * double and a fluid stack. Item moves between the two sides route player stacks to machine slots
 * by item type, and machineMenuIndex maps handler slots to menu positions.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.slot.SlotOutput;

public class CropmatronMu extends AbstractContainerMenu {

	private static final int PLAYER_SLOT_COUNT = 36;
	private static final int MACHINE_SLOT_COUNT = 17;
	private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
	private static final int MENU_SLOT_COUNT = PLAYER_SLOT_COUNT + MACHINE_SLOT_COUNT;
	/**
	 * Data layout: indices 0-3 hold the energy double's bits in 16-bit pieces, 4 the fluid amount,
	 * and 5-6 the low and high halves of the fluid's registry id.
	 */
	private static final int DATA_COUNT = 7;

	protected CropmatronBE cropmatron;
	protected ContainerData data;

	/**
	 * Client path: the block entity is located from the position in the buffer, and the data
	 * starts as a plain array that sync fills in.
	 */
	public CropmatronMu(int id, Inventory inventory, FriendlyByteBuf extraData) {
		this(id, inventory, readCropmatron(inventory, extraData), new SimpleContainerData(DATA_COUNT));
	}

	/**
	 * Server path: the data reads the block entity directly, so each sync picks up current values.
	 */
	public CropmatronMu(int id, Inventory inventory, CropmatronBE cropmatron) {
		this(id, inventory, cropmatron, createServerData(cropmatron));
	}

	protected CropmatronMu(int id, Inventory inventory, CropmatronBE cropmatron, ContainerData data) {
		super(IC2Registries.CROPMATRON_MENU.get(), id);
		this.cropmatron = cropmatron;
		this.data = data;

		// Menu slots 0-26 map to inventory indices 9-35 and menu slots 27-35 to 0-8; for example,
		// row 1, column 2 uses inventory index 2 + 9 + 9 = 20.
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				m_38897_(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 110 + row * 18));
			}
		}
		for (int column = 0; column < 9; column++) {
			m_38897_(new Slot(inventory, column, 8 + column * 18, 168));
		}

		// Handler slots 1-7 become menu slots 36-42 and handler slots 8-14 become 43-49, the
		// ranges machineMenuIndex assumes.
		for (int index = 0; index < 7; index++) {
			m_38897_(new SlotItemHandler(cropmatron.getInventory(), 1 + index, 26 + index * 18, 50));
		}
		for (int index = 0; index < 7; index++) {
			m_38897_(new SlotItemHandler(cropmatron.getInventory(), 8 + index, 26 + index * 18, 27));
		}
		m_38897_(new SlotItemHandler(cropmatron.getInventory(), 15, 26, 71));
		m_38897_(new SlotOutput(cropmatron.getInventory(), 16, 26, 89));
		// Handler slot 0 is added last, so it sits at menu index 52, which is machineMenuIndex's
		// fallback value.
		m_38897_(new SlotItemHandler(cropmatron.getInventory(), 0, 134, 80));

		m_38884_(data);
	}

	public double getEnergy() {
		// The energy value's raw bits are synced as four 16-bit data slots.
		long bits = (data.m_6413_(0) & 0xFFFFL)
				| ((long) (data.m_6413_(1) & 0xFFFF) << 16)
				| ((long) (data.m_6413_(2) & 0xFFFF) << 32)
				| ((long) (data.m_6413_(3) & 0xFFFF) << 48);
		return Double.longBitsToDouble(bits);
	}

	public int getFluidAmount() {
		// The mask reads the amount as unsigned 16 bits, so only 0 to 65535 can come back.
		return data.m_6413_(4) & 0xFFFF;
	}

	public FluidStack getFluid() {
		int amount = getFluidAmount();
		if (amount <= 0) {
			return FluidStack.EMPTY;
		}
		// Rejoins the two halves that createServerData split; for example, low 4464 and high 1
		// give 4464 + 65536 = 70000.
		int rawId = (data.m_6413_(5) & 0xFFFF) | ((data.m_6413_(6) & 0xFFFF) << 16);
		Fluid fluid = BuiltInRegistries.f_257020_.m_7942_(rawId);
		// An id with no registry entry, or the empty fluid, yields an empty stack rather than a
		// zero-content one.
		if (fluid == null || fluid == Fluids.f_76191_) {
			return FluidStack.EMPTY;
		}
		return new FluidStack(fluid, amount);
	}

	public int gaugeChargeScaled(int size) {
		double energy = getEnergy();
		if (!Double.isFinite(energy) || energy <= 0D) {
			return 0;
		}
		// The gauge assumes a full charge of 1000; for example, energy 500 with size 14 gives 14 *
		// 500 / 1000 = 7, and anything above 1000 is capped at size.
		return (int) Math.min(size, size * energy / 1000.0);
	}

	@Override
	public boolean m_6875_(Player player) {
		if (cropmatron.m_58901_() || cropmatron.m_58904_() != player.m_9236_()) {
			return false;
		}
		BlockPos pos = cropmatron.m_58899_();
		return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64D;
	}

	@Override
	public ItemStack m_7648_(Player player, int index) {
		// Indices outside the 53 slots are rejected before the list lookup.
		if (index < 0 || index >= MENU_SLOT_COUNT) {
			return ItemStack.f_41583_;
		}
		Slot source = f_38839_.get(index);
		if (!source.m_6657_() || !source.m_8010_(player)) {
			return ItemStack.f_41583_;
		}
		ItemStack sourceStack = source.m_7993_();
		// The copy keeps the original count, so the comparison below can detect whether anything
		// moved.
		ItemStack result = sourceStack.m_41777_();

		if (index < PLAYER_SLOT_COUNT) {
			if (!movePlayerStackToMachine(sourceStack)) {
				return ItemStack.f_41583_;
			}
		} else if (!m_38903_(sourceStack, 0, PLAYER_SLOT_COUNT, true)) {
			return ItemStack.f_41583_;
		}

		if (sourceStack.m_41619_()) {
			source.m_5852_(ItemStack.f_41583_);
		} else {
			source.m_6654_();
		}
		// An unchanged count means nothing moved, so the empty stack is returned instead of the
		// copy.
		if (sourceStack.m_41613_() == result.m_41613_()) {
			return ItemStack.f_41583_;
		}
		source.m_142406_(player, sourceStack);
		return result;
	}

	protected boolean movePlayerStackToMachine(ItemStack stack) {
		// The checks run in a fixed order: handler slot 0 first, then fertilizer into slots 1-7,
		// weed-ex into 8-14, then slot 15. The output slot 16 is never a target, and any other
		// stack is refused.
		if (cropmatron.getInventory().isItemValid(0, stack)) {
			return m_38903_(stack, machineMenuIndex(0), machineMenuIndex(0) + 1, false);
		}
		if (stack.m_150930_(IC2Registries.FERTILIZER.get())) {
			int start = machineMenuIndex(1);
			return m_38903_(stack, start, start + 7, false);
		}
		if (stack.m_150930_(IC2Registries.WEED_EX.get())) {
			int start = machineMenuIndex(8);
			return m_38903_(stack, start, start + 7, false);
		}
		if (cropmatron.getInventory().isItemValid(15, stack)) {
			int slot = machineMenuIndex(15);
			return m_38903_(stack, slot, slot + 1, false);
		}
		return false;
	}

	// Maps an item handler slot to its index in this menu's slot list.
	protected static int machineMenuIndex(int handlerSlot) {
		if (handlerSlot >= 1 && handlerSlot < 8) {
			return MACHINE_SLOT_START + (handlerSlot - 1);
		}
		if (handlerSlot >= 8 && handlerSlot < 15) {
			return MACHINE_SLOT_START + 7 + (handlerSlot - 8);
		}
		if (handlerSlot == 15) {
			return MACHINE_SLOT_START + 14;
		}
		if (handlerSlot == 16) {
			return MACHINE_SLOT_START + 15;
		}
		// Handler slot 0, and any number not matched above, maps to index 52.
		return MACHINE_SLOT_START + 16;
	}

	protected static CropmatronBE readCropmatron(Inventory inventory, FriendlyByteBuf extraData) {
		BlockPos pos = extraData.m_130135_();
		// The cast assumes the block entity at that position is a CropmatronBE.
		return (CropmatronBE) inventory.f_35978_.m_9236_().m_7702_(pos);
	}

	protected static ContainerData createServerData(CropmatronBE cropmatron) {
		return new ContainerData() {

			@Override
			public int m_6413_(int index) {
				// The energy and fluid are re-read on every call, so all seven values reflect the
				// block entity at that moment.
				long energyBits = Double.doubleToRawLongBits(cropmatron.getEnergy());
				FluidStack fluid = cropmatron.getFluidTank().getFluid();
				// Id 0 for an empty tank is harmless because the client returns empty whenever the
				// amount is 0.
				int fluidId = fluid.isEmpty() ? 0 : BuiltInRegistries.f_257020_.m_7447_(fluid.getFluid());
				return switch (index) {
					case 0 -> (int) (energyBits & 0xFFFF);
					case 1 -> (int) ((energyBits >>> 16) & 0xFFFF);
					case 2 -> (int) ((energyBits >>> 32) & 0xFFFF);
					case 3 -> (int) ((energyBits >>> 48) & 0xFFFF);
					case 4 -> fluid.getAmount();
					case 5 -> fluidId & 0xFFFF;
					case 6 -> (fluidId >>> 16) & 0xFFFF;
					default -> 0;
				};
			}

			// Writes are ignored because every value is derived from the block entity.
			@Override
			public void m_8050_(int index, int value) {
			}

			@Override
			public int m_6499_() {
				return DATA_COUNT;
			}
		};
	}
}
