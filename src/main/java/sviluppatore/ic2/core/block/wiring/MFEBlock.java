/*
 * Places a block that faces a direction chosen from the placing player's rotation, and passes all
 * other behaviour to an MFEBE block entity found at its position. On placement it loads energy
 * into that block entity from the placed stack. A use opens the block entity's screen, except when
 * m_6144_ is true, in which case the use is passed on. Redstone strength and comparator output are
 * read from the block entity, and its inventory is dropped on removal. A ticker calling serverTick
 * is returned only when level.f_46443_ is false and the requested type is the registered MFE block
 * entity type.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class MFEBlock extends Block implements EntityBlock {
    /**
     * FACING is the only state property, registered in m_7926_, and every state this block returns
     * sets it.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    public MFEBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // SOUTH is only the default; m_5573_ always sets its own facing, so SOUTH comes out of
        // placement only when the horizontal index below is 2.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Player player = context.m_43723_();
        Direction facing;
        // Without a player the block faces UP, the same result as a steep positive pitch.
        if (player == null) {
            facing = Direction.UP;
        } else {
            int pitch = Math.round(player.m_146909_());
            // The pitch is rounded first, so 64.6 becomes 65 and gives UP; only rounded values
            // strictly between -65 and 65 reach the horizontal case.
            if (pitch >= 65) {
                facing = Direction.UP;
            } else if (pitch <= -65) {
                facing = Direction.DOWN;
            } else {
                // The m_146908_ angle is scaled so 90 degrees is one step and shifted by half a
                // step, so each direction covers a centred quarter turn; & 3 folds any int,
                // negative or past a full turn, into 0 to 3, as -1 & 3 is 3 and 4 & 3 is 0.
                int index = Mth.m_14107_(player.m_146908_() * 4.0F / 360.0F + 0.5D) & 3;
                facing = switch (index) {
                    case 0 -> Direction.NORTH;
                    case 1 -> Direction.EAST;
                    case 2 -> Direction.SOUTH;
                    case 3 -> Direction.WEST;
                    // Unreachable after & 3; it only satisfies the switch expression.
                    default -> Direction.NORTH;
                };
            }
        }
        return m_49966_().m_61124_(FACING, facing);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // When f_46443_ is set, the method returns right after super and no energy is loaded.
        if (level.f_46443_) {
            return;
        }
        BlockEntity entity = level.m_7702_(pos);
        if (entity instanceof MFEBE mfe) {
            mfe.loadEnergyFromItem(stack);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        // While m_6144_ is true, the use passes straight on and no screen opens.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // A screen opens only for a ServerPlayer, only when f_46443_ is false and only if the
        // block entity is an MFEBE; the returned result depends on f_46443_ alone.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity entity = level.m_7702_(pos);
            if (entity instanceof MFEBE mfe) {
                NetworkHooks.openScreen(serverPlayer, mfe, pos);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public boolean m_7899_(BlockState state) {
        return true;
    }

    @Override
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        BlockEntity entity = level.m_7702_(pos);
        // Gives 15 on every side while the block entity reports it is emitting, and 0 otherwise,
        // including when no MFEBE is present.
        return entity instanceof MFEBE mfe && mfe.isEmittingRedstone() ? 15 : 0;
    }

    @Override
    public boolean m_7278_(BlockState state) {
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        BlockEntity entity = level.m_7702_(pos);
        // A missing or foreign block entity gives 0.
        return entity instanceof MFEBE mfe ? mfe.getComparatorOutput() : 0;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The drop runs only when f_46443_ is false and the state fails m_60713_ against the new
        // state's block. A replacement that keeps this block therefore keeps the inventory.
        // Neighbours are notified after the drop, and super always runs last.
        if (!level.f_46443_ && !state.m_60713_(newState.m_60734_())) {
            BlockEntity entity = level.m_7702_(pos);
            if (entity instanceof MFEBE mfe) {
                mfe.dropInventory(level);
                level.m_46717_(pos, this);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MFEBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null here limits ticking, and it also ensures the cast in the lambda below
        // only ever sees the MFE block entity type.
        if (level.f_46443_ || type != IC2Registries.MFE_BLOCK_ENTITY.get()) {
            return null;
        }
        return (tickerLevel, pos, tickerState, blockEntity) -> ((MFEBE) blockEntity).serverTick();
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }
}
