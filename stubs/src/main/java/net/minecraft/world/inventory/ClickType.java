// Stand-in for the host's (Minecraft) class net.minecraft.world.inventory.ClickType: only what the mod calls.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP, QUICK_MOVE, QUICK_CRAFT
}
