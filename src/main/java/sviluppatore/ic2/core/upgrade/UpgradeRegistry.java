package sviluppatore.ic2.core.upgrade;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.util.Stacks;

/**
 * Every upgrade stack known to the mod, in the order they were registered (the order of the
 * upgrade info tooltip). Filled during common setup, read from the client thread.
 */
public class UpgradeRegistry {
    protected static final List<ItemStack> UPGRADES = new CopyOnWriteArrayList<>();

    protected UpgradeRegistry() {
    }

    /**
     * Stores a copy, so the caller may keep changing its stack. A stack equal to one already
     * registered (same item and tag) is not added again.
     */
    public static synchronized void register(ItemStack stack) {
        for (ItemStack registered : UPGRADES) {
            if (Stacks.isStackEqual(registered, stack)) {
                return;
            }
        }
        UPGRADES.add(stack.m_41777_());
    }

    public static Iterable<ItemStack> getUpgrades() {
        return Collections.unmodifiableList(UPGRADES);
    }
}
