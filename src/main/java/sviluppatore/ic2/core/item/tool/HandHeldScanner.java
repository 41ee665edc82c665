/*
 * Zero-slot hand-held inventory, so it only ties a scanner stack to a player and a uid without
 * holding any items.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.item.IHandheldInv;

public class HandHeldScanner extends HandHeldInventory {
    public HandHeldScanner(Player player, IHandheldInv<?> scannerItem, ItemStack scannerStack, int uid) {
        super(player, scannerItem, scannerStack, uid, 0);
    }
}
