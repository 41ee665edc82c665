package sviluppatore.ic2.core.item.tool;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import sviluppatore.ic2.core.block.machine.TeleporterBE;

/**
 * Links two teleporters. Used on a teleporter it keeps that position in its tag; used on a second
 * teleporter it sets each one's target to the other.
 */
public class TeleporterLinker extends Item {
    private static final String X_TAG = "teleporterX";
    private static final String Y_TAG = "teleporterY";
    private static final String Z_TAG = "teleporterZ";

    public TeleporterLinker(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        if (!(level.m_7702_(pos) instanceof TeleporterBE teleporter)) {
            return InteractionResult.PASS;
        }
        // The client reports success without changing anything; only the server links.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        CompoundTag tag = context.m_43722_().m_41784_();
        BlockPos kept = new BlockPos(tag.m_128451_(X_TAG), tag.m_128451_(Y_TAG), tag.m_128451_(Z_TAG));
        if (tag.m_128441_(X_TAG) && !kept.equals(pos) && level.m_7702_(kept) instanceof TeleporterBE first) {
            // The second teleporter: each one's target is the other, and the kept position is let go.
            first.setTarget(pos);
            teleporter.setTarget(kept);
            tag.m_128473_(X_TAG);
            tag.m_128473_(Y_TAG);
            tag.m_128473_(Z_TAG);
        } else {
            // The first teleporter (or the kept one is gone): its position is kept for the second use.
            tag.m_128405_(X_TAG, pos.m_123341_());
            tag.m_128405_(Y_TAG, pos.m_123342_());
            tag.m_128405_(Z_TAG, pos.m_123343_());
        }
        return InteractionResult.CONSUME;
    }
}
