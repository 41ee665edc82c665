/*
 * Handheld inventory for the meter that passes player, item, stack and uid to HandHeldInventory,
 * with 0 as the final argument.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.item.IHandheldInv;

public class MeterInventory extends HandHeldInventory {

    public MeterInventory(
            final Player player, final IHandheldInv<?> handHeldInvItem, final ItemStack stack, final int uid
    ) {
        super(player, handHeldInvItem, stack, uid, 0);
    }

}
