// Stand-in for the host's (Minecraft) class net.minecraft.world.inventory.MenuType: only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> supplier;

    public MenuType(MenuSupplier<T> supplier) {
        this.supplier = supplier;
    }

    /** Host side (Forge's IForgeMenuType.create): the client menu, built from the extra data when the factory reads it. */
    public T create(int windowId, Inventory inventory, FriendlyByteBuf extraData) {
        return supplier instanceof IContainerFactory<T> factory ? factory.create(windowId, inventory, extraData) : supplier.m_39994_(windowId, inventory);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T m_39994_(int containerId, Inventory inventory);
    }
}
