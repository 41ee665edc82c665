/*
 * Lets a wrench ask whether a player may turn or remove a block, and read or set its facing and
 * drop.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public interface IWrenchable {
    boolean wrenchCanSetFacing(Player player, int side);

    short getFacing();

    void setFacing(short facing);

    boolean wrenchCanRemove(Player player);

    float getWrenchDropRate();

    @Nullable
    ItemStack getWrenchDrop(Player player);
}
