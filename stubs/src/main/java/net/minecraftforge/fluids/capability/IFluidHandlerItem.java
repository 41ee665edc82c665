// Stand-in for the host's (Forge) class net.minecraftforge.fluids.capability.IFluidHandlerItem: only what the mod calls.
package net.minecraftforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    /** The container after the fills and drains so far (may be another item). */
    ItemStack getContainer();
}
