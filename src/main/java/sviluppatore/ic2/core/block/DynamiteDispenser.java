/*
 * Dispenses dynamite by building a sticky or plain charge at the dispenser's output position and
 * launching it along the dispenser's facing. It consumes one item from the stack per dispense.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.BlockSource;
import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.dispenser.DefaultDispenseItemBehavior;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DispenserBlock;

import sviluppatore.ic2.core.init.IC2Registries;

public class DynamiteDispenser extends DefaultDispenseItemBehavior {

    /**
     * Chooses once, at construction, between StickyDynamite and a plain DynamiteEntity with no
     * owner.
     */
    protected boolean sticky;

    public DynamiteDispenser(boolean sticky) {
        this.sticky = sticky;
    }

    protected ItemStack m_7498_(BlockSource source, ItemStack stack) {
        Level level = source.m_7727_();
        Position pos = DispenserBlock.m_52720_(source);
        Direction facing = source.m_6414_().m_61143_(DispenserBlock.f_52659_);

        DynamiteEntity dynamite;
        if (this.sticky) {
            dynamite = new StickyDynamite((EntityType)IC2Registries.STICKY_DYNAMITE_ENTITY.get(), level, pos.m_7096_(), pos.m_7098_(), pos.m_7094_());
        } else {
            dynamite = new DynamiteEntity((EntityType)IC2Registries.DYNAMITE_ENTITY.get(), level, pos.m_7096_(), pos.m_7098_(), pos.m_7094_(), null);
        }

        // The facing's components form the direction, with 0.1 added to the vertical one. For a
        // horizontal facing, the vector (1, 0.1, 0) is normalised in shoot and then launched at
        // speed 1.1 with inaccuracy 6.
        dynamite.shoot(facing.m_122429_(), (double)facing.m_122430_() + 0.1D, facing.m_122431_(), 1.1F, 6.0F);
        level.m_7967_(dynamite);
        // One item is removed and the same stack is returned, so the dispenser keeps the
        // remainder.
        stack.m_41774_(1);
        return stack;
    }

    protected void m_6823_(BlockSource source) {
        source.m_7727_().m_46796_(1002, source.m_7961_(), 0);
    }
}
