/*
 * Builds the solar distiller's menu: 36 player slots, four slots from the block entity's
 * inventory, and two upgrade slots. Seven synced ints carry the tank amounts, a sun flag and both
 * fluids' registry ids. The server computes these ints from the block entity. The client turns
 * them back into fluid stacks and the working state, and item moves between player and machine
 * slots go through SlotMove or the standard range move.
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

import sviluppatore.ic2.core.block.invslot.UpgradeSlotItemHandler;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.slot.SlotMove;
import sviluppatore.ic2.core.slot.SlotOutput;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class DistillerMu extends AbstractContainerMenu implements UpgradeMu {

	private static final int PLAYER_SLOT_COUNT = 36;
	/**
	 * The 6 machine slots are inventory slots 0-3 at menu 36-39 and upgrade slots 0-1 at menu
	 * 40-41.
	 */
	private static final int MACHINE_SLOT_COUNT = 6;
	private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
	private static final int MENU_SLOT_COUNT = PLAYER_SLOT_COUNT + MACHINE_SLOT_COUNT;
	/**
	 * Data layout: 0 input amount, 1 output amount, 2 sun flag, 3-4 input fluid id halves, 5-6
	 * output fluid id halves.
	 */
	private static final int DATA_COUNT = 7;

	protected SolarDistillerBE distiller;
	protected ContainerData data;

	/**
	 * Client path: the data is an empty array filled by sync.
	 */
	public DistillerMu(int id, Inventory inventory, FriendlyByteBuf extraData) {
		this(id, inventory, readDistiller(inventory, extraData), new SimpleContainerData(DATA_COUNT));
	}

	/**
	 * Server path: the data reads the block entity live.
	 */
	public DistillerMu(int id, Inventory inventory, SolarDistillerBE distiller) {
		this(id, inventory, distiller, createServerData(distiller));
	}

	protected DistillerMu(int id, Inventory inventory, SolarDistillerBE distiller, ContainerData data) {
		super(IC2Registries.SOLAR_DISTILLER_MENU.get(), id);
		this.distiller = distiller;
		this.data = data;

		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				// Player slots use the same order as the Cropmatron menu, shifted up by 8 pixels.
				m_38897_(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, 102 + row * 18));
			}
		}
		for (int column = 0; column < 9; column++) {
			m_38897_(new Slot(inventory, column, 8 + column * 18, 160));
		}

		m_38897_(new SlotItemHandler(distiller.getInventory(), 0, 17, 27));
		m_38897_(new SlotItemHandler(distiller.getInventory(), 1, 136, 64));
		// Handler slots 2 and 3 use SlotOutput.
		m_38897_(new SlotOutput(distiller.getInventory(), 2, 17, 45));
		m_38897_(new SlotOutput(distiller.getInventory(), 3, 136, 82));
		for (int slot = 0; slot < 2; slot++) {
			// The two upgrade slots are stacked vertically in one column, at y 8 and y 26.
			m_38897_(new UpgradeSlotItemHandler(distiller.getUpgradeSlot(), slot, 152, 8 + slot * 18));
		}

		m_38884_(data);
	}

	public int getInputAmount() {
		return data.m_6413_(0);
	}

	public int getOutputAmount() {
		return data.m_6413_(1);
	}

	public boolean isSunVisible() {
		return data.m_6413_(2) != 0;
	}

	public boolean isWorking() {
		// All three conditions must hold: the input tank is not empty, the output amount is below
		// 1000, and the sun flag is set.
		return getInputAmount() > 0 && getOutputAmount() < 1000 && isSunVisible();
	}

	public FluidStack getInputFluid() {
		// The input fluid comes from the id halves in slots 3-4 plus the input amount.
		return fluidStack(join16(data.m_6413_(3), data.m_6413_(4)), getInputAmount());
	}

	public FluidStack getOutputFluid() {
		return fluidStack(join16(data.m_6413_(5), data.m_6413_(6)), getOutputAmount());
	}

	@Override
	public boolean m_6875_(Player player) {
		if (distiller.m_58901_() || distiller.m_58904_() != player.m_9236_()) {
			return false;
		}
		BlockPos pos = distiller.m_58899_();
		return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64D;
	}

	@Override
	public ItemStack m_7648_(Player player, int index) {
		if (index < 0 || index >= MENU_SLOT_COUNT) {
			return ItemStack.f_41583_;
		}
		Slot source = f_38839_.get(index);
		if (!source.m_6657_() || !source.m_8010_(player)) {
			return ItemStack.f_41583_;
		}
		ItemStack sourceStack = source.m_7993_();
		ItemStack result = sourceStack.m_41777_();

		if (index < PLAYER_SLOT_COUNT) {
			// Player stacks are handed to SlotMove over the machine range 36-41.
			if (!SlotMove.transfer(f_38839_, sourceStack, PLAYER_SLOT_COUNT, MENU_SLOT_COUNT, false)) {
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
		// An unchanged count means nothing moved, so the empty stack is returned.
		if (sourceStack.m_41613_() == result.m_41613_()) {
			return ItemStack.f_41583_;
		}
		source.m_142406_(player, sourceStack);
		return result;
	}

	protected static SolarDistillerBE readDistiller(Inventory inventory, FriendlyByteBuf extraData) {
		BlockPos pos = extraData.m_130135_();
		// The cast assumes the position written by DistillerBlock's open call still holds a
		// SolarDistillerBE.
		return (SolarDistillerBE) inventory.f_35978_.m_9236_().m_7702_(pos);
	}

	// Rebuilds a 32-bit value synced as two 16-bit data slots.
	protected static int join16(int low, int high) {
		// For example, join16(4464, 1) = 4464 + 65536 = 70000.
		return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
	}

	protected static FluidStack fluidStack(int rawId, int amount) {
		// The amount is checked first, so a zero amount gives an empty stack whatever the synced
		// id is.
		if (amount <= 0) {
			return FluidStack.EMPTY;
		}
		Fluid fluid = BuiltInRegistries.f_257020_.m_7942_(rawId);
		// An unknown id or the empty fluid also gives an empty stack.
		if (fluid == null || fluid == Fluids.f_76191_) {
			return FluidStack.EMPTY;
		}
		return new FluidStack(fluid, amount);
	}

	protected static ContainerData createServerData(SolarDistillerBE distiller) {
		return new ContainerData() {

			@Override
			public int m_6413_(int index) {
				return switch (index) {
					// Amounts are sent as is, not split into halves like the fluid ids.
					case 0 -> distiller.getInputTank().getFluidAmount();
					case 1 -> distiller.getOutputTank().getFluidAmount();
					case 2 -> distiller.isSunVisible() ? 1 : 0;
					case 3 -> BuiltInRegistries.f_257020_.m_7447_(distiller.getInputTank().getFluid().getFluid()) & 0xFFFF;
					// Shift binds tighter than &, so this is (id >>> 16) & 0xFFFF, the id's high
					// half.
					case 4 -> BuiltInRegistries.f_257020_.m_7447_(distiller.getInputTank().getFluid().getFluid()) >>> 16 & 0xFFFF;
					case 5 -> BuiltInRegistries.f_257020_.m_7447_(distiller.getOutputTank().getFluid().getFluid()) & 0xFFFF;
					case 6 -> BuiltInRegistries.f_257020_.m_7447_(distiller.getOutputTank().getFluid().getFluid()) >>> 16 & 0xFFFF;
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

	@Override
	public SolarDistillerBE getUpgradeHost() {
		return distiller;
	}
}
