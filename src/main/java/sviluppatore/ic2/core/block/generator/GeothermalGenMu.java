/*
 * Builds the geothermal generator's GUI container from 36 player inventory slots, then the
 * generator's charge, fluid-input and fluid-output slots, plus five synced integers. On the
 * server, createServerData wraps the live block entity: it splits the energy double into four
 * 16-bit parts and adds the tank amount. On the client, the block entity is found from the
 * position in the open-screen buffer, and the synced values land in a SimpleContainerData.
 * getEnergy and the gauge methods rebuild and scale these values for drawing, and the shift-click
 * handler routes stacks between player and generator slots.
 */
package sviluppatore.ic2.core.block.generator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.slot.SlotOutput;

public class GeothermalGenMu extends AbstractContainerMenu {
    /**
     * Menu slots 0..35 are the player's 27 main slots followed by the 9 hotbar slots, in the order
     * the constructor adds them, so the generator slots begin at 36.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int CHARGE_MENU_SLOT = PLAYER_SLOT_COUNT;
    private static final int FLUID_MENU_SLOT = CHARGE_MENU_SLOT + 1;
    /**
     * 36 player slots plus 3 generator slots (36 charge, 37 fluid input, 38 fluid output); the
     * shift-click handler rejects any index at or above this.
     */
    private static final int MENU_SLOT_COUNT = 39;
    /**
     * Four 16-bit energy parts plus the tank amount; this must match both the client holder size
     * and the count createServerData reports.
     */
    private static final int DATA_COUNT = 5;

    protected GeothermalGenBE generator;
    protected ContainerData data;

