/*
 * Placed CESU block: it picks a facing from where the placer is looking, copies the item's energy
 * into the new CESUBE, and opens that block entity's menu on use. It also takes redstone and
 * comparator output from the block entity and drops its inventory when another block replaces it.
 * Every lookup of the block entity at pos falls back to 0, or to doing nothing, when the entity is
 * absent or of another type.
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

@SuppressWarnings("deprecation")
public class CESUBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    public CESUBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces SOUTH; m_5573_ always sets FACING itself.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH));
    }

    public @Nullable BlockState m_5573_(BlockPlaceContext context) {
        Direction facing;
        Player player = context.m_43723_();
        // With no player in the context, the block faces UP.
        if (player == null) {
            facing = Direction.UP;
        } else {
            // Pitch is rounded before the ±65 tests, so -64.6 becomes -65 and gives DOWN, while
            // -64.4 becomes -64 and falls through to the yaw choice.
            int pitch = Math.round(player.m_146909_());
            if (pitch >= 65) {
                facing = Direction.UP;
            } else if (pitch <= -65) {
                facing = Direction.DOWN;
            } else {
                // Yaw is scaled to quarter turns plus 0.5 before m_14107_. Masking with 3 folds
                // any int, negative ones included, into 0-3, so one of the four named cases is
                // always taken.
                int horizontalIndex = Mth.m_14107_(player.m_146908_() * 4.0f / 360.0f + 0.5) & 3;
                switch (horizontalIndex) {
                    case 0: {
                        facing = Direction.NORTH;
                        break;
                    }
                    case 1: {
                        facing = Direction.EAST;
                        break;
                    }
                    case 2: {
                        facing = Direction.SOUTH;
                        break;
                    }
                    case 3: {
                        facing = Direction.WEST;
                        break;
                    }
                    default: {
                        facing = Direction.NORTH;
                    }
                }
            }
        }
        return this.m_49966_().m_61124_(FACING, facing);
    }

    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Energy is copied from the placed stack only when f_46443_ is false, and only after the
        // inherited handling has run.
        if (level.f_46443_) {
            return;
        }
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof CESUBE cesu) {
            cesu.loadEnergyFromItem(stack);
        }
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // While player.m_6144_() is true, the use returns PASS and no screen opens.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof CESUBE cesu) {
                // This pos is sent along with the screen opened for the CESUBE.
                NetworkHooks.openScreen(sp, cesu, pos);
            }
        }
        // The result depends on f_46443_ alone, whether or not a CESUBE was found.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public boolean m_7899_(BlockState state) {
        return true;
    }

    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        BlockEntity blockEntity = level.m_7702_(pos);
        // Gives strength 15 on every side while the block entity reports emitting, otherwise 0.
        return blockEntity instanceof CESUBE cesu && cesu.isEmittingRedstone() ? 15 : 0;
    }

    public boolean m_7278_(BlockState state) {
        return true;
    }

    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity instanceof CESUBE cesu ? cesu.getComparatorOutput() : 0;
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Skipped when newState's block still passes state.m_60713_, so changes that keep this
        // block, such as a new FACING, keep the inventory. Dropping and m_46717_ run before super,
        // while the block entity can still be found at pos.
        if (!level.f_46443_ && !state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof CESUBE cesu) {
                cesu.dropInventory(level);
                level.m_46717_(pos, this);
            }
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    public @Nullable BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new CESUBE(pos, state);
    }

    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned when f_46443_ is true. The lambda's cast to CESUBE is reached only
        // for the registered CESU_BLOCK_ENTITY type.
        return (level.f_46443_ || type != (BlockEntityType) IC2Registries.CESU_BLOCK_ENTITY.get()) ? null : (lvl, pos, st, be) -> ((CESUBE) be).serverTick();
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be registered here so the m_61124_ calls in the constructor and in m_5573_
        // have a property to set.
        builder.m_61104_(FACING);
    }
}
