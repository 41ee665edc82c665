/*
 * Builds the inventory screen for a storage block entity: the player's main inventory, hotbar and
 * four armor slots, plus the block's charge and discharge slots, with energy and redstone mode
 * synced through a three-value ContainerData. On the server the data reads the live block entity;
 * on the client a blank SimpleContainerData is filled by syncing and decoded by getEnergy and
 * getRedstoneMode. Button id 0 asks the block entity to cycle its redstone mode.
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

public class MFSUMu extends AbstractContainerMenu {

    /**
     * Menu indices follow the order in which the constructor creates slots: 0–35 player inventory
     * and hotbar, 36–39 armor, 40 charge slot, 41 discharge slot, so MENU_SLOT_COUNT is 42.
     */
    private static final int PLAYER_INVENTORY_SLOT_COUNT = 27;
    private static final int HOTBAR_SLOT_COUNT = 9;
    private static final int PLAYER_SLOT_COUNT = PLAYER_INVENTORY_SLOT_COUNT + HOTBAR_SLOT_COUNT;
    private static final int ARMOR_SLOT_COUNT = 4;
    private static final int ARMOR_SLOT_START = PLAYER_SLOT_COUNT;
    private static final int MACHINE_SLOT_START = ARMOR_SLOT_START + ARMOR_SLOT_COUNT;
    private static final int CHARGE_MENU_SLOT = MACHINE_SLOT_START;
    private static final int DISCHARGE_MENU_SLOT = CHARGE_MENU_SLOT + 1;
    private static final int MENU_SLOT_COUNT = MACHINE_SLOT_START + 2;

    protected MFSUBE mfsu;
    protected ContainerData data;

    public MFSUMu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        // On the client the block entity is found from the position in the opening buffer, and the
        // three data values start empty until the server syncs them.
        this(containerId, playerInventory, readMFSU(playerInventory, extraData), new SimpleContainerData(3));
    }

    public MFSUMu(int containerId, Inventory playerInventory, MFSUBE mfsu) {
        this(containerId, playerInventory, mfsu, createServerData(mfsu));
    }

    protected MFSUMu(int containerId, Inventory playerInventory, MFSUBE mfsu, ContainerData data) {
        super(IC2Registries.MFSU_MENU.get(), containerId);
        this.mfsu = mfsu;
        this.data = data;

        // Main inventory indices 9–35 map row by row, so row 1, column 2 uses inventory index 2 +
        // 9 + 9 = 20.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                int inventorySlot = column + row * 9 + 9;
                m_38897_(new Slot(playerInventory, inventorySlot, 8 + column * 18, 114 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(playerInventory, column, 8 + column * 18, 172));
        }
        EquipmentSlot[] equipmentSlots = {
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
        };
        // Inventory indices 39 down to 36 pair with HEAD, CHEST, LEGS and FEET in that order.
        int[] inventorySlots = { 39, 38, 37, 36 };
        ResourceLocation[] armorSlotBackgrounds = {
                InventoryMenu.f_39693_,
                InventoryMenu.f_39694_,
                InventoryMenu.f_39695_,
                InventoryMenu.f_39696_
        };
        for (int index = 0; index < equipmentSlots.length; index++) {
            EquipmentSlot equipmentSlot = equipmentSlots[index];
            m_38897_(new Slot(playerInventory, inventorySlots[index], 8 + index * 18, 84) {
                @Override
                public int m_6641_() {
                    return 1;
                }

                @Override
                public boolean m_5857_(ItemStack stack) {
                    // An item fits only if its own canEquip accepts this armor slot for the owning
                    // player.
                    return stack.m_41720_().canEquip(stack, equipmentSlot, playerInventory.f_35978_);
                }
            }.setBackground(InventoryMenu.f_39692_, armorSlotBackgrounds[index]));
        }
        m_38897_(new SlotItemHandler(mfsu.getInventory(), 0, 56, 17));
        m_38897_(new SlotItemHandler(mfsu.getInventory(), 1, 56, 53));
        m_38884_(data);
    }

    public int getEnergy() {
        // createServerData splits the stored energy into two 16-bit halves, and this rejoins them.
        // For 40,000,000 the halves are 23040 and 610, and 23040 | 610 << 16 gives 40,000,000
        // back.
        return (data.m_6413_(0) & 0xFFFF) | ((data.m_6413_(1) & 0xFFFF) << 16);
    }

    public int getRedstoneMode() {
        return data.m_6413_(2);
    }

    public int getMaxStorage() {
        return 40000000;
    }

    public int getOutput() {
        return 2048;
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Only button id 0 is handled; it reports true on both sides, while the mode cycle itself
        // runs only where f_46443_ is false.
        if (id != 0) {
            return false;
        }
        if (!player.m_9236_().f_46443_) {
            mfsu.cycleRedstoneMode(player);
        }
        return true;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays open only while the block entity is in the player's level, passes the
        // m_58901_ check, and the player is within the 64.0 bound from the block's centre.
        if (mfsu.m_58901_() || mfsu.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = mfsu.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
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

        // Stacks from player slots try the armor slots first, then the charge slot, then the
        // discharge slot; stacks from armor or machine slots go back to the player slots with the
        // last m_38903_ argument set to true.
        if (index < PLAYER_SLOT_COUNT) {
            boolean moved = m_38903_(sourceStack, ARMOR_SLOT_START, MACHINE_SLOT_START, false);
            if (!moved) {
                moved = m_38903_(sourceStack, CHARGE_MENU_SLOT, DISCHARGE_MENU_SLOT, false);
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
        // An unchanged count means nothing moved, so the empty stack is returned instead of the
        // copy.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }
        source.m_142406_(player, sourceStack);
        return result;
    }

    protected static MFSUBE readMFSU(Inventory playerInventory, FriendlyByteBuf extraData) {
        BlockPos pos = extraData.m_130135_();
        return (MFSUBE)playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static ContainerData createServerData(MFSUBE mfsu) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Values are computed from the block entity on each read, and writes are ignored,
                // so the block entity stays the only source of these values.
                int stored = mfsu.getStoredEnergy();
                return switch (index) {
                    case 0 -> stored & 0xFFFF;
                    case 1 -> stored >>> 16 & 0xFFFF;
                    case 2 -> mfsu.getRedstoneMode();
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
