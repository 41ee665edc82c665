/*
 * Provides the menu for the block cutter, built on the server from the live block entity and on
 * the client from a block position read from the open-screen buffer. Both constructors lay out the
 * same 44 slots: 36 player slots first, then the cutter's four inventory slots and four upgrade
 * slots. Machine state travels as eleven 16-bit data values. The server side reads the cutter on
 * every request, and the client getters reassemble the values into energy, capacity, progress,
 * operation length and the blade flag, which the gauge methods scale for drawing.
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
import sviluppatore.ic2.core.slot.SlotMove;
import sviluppatore.ic2.core.slot.SlotOutput;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class BlockCutterMu extends AbstractContainerMenu implements UpgradeMu {

    /**
     * Indices 0–35 are player slots and 36–43 are machine slots, and quick move depends on this
     * order.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_COUNT = 8;
    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
    private static final int MENU_SLOT_COUNT = PLAYER_SLOT_COUNT + MACHINE_SLOT_COUNT;
    /**
     * Four values carry the energy double, two each carry capacity, progress and length, and one
     * carries the blade flag.
     */
    private static final int DATA_COUNT = 11;

	protected BlockCutterBE cutter;
    protected ContainerData data;

 	public BlockCutterMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
		// On the client, values start at zero in a SimpleContainerData and are filled by sync from
		// the server's data.
		this(containerId, playerInventory, readCutter(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
	}

	public BlockCutterMu(int containerId, Inventory playerInventory, BlockCutterBE cutter) {
		this(containerId, playerInventory, cutter, createServerData(cutter));
	}

	protected BlockCutterMu(int containerId, Inventory playerInventory, BlockCutterBE cutter, ContainerData data) {
		super(IC2Registries.BLOCK_CUTTER_MENU.get(), containerId);

        this.cutter = cutter;
		this.data = data;
		
		// Main inventory rows go to menu indices 0–26 (player slots 9–35), and the hotbar goes to
		// 27–35 (player slots 0–8).
		for (int row = 0; row < 3; ++row)
            for (int column = 0; column < 9; ++column)
                m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));

        for (int column = 0; column < 9; ++column)
            m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
				
		// Menu indices 36–39 map to cutter inventory slots 3, 0, 2 and 1 in that order, and slot 2
		// is an output slot.
		m_38897_(new SlotItemHandler(cutter.getInventory(), 3, 26, 53));
		m_38897_(new SlotItemHandler(cutter.getInventory(), 0, 26, 17));
		m_38897_(new SlotOutput(cutter.getInventory(), 2, 116, 34));
		m_38897_(new SlotItemHandler(cutter.getInventory(), 1, 71, 35));

		// Menu indices 40–43 are upgrade slots 0–3, stacked in one column.
		for (int i = 0; i < 4; ++i)
            m_38897_(new UpgradeSlotItemHandler(cutter.getUpgradeSlot(), i, 152, 8 + i * 18));							// upgrade slots

        m_38884_(data);

    }

	public double getEnergy() {
        // Parts 0–3 are the raw bits of the energy double from low to high, so the value arrives
        // exactly, fractions included.
        long bits = combineLong(data.m_6413_(0), data.m_6413_(1), data.m_6413_(2), data.m_6413_(3));
        return Double.longBitsToDouble(bits);
    }

    public int getEnergyCapacity() {
        // For example, parts 0x1234 and 0x0001 combine to 0x11234, which is 70196.
        return combine(data.m_6413_(4), data.m_6413_(5));
    }

    public int getProgress() {
        return combine(data.m_6413_(6), data.m_6413_(7));
    }

    public int getOperationLength() {
        return combine(data.m_6413_(8), data.m_6413_(9));
    }

    public boolean isBladeTooWeak() {
        return data.m_6413_(10) != 0;
    }

	/**
	 * Returns 0 when capacity is not positive or energy is non-finite or not positive. Otherwise
	 * it returns size*energy/capacity capped at size and truncated: size 14, energy 500 and
	 * capacity 1000 give 7, and energy 2000 gives 14.
	 */
	public int gaugeChargeScaled(int size) {
        int capacity = getEnergyCapacity();
        double energy = getEnergy();
        if (capacity <= 0 || !Double.isFinite(energy) || energy <= 0.0D)
            return 0;

        return (int) Math.min((double) size, (double) size * energy / (double) capacity);
    }

	public int gaugeProgressScaled(int size) {
        int length = getOperationLength();
        if (length <= 0)
            return 0;

        // Long arithmetic keeps size*progress from overflowing int, and negative progress counts
        // as 0: size 24, progress 50 and length 100 give 12.
        return (int) Math.min((long) size, (long) size * Math.max(0, getProgress()) / length);
    }

	@Override
    public boolean m_6875_(Player player) {
        // The menu stops being valid once the cutter is removed or the player is in another level.
        if (cutter.m_58901_() || cutter.m_58904_() != player.m_9236_())
            return false;

        BlockPos pos = cutter.m_58899_();
        // Distance is measured to the block centre (coordinates plus 0.5) and compared with 64.0.
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Out-of-range indices return empty instead of throwing.
        if (index < 0 || index >= MENU_SLOT_COUNT)
            return ItemStack.f_41583_;

        Slot source = f_38839_.get(index);
        if (!source.m_6657_() || !source.m_8010_(player))
            return ItemStack.f_41583_;

        ItemStack sourceStack = source.m_7993_();
        ItemStack result = sourceStack.m_41777_();

        // Items from the player go to the machine range. Items from the machine go back to player
        // indices 0–35, filled from the end, which is the hotbar.
        if (index < PLAYER_SLOT_COUNT) {
            // SlotMove.transfer picks the machine slot among indices 36–43, and a false result
            // ends the move with nothing changed.
            if (!SlotMove.transfer(f_38839_, sourceStack, MACHINE_SLOT_START, MENU_SLOT_COUNT, false))
                return ItemStack.f_41583_;
        } else if (!m_38903_(sourceStack, 0, PLAYER_SLOT_COUNT, true))
            return ItemStack.f_41583_;

        // An emptied source slot is cleared, and otherwise the slot is told it changed so the
        // partial move is kept.
        if (sourceStack.m_41619_())
            source.m_5852_(ItemStack.f_41583_);
        else
            source.m_6654_();

        // An unchanged count means nothing moved, and returning empty ends the repeated quick-move
        // loop.
        if (sourceStack.m_41613_() == result.m_41613_())
            return ItemStack.f_41583_;

        source.m_142406_(player, sourceStack);
        // The returned copy holds the stack as it was before the move.
        return result;
    }

	protected static BlockCutterBE readCutter(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // Looks up the block entity at the buffer's position in the player's level, and the cast
        // assumes a cutter is there.
        return (BlockCutterBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static int combine(int low, int high) {
        // Only the low 16 bits of each part count, matching how each data value was split on the
        // server.
        return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
    }

    protected static long combineLong(int part0, int part1, int part2, int part3) {
        return (part0 & 0xFFFFL)
                | ((part1 & 0xFFFFL) << 16)
                | ((part2 & 0xFFFFL) << 32)
                | ((part3 & 0xFFFFL) << 48);
    }

    protected static ContainerData createServerData(BlockCutterBE cutter) {
        return new ContainerData() {

            @Override
            public int m_6413_(int index) {
                // The bits are read fresh on each call, so every part comes from the cutter's
                // current energy.
                long energyBits = Double.doubleToRawLongBits(cutter.getEnergy());

                return switch (index) {
                    case 0 -> (int) energyBits & 0xFFFF;
                    case 1 -> (int) (energyBits >>> 16) & 0xFFFF;
                    case 2 -> (int) (energyBits >>> 32) & 0xFFFF;
                    case 3 -> (int) (energyBits >>> 48) & 0xFFFF;
                    case 4 -> cutter.getConfiguredEnergyCapacity() & 0xFFFF;
                    // The >>> operator binds tighter than &, so this yields the upper 16 bits of
                    // the capacity.
                    case 5 -> cutter.getConfiguredEnergyCapacity() >>> 16 & 0xFFFF;
                    case 6 -> cutter.getProgress() & 0xFFFF;
                    case 7 -> cutter.getProgress() >>> 16 & 0xFFFF;
                    case 8 -> cutter.getOperationLength() & 0xFFFF;
                    case 9 -> cutter.getOperationLength() >>> 16 & 0xFFFF;
                    // The flag is encoded as 1 or 0, and isBladeTooWeak treats any nonzero value
                    // as true.
                    case 10 -> cutter.isBladeTooWeak() ? 1 : 0;
                    default -> 0;
                };
            }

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
    public BlockCutterBE getUpgradeHost() {
        // Gives upgrade code the cutter that owns the upgrade slots.
        return cutter;
    }
}
