/*
 * Resin used on a non-extended piston's facing side turns it into a sticky piston. If the config
 * flag allows it, resin used on a top face places a resin sheet above. Both paths change the world
 * and use an item only on the server.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.init.IC2Registries;

public class Resin extends Item {
    public Resin(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        Direction side = context.m_43719_();
        BlockState state = level.m_8055_(pos);
        ItemStack stack = context.m_43722_();
        Player player = context.m_43723_();

        // Only a plain piston clicked on the side it faces, and not extended, qualifies.
        if (state.m_60713_(Blocks.f_50039_) && state.m_61143_(PistonBaseBlock.f_52588_) == side && !state.m_61143_(PistonBaseBlock.f_60153_)) {
            if (!level.f_46443_) {
                BlockState stickyState = Blocks.f_50032_.m_49966_()
                        .m_61124_(PistonBaseBlock.f_52588_, side)
                        .m_61124_(PistonBaseBlock.f_60153_, false);
                // The facing is copied and extended is forced false, so the new piston keeps its
                // orientation.
                level.m_7731_(pos, stickyState, Block.UPDATE_ALL);
                consume(stack, player);
            }
            // Reports success on the client and consume on the server.
            return InteractionResult.m_19078_(level.f_46443_);
        }

        if (IC2Config.BLOCKHARZ.get() && side == Direction.UP) {
            BlockPos targetPos = pos.m_7494_();
            BlockState targetState = level.m_8055_(targetPos);
            BlockState resinSheet = IC2Registries.RESIN_SHEET.get().m_49966_();
            // The space above must be replaceable and the sheet's state must be able to survive
            // there. Otherwise the click passes with no item used.
            if (targetState.m_247087_() && resinSheet.m_60710_(level, targetPos)) {
                if (!level.f_46443_) {
                    level.m_7731_(targetPos, resinSheet, Block.UPDATE_ALL);
                    consume(stack, player);
                }
                return InteractionResult.m_19078_(level.f_46443_);
            }
            return InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    protected static void consume(ItemStack stack, Player player) {
        // A null player always uses an item; players whose abilities allow instant building keep
        // the stack.
        if (player == null || !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
    }
}