    /**
     * Client-side constructor. Reads the generator position from the buffer.
     */
    public GeothermalGenMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // The holder starts zeroed, so getEnergy reads 0.0 and the tank reads 0 until the server's
        // first sync arrives.
        this(containerId, playerInventory, readGenerator(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    /**
     * Server-side constructor.
     */
    public GeothermalGenMu(int containerId, Inventory playerInventory, GeothermalGenBE generator) {
        this(containerId, playerInventory, generator, createServerData(generator));
    }

    protected GeothermalGenMu(int containerId, Inventory playerInventory, GeothermalGenBE generator,
                              ContainerData data) {
        super(IC2Registries.GEOTHERMAL_GENERATOR_MENU.get(), containerId);
        this.generator = generator;
        this.data = data;
        // Player inventory
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Inventory index col + row * 9 + 9 skips the hotbar, so row 0 maps to inventory
                // slots 9..17; screen positions step 18 pixels per slot.
                this.m_38897_(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }

        // Player hotbar
        for (int col = 0; col < 9; ++col) {
            // Hotbar inventory slots 0..8 become menu slots 27..35.
            this.m_38897_(new Slot(playerInventory, col, 8 + col * 18, 142));
        }

        // Charge Slot
        this.m_38897_(new SlotItemHandler(generator.getInventory(), 0, 117, 49));

        // Input Fluid Slot
        this.m_38897_(new SlotItemHandler(generator.getInventory(), 1, 27, 21));

        // Output Fluid Slot
        this.m_38897_(new SlotOutput(generator.getInventory(), 2, 27, 54));

        // Registers the five values for syncing: the server reads them through createServerData,
        // and the client's incoming values are written into the SimpleContainerData.
        this.m_38884_(data);
    }

    /**
     * Rebuilds the raw double bits from indices 0..3, low part first; e.g. parts 0, 0, 0 and
     * 0x3FF0 give bits 0x3FF0000000000000, which is 1.0.
     */
    public double getEnergy() {
        return Double.longBitsToDouble(combineLong(data.m_6413_(0), data.m_6413_(1), data.m_6413_(2), data.m_6413_(3)));
    }

    /**
     * Tank contents in mB, as synced from the server (low 16 bits).
     */
    public int getTankAmount() {
        // The mask keeps the result within 0..65535.
        return data.m_6413_(4) & 0xFFFF;
    }

    public int gaugeStorageScaled(int size) {
        // Linear scale against 24000: 12000 stored at size 24 gives 12. More than 24000 gives more
        // than size, and the int cast truncates.
        return (int) (getEnergy() * size / 24000.0);
    }

    public int gaugeLiquidScaled(int size) {
        int amount = getTankAmount();
        // Integer arithmetic truncates: 4000 mB at size 14 gives 4000 * 14 / 8000 = 7, while 100
        // mB at size 14 gives 0.
        return amount <= 0 ? 0 : amount * size / 8000;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu closes once the block entity is removed or sits in a different level from the
        // player.
        if (this.generator.m_58901_() || this.generator.m_58904_() != player.m_9236_()) {
            return false;
        } else {
            BlockPos blockPos = this.generator.m_58899_();
            // Squared distance to the block centre, so the limit of 64.0 allows up to 8 blocks
            // away.
            return player.m_20275_((double) blockPos.m_123341_() + 0.5D,
                    (double) blockPos.m_123342_() + 0.5D, (double) blockPos.m_123343_() + 0.5D) <= 64.0D;
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Keeps the slot list lookup inside the 39 menu slots.
        if (index < 0 || index >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot slot = this.f_38839_.get(index);

        // Nothing moves from an empty slot or from one the player may not take from.
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }
        ItemStack slotStack = slot.m_7993_();
        // The copy is taken before moving, so the caller gets the original stack and a count
        // change can be detected later.
        ItemStack transferredStack = slotStack.m_41777_();

        // From the player inventory, try the charge slot first and then the fluid input slot; each
        // range holds one slot because the end index is exclusive, and the output slot is never a
        // target.
        if (index < PLAYER_SLOT_COUNT) {
            boolean transfer = false;
            // Slot 0: charge slot
            if (this.generator.getInventory().isItemValid(0, slotStack)) {
                transfer = this.m_38903_(slotStack, CHARGE_MENU_SLOT, FLUID_MENU_SLOT, false);
            }
            // Slot 1: input fluid slot
            if (!transfer && this.generator.getInventory().isItemValid(1, slotStack)) {
                transfer = this.m_38903_(slotStack, FLUID_MENU_SLOT, FLUID_MENU_SLOT + 1, false);
            }

            // The stack fits neither generator slot, so nothing moves.
            if (!transfer) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(slotStack, 0, PLAYER_SLOT_COUNT, true)) {
            return ItemStack.f_41583_;
        }

        // The move shrinks slotStack in place; an emptied slot is reset to the empty stack,
        // otherwise the slot is only marked changed.
        if (slotStack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // When no items moved, returning EMPTY stops the shift-click from repeating on this slot.
        if (slotStack.m_41613_() == transferredStack.m_41613_()) {
            return ItemStack.f_41583_;
        }

        // Runs the slot's take handling for the items that left it.
        slot.m_142406_(player, slotStack);

        return transferredStack;
    }

    // ===== client-side sync data helpers ===== //

    protected static GeothermalGenBE readGenerator(Inventory playerInventory, FriendlyByteBuf buffer) {
        // This position is written by the server when the screen opens; the block entity at that
        // spot in the player's client level is cast to the generator type.
        BlockPos pos = buffer.m_130135_();
        return (GeothermalGenBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    /**
     * @return long built from four 16-bit parts, least significant part first.
     */
    protected static long combineLong(int little, int medLittle, int medBig, int big) {
        // Masking with 0xFFFFL drops sign-extended high bits before shifting; e.g. parts 0x0001,
        // 0x0002, 0x0003 and 0x0004 combine to 0x0004000300020001.
        return (little & 0xFFFFL) | ((medLittle & 0xFFFFL) << 16) | ((medBig & 0xFFFFL) << 32)
                | ((big & 0xFFFFL) << 48);
    }

    protected static ContainerData createServerData(GeothermalGenBE generator) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                long energy = Double.doubleToRawLongBits(generator.getEnergy());
                return switch (index) {
                    // split energy double into four individual short values
                    case 0 -> (int) energy & 0xFFFF;
                    // The unsigned shift brings each 16-bit part down; e.g. energy 1.0 (bits
                    // 0x3FF0000000000000) sends 0, 0, 0 and 0x3FF0 for indices 0 to 3.
                    case 1 -> (int) (energy >>> 16) & 0xFFFF;
                    case 2 -> (int) (energy >>> 32) & 0xFFFF;
                    case 3 -> (int) (energy >>> 48) & 0xFFFF;
                    // tank amount in mB; the client reads the low 16 bits
                    case 4 -> generator.getTankAmount();
                    // Any index outside 0..4 reports 0.
                    default -> 0;
                };
            }

            // Values come only from the generator; writes from the client side are ignored.
            @Override
            public void m_8050_(int index, int value) {
                // no data from client
            }

            // Reports DATA_COUNT so the container registers five synced values.
            @Override
            public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }
}
