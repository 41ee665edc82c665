/*
 * Ties a directional machine block to a MaceratorBE block entity through two state properties,
 * FACING and ACTIVE, which are registered in m_7926_ and given defaults in the constructor. Using
 * the block without m_6144_ opens the block entity's screen through NetworkHooks, and a ticker
 * built only when f_46443_ is false forwards each tick to serverTick. The block emits particles
 * only while ACTIVE is set. It drops the inventory when it is replaced by a different block, and
 * reports an integer derived from the entity's progress through m_6782_.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class MaceratorBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public MaceratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state needs both properties already defined by m_7926_; without them these
        // m_61124_ calls would have no property to set.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // FACING comes from the placement context's direction passed through m_122424_, and ACTIVE
        // always starts false whatever the previous block was.
        return this.m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is turned into a Rotation derived from the current facing and then handled by
        // the rotate method, so both transforms share one code path.
        return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(
            BlockState blockState,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // Returning PASS here opens nothing and leaves the interaction to other handlers.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // The screen opens only when f_46443_ is false and the player is a ServerPlayer, and only
        // if the entity at pos really is a MaceratorBE.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof MaceratorBE macerator) {
                NetworkHooks.openScreen(serverPlayer, macerator, pos);
            }
        }
        // The result uses the same f_46443_ flag, so both sides report the use from one rule even
        // though only one of them opens the screen.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!state.m_61143_(ACTIVE)) {
            return;
        }

        // The base is the corner at +1 on every axis, and the offsets below pull the particles
        // back inside the block. For example, a random value of 0.5 gives an X offset of -0.2 -
        // 0.3 = -0.5, which is the block's centre column.
        double x = pos.m_123341_() + 1.0D;
        double y = pos.m_123342_() + 1.0D;
        double z = pos.m_123343_() + 1.0D;

        // Four particles are emitted per call, each with zero velocity.
        for (int i = 0; i < 4; i++) {
            double offsetX = -0.2D - random.m_188501_() * 0.6D;
            double offsetY = -0.1D + random.m_188501_() * 0.2D;
            double offsetZ = -0.2D - random.m_188501_() * 0.6D;
            level.m_7106_(ParticleTypes.f_123762_, x + offsetX, y + offsetY, z + offsetZ, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Returns the concrete type so callers get a MaceratorBE; m_142194_ delegates here.
     */
    public MaceratorBE newBlockEntity(BlockPos pos, BlockState state) {
        return new MaceratorBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level,
            BlockState state,
            BlockEntityType<T> type
    ) {
        // Without a ticker no serverTick runs, so the cast below is reached only for the
        // registered macerator type.
        if (level.f_46443_ || type != IC2Registries.MACERATOR_BLOCK_ENTITY.get()) {
            return null;
        }

        return (tickLevel, pos, blockState, blockEntity) -> ((MaceratorBE) blockEntity).serverTick();
    }

    @Override
    public void m_6810_(
            BlockState state,
            Level level,
            BlockPos pos,
            BlockState newState,
            boolean movedByPiston
    ) {
        // Items drop only when the new state's block does not match this one. Toggling ACTIVE or
        // rotating keeps the inventory.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof MaceratorBE macerator) {
                macerator.dropInventory(level);
            }
        }

        // The super call comes after the drop so the block entity is still present when it is
        // fetched above.
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        // The super result is ignored; the answer depends only on the block entity's m_7531_, and
        // is false when there is no MaceratorBE.
        super.m_8133_(state, level, pos, id, param);

        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity instanceof MaceratorBE macerator
                && macerator.m_7531_(id, param);
    }

    @Override
    public boolean m_7278_(BlockState state) {
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        if (!(blockEntity instanceof MaceratorBE macerator)) {
            return 0;
        }

        // For example, progress 200 of a 400-length operation gives floor(200 * 15 / 400) =
        // floor(7.5) = 7. A length of zero or less returns 0 before any division.
        int total = macerator.getOperationLength();
        if (total <= 0) {
            return 0;
        }

        return (int) Math.floor(macerator.getProgress() * 15.0D / total);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be listed here for every other m_61124_ and m_61143_ call in this
        // block to work.
        builder.m_61104_(FACING, ACTIVE);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return this.newBlockEntity(pos, state);
    }
}
