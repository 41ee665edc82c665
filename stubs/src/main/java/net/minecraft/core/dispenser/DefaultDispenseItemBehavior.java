// Stand-in for the host's (Minecraft) class net.minecraft.core.dispenser.DefaultDispenseItemBehavior: only what the mod calls.
package net.minecraft.core.dispenser;

import net.minecraft.core.BlockSource;
import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DispenserBlock;

public class DefaultDispenseItemBehavior implements DispenseItemBehavior {
    public final ItemStack m_6115_(BlockSource source, ItemStack stack) {
        ItemStack result = m_7498_(source, stack);
        m_6823_(source);
        return result;
    }

    /** execute: by default drops one item in front of the dispenser. */
    protected ItemStack m_7498_(BlockSource source, ItemStack stack) {
        Direction facing = source.m_6414_().m_61143_(DispenserBlock.f_52659_);
        ItemStack one = stack.m_255036_(1);
        stack.m_41774_(1);
        m_123378_(source.m_7727_(), one, 6, facing, DispenserBlock.m_52720_(source));
        return stack;
    }

    /** playSound: a no-op here. */
    protected void m_6823_(BlockSource source) {
    }

    /** spawnItem: adds the stack as an item entity at the position. */
    public static void m_123378_(Level level, ItemStack stack, int speed, Direction facing, Position pos) {
        double y = pos.m_7098_() - (facing.m_122434_() == Direction.Axis.Y ? 0.125D : 0.15625D);
        level.m_7967_(new ItemEntity(level, pos.m_7096_(), y, pos.m_7094_(), stack));
    }
}
