/*
 * Builds the item menu for a CESUBE. It has 36 player inventory slots, four armor slots and two
 * machine slots from the block entity's item handler, in that fixed order, which the index
 * constants and m_7648_ rely on. A three-value ContainerData carries the stored energy as two
 * 16-bit halves plus the redstone mode. The CESUBE constructor reads these live from the block
 * entity through createServerData. The buffer constructor starts from an empty SimpleContainerData
 * and finds the block entity from a position read off the buffer. Button id 0 cycles the redstone
 * mode, and m_6875_ ties the menu's validity to the block entity's level and distance.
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
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.init.IC2Registries;

public class CESUMu extends AbstractContainerMenu {
    
    /**
     * Slot index layout, derived from the order of the constructor's m_38897_ calls: player slots
     * 0-35, armor 36-39, charge slot 40, discharge slot 41, 42 in total. Reordering those calls
     * breaks m_7648_ unless these values change with them.
     */
    private static final int PLAYER_INVENTORY_SLOT_COUNT = 27;
    private static final int HOTBAR_SLOT_COUNT = 9;
    private static final int PLAYER_SLOT_COUNT = PLAYER_INVENTORY_SLOT_COUNT + HOTBAR_SLOT_COUNT;
    private static final int ARMOR_SLOT_COUNT = 4;
    private static final int ARMOR_SLOT_START = PLAYER_SLOT_COUNT;
    private static final int MACHINE_SLOT_START = ARMOR_SLOT_START + ARMOR_SLOT_COUNT;
    private static final int CHARGE_MENU_SLOT = MACHINE_SLOT_START;
    private static final int DISCHARGE_MENU_SLOT = CHARGE_MENU_SLOT + 1;
    private static final int MENU_SLOT_COUNT = DISCHARGE_MENU_SLOT + 1;
    
    protected CESUBE cesu;
    protected ContainerData data;
    
    public CESUMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // Finds the CESUBE from a position read off the buffer and starts with a plain three-value
        // store, so getEnergy and getRedstoneMode return 0 until values are written into it.
        this(containerId, playerInventory, readCESU(playerInventory, buffer), new SimpleContainerData(3));
    }
    
    public CESUMu(int containerId, Inventory playerInventory, CESUBE cesu) {
        // Uses data that recomputes from the CESUBE on every read instead of holding its own
        // copies.
        this(containerId, playerInventory, cesu, createServerData(cesu));
    }
    
    protected CESUMu(int containerId, Inventory playerInventory, CESUBE cesu, ContainerData data) {
        super((MenuType) IC2Registries.CESU_MENU.get(), containerId);
        this.cesu = cesu;
        this.data = data;
        
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Rows map to player Inventory indices 9-35: row 0 col 0 is 9 and row 2 col 8 is
                // 35. The hotbar loop below takes 0-8.
                int slotIndex = col + row * 9 + 9;
                m_38897_(new Slot(playerInventory, slotIndex, 8 + col * 18, 114 + row * 18));
            }
        }
        
        for (int col = 0; col < 9; ++col) {
            m_38897_(new Slot(playerInventory, col, 8 + col * 18, 172));
        }
        
        EquipmentSlot[] armorSlots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        // Inventory indices 39 down to 36 pair with HEAD through FEET, so the row at y 84 runs
        // head, chest, legs, feet at x 8, 26, 44, 62.
        int[] armorSlotIndices = {39, 38, 37, 36};
        ResourceLocation[] armorIcons = {
        InventoryMenu.f_39693_,
        InventoryMenu.f_39694_,
        InventoryMenu.f_39695_,
        InventoryMenu.f_39696_
        };
        
        for (int i = 0; i < 4; ++i) {
            final EquipmentSlot equipmentslot = armorSlots[i];
            m_38897_(new Slot(playerInventory, armorSlotIndices[i], 8 + i * 18, 84) {
                public int m_6641_() {
                    return 1;
                }
                
                @Override
                public boolean m_5857_(ItemStack stack) {
                    // Accepts only a stack whose item reports it can be equipped in this row's
                    // EquipmentSlot for the inventory's player. equipmentslot is copied into a
                    // final local so each anonymous slot keeps its own iteration's value.
                    return stack.m_41720_().canEquip(stack, equipmentslot, playerInventory.f_35978_);
                }
            }.setBackground(InventoryMenu.f_39692_, armorIcons[i]));
        }
        
        // Handler slot 0 becomes menu slot 40 (CHARGE_MENU_SLOT) and handler slot 1 becomes 41
        // (DISCHARGE_MENU_SLOT), so both must stay after the 40 player and armor slots.
        m_38897_(new SlotItemHandler(cesu.getInventory(), 0, 56, 17));
        m_38897_(new SlotItemHandler(cesu.getInventory(), 1, 56, 53));
        
        // Added after all 42 slots; its three values are the ones getEnergy and getRedstoneMode
        // read back.
        m_38884_(data);
    }
    
    // Stored energy is synced as two 16-bit halves in data slots 0 and 1.
    public int getEnergy() {
        // Example: 300000 is held as 37856 in slot 0 and 4 in slot 1, and 37856 | (4 << 16) =
        // 300000. Masking each half with 0xFFFF drops any sign extension it carries.
        return (data.m_6413_(0) & 0xFFFF) | ((data.m_6413_(1) & 0xFFFF) << 16);
    }
    
    public int getRedstoneMode() {
        return data.m_6413_(2);
    }
    
    /**
     * These are fixed values equal to CESUPadBE.MAX_STORAGE and CESUPadBE.OUTPUT; unlike energy
     * and redstone mode, they are not read from the data.
     */
    public int getMaxStorage() {
        return 300000;
    }
    
    public int getOutput() {
        return 128;
    }
    
    /**
     * Only id 0 is handled, and it returns true whatever the level flag is. cycleRedstoneMode is
     * called only when the player's level has f_46443_ false. Any other id returns false without
     * doing anything.
     */
    public boolean m_6366_(Player player, int id) {
        if (id != 0) {
            return false;
        } else {
            if (!player.m_9236_().f_46443_) {
                this.cesu.cycleRedstoneMode(player);
            }
            
            return true;
        }
    }
    
    public boolean m_6875_(Player player) {
        // Returns false when m_58901_ is true on the CESUBE or when it sits in a different level
        // from the player. Otherwise it compares m_20275_ from the block's centre, its position
        // plus 0.5 on each axis, against 64.0.
        if (!cesu.m_58901_() && cesu.m_58904_() == player.m_9236_()) {
            BlockPos pos = cesu.m_58899_();
            return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
        } else {
            return false;
        }
    }
    
    public ItemStack m_7648_(Player player, int index) {
        // Any index outside 0-41 returns the empty stack without touching a slot.
        if (index < 0 || index >= DISCHARGE_MENU_SLOT + 1) {
            return ItemStack.f_41583_;
        }
        
        Slot source = this.f_38839_.get(index);
        if (!source.m_6657_() || !source.m_8010_(player)) {
            return ItemStack.f_41583_;
        }
        
        ItemStack sourceStack = source.m_7993_();
        // Keeps a copy of the original stack: it is returned on success, and its count shows
        // whether anything moved.
        ItemStack result = sourceStack.m_41777_();
        
        // From a player slot, the stack tries armor slots 36-39, then charge slot 40, then
        // discharge slot 41, stopping at the first m_38903_ that reports a move. From an armor or
        // machine slot, it goes back into player slots 0-35 with the last argument true.
        if (index < PLAYER_SLOT_COUNT) {
            boolean moved = m_38903_(sourceStack, ARMOR_SLOT_START, MACHINE_SLOT_START, false);
            if (!moved) {
                moved = m_38903_(sourceStack, MACHINE_SLOT_START, DISCHARGE_MENU_SLOT, false);
            }
            
            if (!moved) {
                moved = m_38903_(sourceStack, DISCHARGE_MENU_SLOT, MENU_SLOT_COUNT, false);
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
        
        // An unchanged count means nothing moved, so the empty stack is returned and m_142406_ is
        // skipped.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }
        
        source.m_142406_(player, sourceStack);
        return result;
    }
    
    protected static CESUBE readCESU(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // The cast throws ClassCastException if the block entity at that position is of another
        // type.
        return (CESUBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }
    
    protected static ContainerData createServerData(CESUBE cesu) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Every read fetches the current energy, so the values always match the block
                // entity at read time. Index 0 holds bits 0-15, and index 1 holds bits 16-31
                // through an unsigned shift.
                int energy = cesu.getStoredEnergy();
                return switch (index) {
                    case 0 -> energy & 0xFFFF;
                    case 1 -> (energy >>> 16) & 0xFFFF;
                    case 2 -> cesu.getRedstoneMode();
                    default -> 0;
                };
            }
            
            // Writes are ignored; values come only from the CESUBE.
            public void m_8050_(int index, int value) {
            }
            
            public int m_6499_() {
                return 3;
            }
        };
    }
}
