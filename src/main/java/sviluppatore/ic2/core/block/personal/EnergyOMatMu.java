/*
 * Builds the container menu for the energy-o-mat block entity in one of two layouts. The editable
 * layout has demand, upgrade, input and charge slots; the other shows the demand item in a slot
 * that cannot be filled or emptied. The server constructor wraps the block entity in a
 * ContainerData that splits its values into 16-bit parts. The client constructor reads the
 * position and editable flag from the buffer and receives those parts into a SimpleContainerData
 * of the same size. The getters rebuild the values, m_7648_ moves stacks between the 36 player
 * slots and the machine slots, and button ids go to the block entity.
 */
package sviluppatore.ic2.core.block.personal;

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
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.block.invslot.UpgradeSlotItemHandler;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class EnergyOMatMu extends AbstractContainerMenu implements UpgradeMu {
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int CLOSED_DATA_COUNT = 5;
    private static final int OPEN_DATA_COUNT = 9;
    protected EnergyOMatBE energyOMat;
    protected boolean editable;
    protected ContainerData data;
    /**
     * Slot indices are recorded while the slots are added, and the m_7648_ ranges are built from
     * them, so the order of slots in the constructor must not change.
     */
    protected int demandMenuSlot;
    protected int inputMenuSlot;
    protected int chargeMenuSlot;
    /**
     * Total slot count, taken after the last machine slot is added, and used as the upper bound
     * for m_7648_.
     */
    protected int menuSlotCount;

    public EnergyOMatMu(int windowId, Inventory playerInventory, FriendlyByteBuf buf) {
        this(windowId, playerInventory, readClientContext(playerInventory, buf));
    }

    public EnergyOMatMu(int windowId, Inventory playerInventory, EnergyOMatBE energyOMat, boolean editable) {
        this(windowId, playerInventory, energyOMat, editable, createServerData(energyOMat, editable));
    }

    protected EnergyOMatMu(int windowId, Inventory playerInventory, ClientContext ctx) {
        // On the client the data starts as a plain store of 9 or 5 entries that sync fills in;
        // this size must equal createServerData's m_6499_ or the indices would not line up.
        this(windowId, playerInventory, ctx.energyOMat, ctx.editable, new SimpleContainerData(ctx.editable ? 9 : 5));
    }

    protected EnergyOMatMu(int windowId, Inventory playerInventory, EnergyOMatBE energyOMat, boolean editable, ContainerData data) {
        super((MenuType) IC2Registries.ENERGY_O_MAT_MENU.get(), windowId);
        this.energyOMat = energyOMat;
        this.editable = editable;
        this.data = data;
        int expectedDataCount = editable ? 9 : 5;
        
        // Player slots come first as menu indices 0 to 35: three storage rows from inventory index
        // 9, then the hotbar from inventory index 0. m_7648_ relies on this through its hard-coded
        // 36.
        for (int y = 0; y < 3; ++y) {
            for (int x = 0; x < 9; ++x) {
                this.m_38897_(new Slot(playerInventory, x + y * 9 + 9, 8 + x * 18, 84 + y * 18));
            }
        }
        for (int x = 0; x < 9; ++x) {
            this.m_38897_(new Slot(playerInventory, x, 8 + x * 18, 142));
        }
        // The list size at this point is the demand slot's menu index, 36.
        this.demandMenuSlot = this.f_38839_.size();
        if (editable) {
            // The demand slot and the upgrade slot both lie between demandMenuSlot and
            // inputMenuSlot, so the second quick-move pass can fill either of them.
            this.m_38897_(new SlotItemHandler(energyOMat.getInventory(), 0, 24, 17));
            this.m_38897_(new UpgradeSlotItemHandler(energyOMat.getUpgradeSlot(), 0, 24, 53));
            this.inputMenuSlot = this.f_38839_.size();
            this.m_38897_(new SlotItemHandler(energyOMat.getInventory(), 1, 60, 17));
            this.chargeMenuSlot = this.f_38839_.size();
            this.m_38897_(new ChargeSlot(energyOMat.getInventory(), 2, 60, 53));
        } else {
            // The read-only layout has no upgrade slot, and its demand slot refuses both placing
            // and taking.
            this.m_38897_(new ReadOnlySlot(energyOMat.getInventory(), 0, 50, 17));
            this.inputMenuSlot = this.f_38839_.size();
            this.m_38897_(new SlotItemHandler(energyOMat.getInventory(), 1, 143, 17));
            this.chargeMenuSlot = this.f_38839_.size();
            this.m_38897_(new ChargeSlot(energyOMat.getInventory(), 2, 143, 53));
        }

        this.menuSlotCount = this.f_38839_.size();
        this.m_38884_(data);
    }

    public boolean isEditable() {
        return this.editable;
    }

    public int getEuOffer() {
        // The two 16-bit halves are joined, for example parts 4464 and 1 give 4464 + 65536 =
        // 70000.
        return combine(this.data.m_6413_(0), this.data.m_6413_(1));
    }

    public int getPaidFor() {
        return combine(this.data.m_6413_(2), this.data.m_6413_(3));
    }

    public double getEnergyBuffer() {
        // In the read-only layout index 4 holds the tier and 5 to 7 do not exist, so 0.0 is
        // returned instead of misreading them.
        if (!this.editable) {
            return 0.0;
        }
        // The four parts rebuild the exact raw bits that the server took with
        // Double.doubleToRawLongBits.
        return Double.longBitsToDouble(combineLong(this.data.m_6413_(4), this.data.m_6413_(5), this.data.m_6413_(6), this.data.m_6413_(7)));
    }

    public int getTier() {
        // The tier is the last data entry in either layout: index 8 when editable, 4 otherwise.
        return this.data.m_6413_(this.editable ? 8 : 4) & 65535;
    }

    public boolean m_6366_(Player player, int id) {
        // Only ids 0 to 7 in the editable layout are accepted; any other call returns false.
        if (!this.editable || id < 0 || id > 7) {
            return false;
        }
        // The block entity is changed only where f_46443_ is false; the other side still returns
        // true.
        if (!player.m_9236_().f_46443_) {
            this.energyOMat.handleOfferButton(player, id);
        }
        return true;
    }

    public boolean m_6875_(Player player) {
        // The menu stays valid only while the block entity passes the m_58901_ check and is in the
        // player's level, with the player's m_20275_ to the block centre at most 64.0.
        if (this.energyOMat.m_58901_() || this.energyOMat.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = this.energyOMat.m_58899_();
        return player.m_20275_((double)pos.m_123341_() + 0.5, (double)pos.m_123342_() + 0.5, (double)pos.m_123343_() + 0.5) <= 64.0;
    }

    public ItemStack m_7648_(Player player, int index) {
        // Indices past menuSlotCount are refused.
        if (index < 0 || index >= this.menuSlotCount) {
            return ItemStack.f_41583_;
        }
        Slot source = this.f_38839_.get(index);
        if (!source.m_6657_() || !source.m_8010_(player)) {
            return ItemStack.f_41583_;
        }
        ItemStack sourceStack = source.m_7993_();
        ItemStack result = sourceStack.m_41777_();

        // A stack from a player slot first tries the input and charge slots (inputMenuSlot to
        // chargeMenuSlot inclusive). In the editable layout, any leftover then tries the demand
        // and upgrade slots.
        if (index < 36) {
            int before = sourceStack.m_41613_();
            this.m_38903_(sourceStack, this.inputMenuSlot, this.chargeMenuSlot + 1, false);
            if (this.editable && !sourceStack.m_41619_()) {
                this.m_38903_(sourceStack, this.demandMenuSlot, this.inputMenuSlot, false);
            }
            // If no item moved, empty is returned to show that nothing happened.
            if (sourceStack.m_41613_() == before) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(sourceStack, 0, 36, true)) {
            return ItemStack.f_41583_;
        }

        if (sourceStack.m_41619_()) {
            source.m_5852_(ItemStack.f_41583_);
        } else {
            source.m_6654_();
        }
        // An unchanged count also returns empty; otherwise the copy taken before moving is
        // returned.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }
        source.m_142406_(player, sourceStack);
        return result;
    }

    protected static ClientContext readClientContext(Inventory playerInventory, FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        boolean editable = buf.readBoolean();
        // The position and flag are read in this order, so the buffer must be written in the same
        // order. The block entity found at that position is cast to EnergyOMatBE.
        return new ClientContext((EnergyOMatBE)playerInventory.f_35978_.m_9236_().m_7702_(pos), editable);
    }

    protected static int combine(int low, int high) {
        // Each part is masked to 16 bits before shifting, so sign bits in an input never spill
        // into the other half.
        return (low & 65535) | ((high & 65535) << 16);
    }

    protected static long combineLong(int part0, int part1, int part2, int part3) {
        // Parts go from lowest to highest, for example parts 0, 0, 0 and 0x3FF0 give
        // 0x3FF0000000000000, the bits of 1.0.
        return (long)(part0 & 65535) | ((long)(part1 & 65535) << 16) | ((long)(part2 & 65535) << 32) | ((long)(part3 & 65535) << 48);
    }

    public EnergyOMatBE getUpgradeHost() {
        return this.energyOMat;
    }

    // Data slots are synced as 16-bit values, so larger values are split into 16-bit parts.
    protected static ContainerData createServerData(final EnergyOMatBE energyOMat, final boolean editable) {
        return new ContainerData() {
            public int m_6413_(int index) {
                // The energy bits are computed on every read, whatever index is asked for.
                long energyBits = Double.doubleToRawLongBits(energyOMat.getBufferedEnergy());
                switch (index) {
                    case 0: return energyOMat.getEuOffer() & 65535;
                    case 1: return energyOMat.getEuOffer() >>> 16 & 65535;
                    case 2: return energyOMat.getPaidFor() & 65535;
                    case 3: return energyOMat.getPaidFor() >>> 16 & 65535;
                    // Index 4 depends on the layout: the lowest energy part when editable, the
                    // tier otherwise, which matches getTier's index choice.
                    case 4: return editable ? ((int)energyBits) & 65535 : energyOMat.getMachineTier() & 65535;
                    case 5: return editable ? ((int)(energyBits >>> 16)) & 65535 : 0;
                    case 6: return editable ? ((int)(energyBits >>> 32)) & 65535 : 0;
                    case 7: return editable ? ((int)(energyBits >>> 48)) & 65535 : 0;
                    case 8: return editable ? energyOMat.getMachineTier() & 65535 : 0;
                    default: return 0;
                }
            }

            // Writes are ignored, because server values always come live from the block entity.
            public void m_8050_(int index, int value) {
            }

            public int m_6499_() {
                return editable ? 9 : 5;
            }
        };
    }

    /**
     * Carries the two values read from the buffer so that one constructor call can pass them on to
     * the chained constructor.
     */
    protected static class ClientContext {
        protected EnergyOMatBE energyOMat;
        protected boolean editable;

        protected ClientContext(EnergyOMatBE energyOMat, boolean editable) {
            this.energyOMat = energyOMat;
            this.editable = editable;
        }
    }

    /**
     * Shows an inventory slot that cannot be filled or emptied through the menu: both checks
     * return false and m_6201_ returns empty.
     */
    protected static class ReadOnlySlot extends SlotItemHandler {
        protected ReadOnlySlot(ItemStackHandler inventory, int index, int xPosition, int yPosition) {
            super(inventory, index, xPosition, yPosition);
        }

        public boolean m_5857_(ItemStack stack) {
            return false;
        }

        public boolean m_8010_(Player player) {
            return false;
        }

        public ItemStack m_6201_(int amount) {
            return ItemStack.f_41583_;
        }
    }

    protected class ChargeSlot extends SlotItemHandler {
        protected ChargeSlot(ItemStackHandler inventory, int index, int xPosition, int yPosition) {
            super(inventory, index, xPosition, yPosition);
        }

        public boolean m_5857_(ItemStack stack) {
            // Whether a stack is allowed depends on the tier currently synced to this menu, which
            // is why this is an inner class of the menu.
            return EnergyOMatBE.canChargeItem(stack, EnergyOMatMu.this.getTier());
        }
    }
}
