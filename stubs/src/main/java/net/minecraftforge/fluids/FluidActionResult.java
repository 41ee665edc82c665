// Stand-in for the host's (Forge) class net.minecraftforge.fluids.FluidActionResult: only what the mod calls.
package net.minecraftforge.fluids;

import net.minecraft.world.item.ItemStack;

/** Outcome of a container fill/empty: success and the resulting container stack. */
public class FluidActionResult {
    public static final FluidActionResult FAILURE = new FluidActionResult(false, ItemStack.f_41583_);

    public final boolean success;
    public final ItemStack result;

    public FluidActionResult(ItemStack result) {
        this(true, result);
    }

    public FluidActionResult(boolean success, ItemStack result) {
        this.success = success;
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public ItemStack getResult() {
        return result;
    }
}
