/*
 * Builds the iron furnace menu: 36 player slots first, then the input, fuel and output slots of
 * the furnace inventory, plus five synced integers for fuel, maximum fuel and progress. On the
 * server it wraps the live block entity, with data read on demand. On the client it is built from
 * the block position in the opening buffer, with an empty data array that syncing fills. Each
 * synced value is carried in 16 bits, so the 32-bit fuel values are split into low and high halves
 * and rejoined by combine.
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

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.slot.SlotOutput;

public class IronFurnaceMu extends AbstractContainerMenu {

	private static final int PLAYER_SLOT_COUNT = 36;
	private static final int INPUT_MENU_SLOT = 36;
	private static final int FUEL_MENU_SLOT = 37;
	/**
	 * Menu indices are 0-35 for the player, 36 for input, 37 for fuel and 38 for output, and 39
	 * bounds shift-clicking.
	 */
	private static final int MENU_SLOT_COUNT = 39;
	private static final int DATA_COUNT = 5;

	protected IronFurnaceBE furnace;
	protected ContainerData data;

	public IronFurnaceMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
		this(containerId, playerInventory, readFurnace(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
	}

	public IronFurnaceMu(int containerId, Inventory playerInventory, IronFurnaceBE furnace) {
		this(containerId, playerInventory, furnace, createServerData(furnace));
	}

	protected IronFurnaceMu(int containerId, Inventory playerInventory, IronFurnaceBE furnace, ContainerData data) {
		super(IC2Registries.IRON_FURNACE_MENU.get(), containerId);
		this.furnace = furnace;
		this.data = data;

		// Menu slots 0-26 are player inventory indices 9-35 in three rows, and the hotbar
		// (inventory 0-8) becomes menu slots 27-35.
		for (int row = 0; row < 3; ++row) {
			for (int column = 0; column < 9; ++column) {
				m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
			}
		}

		for (int column = 0; column < 9; ++column) {
			m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
		}

		m_38897_(new SlotItemHandler(furnace.getInventory(), 0, 56, 17));
		m_38897_(new SlotItemHandler(furnace.getInventory(), 1, 56, 53));
		m_38897_(new SlotOutput(furnace.getInventory(), 2, 116, 35));
		// Registers the five values so that their changes are sent to the client.
		m_38884_(data);
	}

	public int getFuel() {
		// For example, fuel 70000 arrives as low 4464 and high 1, and combine gives 4464 | 65536 =
		// 70000.
		return combine(data.m_6413_(0), data.m_6413_(1));
	}

	public int getMaxFuel() {
		return combine(data.m_6413_(2), data.m_6413_(3));
	}

	public int getProgress() {
		return data.m_6413_(4) & 0xFFFF;
	}

	public int gaugeProgressScaled(int size) {
		// Progress is scaled against 160: progress 80 on a 24-pixel gauge gives 12.
		return getProgress() * size / 160;
	}

	public int gaugeFuelScaled(int size) {
		int fuel = getFuel();
		int maxFuel = getMaxFuel();
		// With no maximum, the current fuel is used, which gives a full gauge; when both are zero,
		// 160 avoids a division by zero and the gauge is 0.
		if (maxFuel == 0) {
			maxFuel = fuel;
			if (maxFuel == 0) {
				maxFuel = 160;
			}
		}

		return fuel * size / maxFuel;
	}

	@Override
	public boolean m_6875_(Player player) {
		// The menu closes if the furnace is removed, sits in another level, or is more than 8
		// blocks from the player (squared distance 64 to its centre).
		if (furnace.m_58901_() || furnace.m_58904_() != player.m_9236_()) {
			return false;
		}

		BlockPos pos = furnace.m_58899_();
		return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0D;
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
		// A player stack goes to the input if the furnace accepts it there, and otherwise to the
		// fuel slot. Range ends are exclusive, so each range covers one slot.
		if (index < PLAYER_SLOT_COUNT) {
			boolean moved = false;
			if (furnace.getInventory().isItemValid(0, sourceStack)) {
				moved = m_38903_(sourceStack, INPUT_MENU_SLOT, FUEL_MENU_SLOT, false);
			}

			if (!moved && furnace.getInventory().isItemValid(1, sourceStack)) {
				moved = m_38903_(sourceStack, FUEL_MENU_SLOT, FUEL_MENU_SLOT + 1, false);
			}

			if (!moved) {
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

		// An unchanged count means nothing moved, so empty is returned.
		if (sourceStack.m_41613_() == result.m_41613_()) {
			return ItemStack.f_41583_;
		}

		source.m_142406_(player, sourceStack);
		return result;
	}

	protected static IronFurnaceBE readFurnace(Inventory playerInventory, FriendlyByteBuf buffer) {
		BlockPos pos = buffer.m_130135_();
		return (IronFurnaceBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
	}

	protected static int combine(int low, int high) {
		return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
	}

	protected static ContainerData createServerData(IronFurnaceBE furnace) {
		return new ContainerData() {
			@Override
			public int m_6413_(int index) {
				// Values are read live on each call, so syncing always compares against the
				// furnace's current state.
				int fuel = furnace.getFuel();
				int maxFuel = furnace.getMaxFuel();
				return switch (index) {
					case 0 -> fuel & 0xFFFF;
					case 1 -> (fuel >>> 16) & 0xFFFF;
					case 2 -> maxFuel & 0xFFFF;
					case 3 -> (maxFuel >>> 16) & 0xFFFF;
					case 4 -> furnace.getProgress();
					default -> 0;
				};
			}

			// Values come only from the furnace, so writes are ignored.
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
