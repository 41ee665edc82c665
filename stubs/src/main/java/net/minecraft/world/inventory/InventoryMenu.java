// Stand-in for the host's (Minecraft) class net.minecraft.world.inventory.InventoryMenu: only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player's own menu: one slot per inventory slot, in inventory order. */
public class InventoryMenu extends AbstractContainerMenu {
    /** block atlas */
    public static final ResourceLocation f_39692_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");
    /** empty armour slot icons: helmet, chestplate, leggings, boots */
    public static final ResourceLocation f_39693_ = new ResourceLocation("minecraft", "item/empty_armor_slot_helmet");
    public static final ResourceLocation f_39694_ = new ResourceLocation("minecraft", "item/empty_armor_slot_chestplate");
    public static final ResourceLocation f_39695_ = new ResourceLocation("minecraft", "item/empty_armor_slot_leggings");
    public static final ResourceLocation f_39696_ = new ResourceLocation("minecraft", "item/empty_armor_slot_boots");

    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        for (int i = 0; i < inventory.m_6643_(); i++) m_38897_(new Slot(inventory, i, 0, 0));
    }

    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    public boolean m_6875_(Player player) {
        return true;
    }
}
