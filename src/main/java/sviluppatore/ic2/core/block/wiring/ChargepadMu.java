/*
 * Container menu for a chargepad: 36 player slots followed by the pad's two item slots, plus three
 * synced ints carrying stored energy and the redstone mode. The buffer constructor reads the pad
 * position written when the screen was opened and starts with a blank three-value holder. The
 * other constructor wraps the live ChargepadBE, whose data object reads energy and mode on every
 * request. getEnergy reassembles the two energy halves, and shift-clicks move stacks between the
 * player range and the two pad slots.
 */
package sviluppatore.ic2.core.block.wiring;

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

public class ChargepadMu extends AbstractContainerMenu {

    /**
     * Slot order: 0-26 main inventory, 27-35 hotbar, 36 charge slot, 37 discharge slot;
     * MENU_SLOT_COUNT (38) is the upper bound checked in m_7648_ and used as the end of the
     * discharge range.
     */
    private static final int PLAYER_INVENTORY_SLOT_COUNT = 27;
    private static final int HOTBAR_SLOT_COUNT = 9;
    private static final int PLAYER_SLOT_COUNT = PLAYER_INVENTORY_SLOT_COUNT + HOTBAR_SLOT_COUNT;
    private static final int CHARGE_MENU_SLOT = PLAYER_SLOT_COUNT;
    private static final int DISCHARGE_MENU_SLOT = CHARGE_MENU_SLOT + 1;
    private static final int MENU_SLOT_COUNT = 38;

    protected ChargepadBE chargepad;
    protected ContainerData data;

    public ChargepadMu(int containerId, Inventory playerInventory, FriendlyByteBuf buf) {
        this(containerId, playerInventory, readChargepad(playerInventory, buf), new SimpleContainerData(3));
    }

    public ChargepadMu(int containerId, Inventory playerInventory, ChargepadBE chargepad) {
        this(containerId, playerInventory, chargepad, createServerData(chargepad));
    }

    protected ChargepadMu(int containerId, Inventory playerInventory, ChargepadBE chargepad, ContainerData data) {
        super(IC2Registries.CHARGEPAD_MENU.get(), containerId);
        this.chargepad = chargepad;
        this.data = data;

        // Player inventory
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 9; row++) {
                // index runs 9..35, leaving inventory indices 0..8 to the hotbar slots added
                // below; row sets the x position and column the y position, 18 pixels apart.
                int index = row + column * 9 + 9;
                this.m_38897_(new Slot(playerInventory, index, 8 + row * 18, 79 + column * 18));
            }
        }

        // Hotbar
        for (int column = 0; column < 9; column++) {
            this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 137));
        }

        // Menu slots
        this.m_38897_(new SlotItemHandler(chargepad.getInventory(), 0, 56, 17));
        this.m_38897_(new SlotItemHandler(chargepad.getInventory(), 1, 56, 53));

        this.m_38884_(data);
    }

    // Stored energy is synced as two 16-bit halves
    public int getEnergy() {
        // For 70000 stored, index 0 holds 4464 and index 1 holds 1, and 4464 | (1 << 16) gives
        // 70000 back; the masks keep a half that arrives negative from spilling into the other.
        return (data.m_6413_(0) & 0xFFFF) | ((data.m_6413_(1) & 0xFFFF) << 16);
    }

    public int getRedstoneMode() {
        return data.m_6413_(2);
    }

    public int getMaxStorage() {
        return chargepad.getCapacity();
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Only button id 0 is accepted; the mode cycles only where f_46443_ is false, but true is
        // returned either way.
        if (id != 0) return false;
        if (!player.m_9236_().f_46443_) {
            chargepad.cycleRedstoneMode(player);
        }
        return true;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays valid only while the pad is not removed, is in the player's level, and
        // m_20275_ to its centre is at most 64.
        if (chargepad.m_58901_() || chargepad.m_58904_() != player.m_9236_()) return false;
        BlockPos pos = chargepad.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Out-of-range indices return EMPTY before the slot list is touched.
        if (index < 0 || index >= MENU_SLOT_COUNT) return ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) return ItemStack.f_41583_;

        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();

        // A stack from a player slot tries slot 36 first, then 37, and a pad stack goes back into
        // slots 0-35.
        if (index < PLAYER_SLOT_COUNT) {
            // Player -> menu slots
            boolean moved = this.m_38903_(stack, CHARGE_MENU_SLOT, DISCHARGE_MENU_SLOT, false);
            if (!moved) {
                moved = this.m_38903_(stack, DISCHARGE_MENU_SLOT, MENU_SLOT_COUNT, false);
            }
            if (!moved) return ItemStack.f_41583_;
        } else {
            // Menu -> player
            if (!this.m_38903_(stack, 0, PLAYER_SLOT_COUNT, true)) {
                return ItemStack.f_41583_;
            }
        }

        // An emptied source slot is set to EMPTY; otherwise it is marked changed.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // An unchanged count means nothing moved, so EMPTY is returned; otherwise the pre-move
        // copy is returned after m_142406_.
        if (stack.m_41613_() == copy.m_41613_()) {
            return ItemStack.f_41583_;
        }

        slot.m_142406_(player, stack);
        return copy;
    }

    protected static ChargepadBE readChargepad(Inventory playerInventory, FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        // The cast throws ClassCastException if the block entity at the read position is not a
        // ChargepadBE.
        return (ChargepadBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static ContainerData createServerData(ChargepadBE chargepad) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Energy is read afresh on each call, and index 1 uses >>> so the high half stays
                // unsigned and any int survives the round trip through getEnergy.
                int energy = chargepad.getStoredEnergy();
                return switch (index) {
                    case 0 -> energy & 0xFFFF;
                    case 1 -> (energy >>> 16) & 0xFFFF;
                    case 2 -> chargepad.getRedstoneMode();
                    default -> 0;
                };
            }

            @Override
            public void m_8050_(int index, int value) {
            }

            @Override
            public int m_6499_() {
                // Three values, matching the SimpleContainerData(3) created by the buffer
                // constructor.
                return 3;
            }
        };
    }
}
