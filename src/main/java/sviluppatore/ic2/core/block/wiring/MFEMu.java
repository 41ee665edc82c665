/*
 * Builds the container menu for an MFEBE out of 27 main inventory slots, 9 hotbar slots, 4 armour
 * slots, then a charge slot and a discharge slot backed by the block entity's item handler, added
 * in that order as menu indices 0 to 41. Stored energy and redstone mode travel through three
 * ContainerData values. The constructor taking an MFEBE reads the block entity live, while the
 * buffer constructor starts from a SimpleContainerData that is filled by sync. The getters decode
 * those values, shift-clicks route stacks between player, armour and machine slots, and button id
 * 0 cycles the redstone mode.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.init.IC2Registries;

public class MFEMu extends AbstractContainerMenu {
    /**
     * These constants mirror the order in which slots are added: 0–35 player, 36–39 armour, 40
     * charge, 41 discharge, 42 in total. Changing the slot order means updating them.
     */
    private static final int PLAYER_INVENTORY_SLOT_COUNT = 9 * 3;
    private static final int HOTBAR_SLOT_COUNT = 9;
    private static final int PLAYER_SLOT_COUNT = PLAYER_INVENTORY_SLOT_COUNT + HOTBAR_SLOT_COUNT;
    private static final int ARMOR_SLOT_COUNT = 4;
    private static final int ARMOR_SLOT_START = PLAYER_SLOT_COUNT;
    private static final int MACHINE_SLOT_START = ARMOR_SLOT_START + ARMOR_SLOT_COUNT;
    private static final int CHARGE_MENU_SLOT = MACHINE_SLOT_START;
    private static final int DISCHARGE_MENU_SLOT = MACHINE_SLOT_START + 1;
    private static final int MENU_SLOT_COUNT = MACHINE_SLOT_START + 2;

    protected MFEBE mfe;
    protected ContainerData data;

    public MFEMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // The buffer must start with a block position, and the three empty values match the count
        // of 3 in createServerData.
        this(containerId, playerInventory, readMFE(playerInventory, buffer), new SimpleContainerData(3));
    }

    public MFEMu(int containerId, Inventory playerInventory, MFEBE mfe) {
        this(containerId, playerInventory, mfe, createServerData(mfe));
    }

    protected MFEMu(int containerId, Inventory playerInventory, MFEBE mfe, ContainerData data) {
        super(IC2Registries.MFE_MENU.get(), containerId);
        this.mfe = mfe;
        this.data = data;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Menu rows map to inventory indices 9 to 35, so row 0, column 0 is index 9;
                // indices 0 to 8 go to the hotbar row at y 172.
                int slotIndex = column + row * 9 + 9;
                int x = 8 + column * 18;
                int y = 114 + row * 18;
                m_38897_(new Slot(playerInventory, slotIndex, x, y));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(playerInventory, column, 8 + column * 18, 172));
        }

        EquipmentSlot[] armorSlots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        // Inventory indices 39 down to 36 pair with HEAD, CHEST, LEGS and FEET in that order.
        int[] armorInventorySlots = {39, 38, 37, 36};
        ResourceLocation[] armorBackgrounds = {InventoryMenu.f_39693_, InventoryMenu.f_39694_, InventoryMenu.f_39695_, InventoryMenu.f_39696_};
        for (int index = 0; index < 4; index++) {
            // index changes on every pass and cannot be captured by the anonymous slot, so this
            // per-pass local is captured instead.
            EquipmentSlot armorSlot = armorSlots[index];
            m_38897_(new Slot(playerInventory, armorInventorySlots[index], 8 + index * 18, 84) {
                @Override
                public int m_6641_() {
                    // Each armour slot holds at most one item.
                    return 1;
                }

                @Override
                public boolean m_5857_(ItemStack stack) {
                    // Only stacks whose item accepts this equipment slot for
                    // playerInventory.f_35978_ may go in.
                    return stack.m_41720_().canEquip(stack, armorSlot, playerInventory.f_35978_);
                }
            }.setBackground(InventoryMenu.f_39692_, armorBackgrounds[index]));
        }

        // Handler slot 0 becomes menu index 40 and handler slot 1 becomes 41, matching
        // CHARGE_MENU_SLOT and DISCHARGE_MENU_SLOT.
        m_38897_(new SlotItemHandler(mfe.getInventory(), 0, 56, 17));
        m_38897_(new SlotItemHandler(mfe.getInventory(), 1, 56, 53));

        m_38884_(data);
    }

    public int getEnergy() {
        // Stored energy is synced as two 16-bit halves
        return (data.m_6413_(0) & 0xFFFF) | ((data.m_6413_(1) & 0xFFFF) << 16);
    }

    public int getRedstoneMode() {
        return data.m_6413_(2);
    }

    /**
     * This is a fixed value, not one read from the block entity, and it equals
     * MFEPadBE.MAX_STORAGE.
     */
    public int getMaxStorage() {
        return 4000000;
    }

    public int getOutput() {
        return 512;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Only id 0 is handled. The cycle runs only where f_46443_ is false, yet true is returned
        // on both sides.
        if (id != 0) {
            return false;
        }
        if (!player.m_9236_().f_46443_) {
            mfe.cycleRedstoneMode(player);
        }
        return true;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Fails once the block entity reports m_58901_ or is in a different level from the player;
        // otherwise player.m_20275_ to the block centre must be at most 64.0.
        if (mfe.m_58901_() || mfe.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = mfe.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // An index outside 0 to 41 returns empty without touching any slot.
        if (index < 0 || index >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        if (index < PLAYER_SLOT_COUNT) {
            // A stack from a player slot is tried on armour 36–39, then the charge slot 40, then
            // the discharge slot 41, stopping at the first m_38903_ that succeeds; if all three
            // fail, nothing is moved.
            boolean moved = m_38903_(stack, ARMOR_SLOT_START, MACHINE_SLOT_START, false);
            if (!moved) {
                moved = m_38903_(stack, CHARGE_MENU_SLOT, DISCHARGE_MENU_SLOT, false);
            }
            if (!moved) {
                moved = m_38903_(stack, DISCHARGE_MENU_SLOT, MENU_SLOT_COUNT, false);
            }
            if (!moved) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(stack, 0, PLAYER_SLOT_COUNT, true)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // An unchanged count returns empty; otherwise the slot's m_142406_ hook runs and the copy
        // taken before the move is returned.
        if (stack.m_41613_() == copy.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stack);
        return copy;
    }

    protected static MFEBE readMFE(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // Looks up the block entity at the read position in the player's level and casts it to
        // MFEBE.
        return (MFEBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static ContainerData createServerData(MFEBE mfe) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // getStoredEnergy is called again on every read, so each value reflects the block
                // entity at that moment; >>> shifts zeros into the top bits, so index 1 is never
                // negative.
                int energy = mfe.getStoredEnergy();
                return switch (index) {
                    case 0 -> energy & 0xFFFF;
                    case 1 -> energy >>> 16 & 0xFFFF;
                    case 2 -> mfe.getRedstoneMode();
                    default -> 0;
                };
            }

            @Override
            public void m_8050_(int index, int value) {
            }

            @Override
            public int m_6499_() {
                return 3;
            }
        };
    }
}
