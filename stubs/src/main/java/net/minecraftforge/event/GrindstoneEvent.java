// Stand-in for the host's (Forge) class net.minecraftforge.event.GrindstoneEvent: only what the mod calls.
package net.minecraftforge.event;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class GrindstoneEvent extends Event {
    private final ItemStack top;
    private final ItemStack bottom;

    protected GrindstoneEvent(ItemStack top, ItemStack bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public ItemStack getTopItem() {
        return top;
    }

    public ItemStack getBottomItem() {
        return bottom;
    }

    /** An item was put into a grindstone slot; cancelling refuses it. */
    @Cancelable
    public static class OnPlaceItem extends GrindstoneEvent {
        public OnPlaceItem(ItemStack top, ItemStack bottom) {
            super(top, bottom);
        }
    }

    /** The result is being taken; cancelling keeps it in place. */
    @Cancelable
    public static class OnTakeItem extends GrindstoneEvent {
        public OnTakeItem(ItemStack top, ItemStack bottom) {
            super(top, bottom);
        }
    }
}
