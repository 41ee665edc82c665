/*
 * Defines a teleporter block whose state carries FACING and ACTIVE, and hands per-tick work and an
 * int query to a TeleporterBE block entity. The entity is built through the typed newBlockEntity
 * factory. The ticker method picks clientTick when the level's f_46443_ flag is set and serverTick
 * otherwise, so the entity runs per-tick logic on both sides. m_6782_ reports 15 only while the
 * entity says it has a target.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class TeleporterBlock extends Block implements EntityBlock {

    /**
     * Both properties must stay listed in m_7926_, because the constructor and m_5573_ set them on
     * every state this block creates.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public TeleporterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces NORTH and starts inactive.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Placement always forces ACTIVE false, and FACING is taken from the context's direction
        // passed through m_122424_.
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
        // Mirroring is turned into a rotation and sent through m_6843_, so FACING changes in a
        // single place.
        return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    /**
     * This typed factory lets callers get a TeleporterBE without a cast, and m_142194_ only
     * delegates to it.
     */
    public TeleporterBE newBlockEntity(BlockPos pos, BlockState state) {
        return new TeleporterBE(pos, state);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return this.newBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Any other block entity type gets no ticker, so the unchecked casts below are reached
        // only when the type is the teleporter entity type.
        if (type != IC2Registries.TELEPORTER_BLOCK_ENTITY.get()) {
            return null;
        }
        return level.f_46443_
                ? (BlockEntityTicker<T>) (BlockEntityTicker<TeleporterBE>)
                        (tickLevel, pos, st, blockEntity) -> blockEntity.clientTick()
                : (BlockEntityTicker<T>) (BlockEntityTicker<TeleporterBE>)
                        (tickLevel, pos, st, blockEntity) -> blockEntity.serverTick();
    }

    @Override
    public boolean m_7278_(BlockState state) {
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        // The result is 0 when the position holds no TeleporterBE or it has no target, and 15
        // otherwise.
        return level.m_7702_(pos) instanceof TeleporterBE teleporter && teleporter.hasTarget()
                ? 15
                : 0;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ACTIVE);
    }
}
