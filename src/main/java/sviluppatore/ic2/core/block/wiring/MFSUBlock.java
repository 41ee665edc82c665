/*
 * Places a directional block that sets its facing from the placing player's rotation and passes
 * all other behaviour to an MFSUBE block entity at its position. Placing it loads energy from the
 * item stack, a use opens the block entity's screen unless m_6144_ is true, and redstone and
 * comparator values come from that block entity. When the block is replaced by a different block,
 * the inventory drops. The ticker calls serverTick and is returned only when f_46443_ is false and
 * the type is the registered MFSU block entity type.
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

public class MFSUBlock extends Block implements EntityBlock {
    /**
     * FACING is registered in m_7926_ and is set on every state this block returns.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    public MFSUBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // SOUTH only seeds the default state; placement always computes its own facing.
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Player player = context.m_43723_();
        Direction facing;
        // Without a player the facing is UP, as for a rounded pitch of 65 or more.
        if (player == null) {
            facing = Direction.UP;
        } else {
            int pitch = Math.round(player.m_146909_());
            // Rounding happens before the comparison, so -64.5 rounds to -64 and falls into the
            // horizontal case, while -65 gives DOWN.
            if (pitch >= 65) {
                facing = Direction.UP;
            } else if (pitch <= -65) {
                facing = Direction.DOWN;
            } else {
                // One step equals 90 degrees of the m_146908_ angle, and the added 0.5 centres
                // each quarter on its direction; & 3 wraps negatives and angles past a full turn
                // into 0 to 3, for example -2 & 3 is 2.
                int index = Mth.m_14107_(player.m_146908_() * 4.0F / 360.0F + 0.5D) & 3;
                facing = switch (index) {
                    case 0 -> Direction.NORTH;
                    case 1 -> Direction.EAST;
                    case 2 -> Direction.SOUTH;
                    case 3 -> Direction.WEST;
                    // Never reached after & 3; the switch expression needs it.
                    default -> Direction.NORTH;
                };
            }
        }
        return m_49966_().m_61124_(FACING, facing);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // No energy is loaded while f_46443_ is set.
        if (level.f_46443_) {
            return;
        }
        BlockEntity entity = level.m_7702_(pos);
        if (entity instanceof MFSUBE mfsu) {
            mfsu.loadEnergyFromItem(stack);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        // A use with m_6144_ true is passed on and does not open the screen.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // Only a ServerPlayer with f_46443_ false and an MFSUBE at the position gets the screen;
        // the result returned still depends only on f_46443_.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity entity = level.m_7702_(pos);
            if (entity instanceof MFSUBE mfsu) {
                NetworkHooks.openScreen(serverPlayer, mfsu, pos);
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
        // Gives 15 on any side while emitting, and 0 otherwise or when no MFSUBE is found.
        return entity instanceof MFSUBE mfsu && mfsu.isEmittingRedstone() ? 15 : 0;
    }

    @Override
    public boolean m_7278_(BlockState state) {
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        BlockEntity entity = level.m_7702_(pos);
        // Gives 0 when the block entity is missing or of another type.
        return entity instanceof MFSUBE mfsu ? mfsu.getComparatorOutput() : 0;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The inventory is dropped and neighbours notified only when f_46443_ is false and the new
        // state's block fails m_60713_; super runs afterwards in every case.
        if (!level.f_46443_ && !state.m_60713_(newState.m_60734_())) {
            BlockEntity entity = level.m_7702_(pos);
            if (entity instanceof MFSUBE mfsu) {
                mfsu.dropInventory(level);
                level.m_46717_(pos, this);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MFSUBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The type check is what keeps the MFSUBE cast in the returned lambda from failing.
        if (level.f_46443_ || type != IC2Registries.MFSU_BLOCK_ENTITY.get()) {
            return null;
        }
        return (tickerLevel, pos, tickerState, blockEntity) -> ((MFSUBE) blockEntity).serverTick();
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }
}
