// Stand-in for the host's (Minecraft) class net.minecraft.world.item.BoneMealItem: bone meal on a block that bone meal can grow.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Bone meal: used on a bonemealable block, it grows the block on the server when the block's chance succeeds, and one is used. */
public class BoneMealItem extends Item {
    public BoneMealItem(Properties props) {
        super(props);
    }

    /** useOn: a valid target is asked for success, grown on the server, and one bone meal is used; any other block passes. */
    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof BonemealableBlock block) || !block.m_7370_(level, pos, state, level.m_5776_())) return InteractionResult.PASS;
        if (level instanceof ServerLevel server) {
            if (block.m_214167_(level, level.m_213780_(), pos, state)) block.m_214148_(server, level.m_213780_(), pos, state);
            context.m_43722_().m_41774_(1);
        }
        return InteractionResult.m_19078_(level.m_5776_());
    }
}
