/*
 * Container menu that links a player's inventory to a BatBoxBE. It holds 36 storage slots, 4 armor
 * slots and the block entity's two item slots, plus three ints: stored energy as low and high
 * 16-bit halves, and the redstone mode. On the server those ints are read live from the block
 * entity. The buffer-based constructor finds the block entity from a block position and starts
 * from an empty SimpleContainerData. Button 0 cycles the redstone mode, and m_7648_ moves stacks
 * between player slots and the armor and machine slots.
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
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.init.IC2Registries;

public class BatBoxMu extends AbstractContainerMenu {
    /**
     * Menu index layout: 0-35 are player slots, 36-39 armor, and 40 and 41 are the block entity's
     * slots 0 and 1. m_7648_ repeats these bounds as literals.
     */
    private static final int PLAYER_INVENTORY_SLOT_COUNT = 27;
    private static final int HOTBAR_SLOT_COUNT = 9;
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int ARMOR_SLOT_COUNT = 4;
    private static final int ARMOR_SLOT_START = 36;
    private static final int MACHINE_SLOT_START = 40;
    private static final int CHARGE_MENU_SLOT = 40;
    private static final int DISCHARGE_MENU_SLOT = 41;
    private static final int MENU_SLOT_COUNT = 42;

    protected BatBoxBE batBox;
    protected ContainerData data;

    public BatBoxMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // Built from a network buffer: the block entity comes from the buffer's position, and the
        // three values start empty.
        this(containerId, playerInventory, BatBoxMu.readBatBox(playerInventory, buffer), new SimpleContainerData(3));
    }

    public BatBoxMu(int containerId, Inventory playerInventory, BatBoxBE batBox) {
        this(containerId, playerInventory, batBox, BatBoxMu.createServerData(batBox));
    }

    protected BatBoxMu(int containerId, Inventory playerInventory, BatBoxBE batBox, ContainerData data) {
        super((MenuType)IC2Registries.BATBOX_MENU.get(), containerId);
        this.batBox = batBox;
        this.data = data;
        // Main-inventory rows use player indices 9-35 and become menu slots 0-26; the hotbar
        // (player indices 0-8) follows as menu slots 27-35.
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 9; ++j) {
                int slotIndex = j + i * 9 + 9;
                this.m_38897_(new Slot(playerInventory, slotIndex, 8 + j * 18, 114 + i * 18));
            }
        }
        for (int i = 0; i < 9; ++i) {
            this.m_38897_(new Slot(playerInventory, i, 8 + i * 18, 172));
        }
        EquipmentSlot[] armorSlots = new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        // Paired by position with armorSlots, so HEAD uses player index 39 and FEET uses 36; these
        // become menu slots 36-39.
        int[] inventorySlots = new int[]{39, 38, 37, 36};
        ResourceLocation[] backgrounds = new ResourceLocation[]{InventoryMenu.f_39693_, InventoryMenu.f_39694_, InventoryMenu.f_39695_, InventoryMenu.f_39696_};
        for (int i = 0; i < 4; ++i) {
            final EquipmentSlot equipmentSlot = armorSlots[i];
            Slot slot = new Slot(playerInventory, inventorySlots[i], 8 + i * 18, 84){

                public int m_6641_() {
                    return 1;
                }

                // Accepts only stacks whose item reports it can be equipped in this slot's
                // EquipmentSlot by the inventory's player.
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return stack.m_41720_().canEquip(stack, equipmentSlot, playerInventory.f_35978_);
                }
            };
            slot.setBackground(InventoryMenu.f_39692_, backgrounds[i]);
            this.m_38897_(slot);
        }
        // Added last, so the block entity's slots 0 and 1 become menu slots 40 and 41.
        this.m_38897_(new SlotItemHandler(batBox.getInventory(), 0, 56, 17));
        this.m_38897_(new SlotItemHandler(batBox.getInventory(), 1, 56, 53));
        this.m_38884_(data);
    }

    public int getEnergy() {
        // Rejoins the two halves: 4464 and 1 give 4464 | 1 << 16 = 70000. Masking keeps each half
        // within 0-65535 before combining.
        return this.data.m_6413_(0) & 0xFFFF | (this.data.m_6413_(1) & 0xFFFF) << 16;
    }

    public int getRedstoneMode() {
        return this.data.m_6413_(2);
    }

    public int getMaxStorage() {
        return 40000;
    }

    public int getOutput() {
        return 32;
    }

    public boolean m_6366_(Player player, int id) {
        // Only button 0 is handled. The mode changes only where f_46443_ is false, yet true is
        // returned on both sides.
        if (id != 0) {
            return false;
        }
        if (!player.m_9236_().f_46443_) {
            this.batBox.cycleRedstoneMode(player);
        }
        return true;
    }

    public boolean m_6875_(Player player) {
        // The menu is invalid when the block entity reports m_58901_ or is in another level;
        // otherwise m_20275_ to the block's centre must be at most 64.0.
        if (this.batBox.m_58901_() || this.batBox.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = this.batBox.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    public ItemStack m_7648_(Player player, int id) {
        // Ids outside 0-41 give an empty stack instead of indexing past the slot list.
        if (id < 0 || id >= 42) {
            return ItemStack.f_41583_;
        }
        Slot itemSlot = this.f_38839_.get(id);
        if (!itemSlot.m_6657_() || !itemSlot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }
        ItemStack slotItem = itemSlot.m_7993_();
        ItemStack resultItem = slotItem.m_41777_();
        // Player slots try the armor range 36-40 first, then machine slot 40, then 41. Stacks from
        // slots 36-41 go back into player range 0-36.
        if (id < 36) {
            boolean moved = this.m_38903_(slotItem, 36, 40, false);
            if (!moved) {
                moved = this.m_38903_(slotItem, 40, 41, false);
            }
            if (!moved) {
                moved = this.m_38903_(slotItem, 41, 42, false);
            }
            if (!moved) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(slotItem, 0, 36, true)) {
            return ItemStack.f_41583_;
        }
        if (slotItem.m_41619_()) {
            itemSlot.m_5852_(ItemStack.f_41583_);
        } else {
            itemSlot.m_6654_();
        }
        // An unchanged count means nothing moved, so empty is returned and m_142406_ is skipped.
        if (slotItem.m_41613_() == resultItem.m_41613_()) {
            return ItemStack.f_41583_;
        }
        itemSlot.m_142406_(player, slotItem);
        return resultItem;
    }

    protected static BatBoxBE readBatBox(Inventory playerInventory, FriendlyByteBuf buffer) {
        // The buffer must start with the position BatBoxBlock passed to NetworkHooks.openScreen.
        BlockPos pos = buffer.m_130135_();
        Level level = playerInventory.f_35978_.m_9236_();
        return (BatBoxBE) level.m_7702_(pos);
    }

    protected static ContainerData createServerData(final BatBoxBE batBox) {
        return new ContainerData(){

            public int m_6413_(int index) {
                // Energy is split so each value fits 16 bits: 70000 gives 4464 at index 0 and 1 at
                // index 1, and getEnergy joins them again.
                int value = batBox.getStoredEnergy();
                switch (index) {
                    case 0: {
                        return value & 0xFFFF;
                    }
                    case 1: {
                        return value >>> 16 & 0xFFFF;
                    }
                    case 2: {
                        return batBox.getRedstoneMode();
                    }
                }
                return 0;
            }

            // Writes are ignored; every read recomputes the value from the block entity.
            public void m_8050_(int index, int value) {
            }

            // Three values, matching SimpleContainerData(3) and indices 0-2.
            public int m_6499_() {
                return 3;
            }
        };
    }
}
