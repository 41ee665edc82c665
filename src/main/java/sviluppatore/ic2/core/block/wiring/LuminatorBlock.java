/*
 * Wall, floor or ceiling light block that must be attached to a supporting neighbour in the FACING
 * direction. When placed, and whenever that neighbour changes, the block checks the support again.
 * If the support fails, the block becomes air. Otherwise FULL_COVER is recomputed, and this flag
 * picks between a panel covering the whole face and a small fixture. Lit luminators set monsters
 * that touch them on fire, comparators read the stored energy, and ticking runs only in server
 * levels.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.IronFenceBlock;
import sviluppatore.ic2.core.init.IC2Registries;

public class LuminatorBlock extends Block implements EntityBlock {
    /**
     * Points from the luminator toward its support block.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    /**
     * True when the support is one of the special supporters, which selects the full-face shape.
     */
    public static final BooleanProperty FULL_COVER = BooleanProperty.m_61465_("full_cover");

    /**
     * Shapes on a 0 to 16 grid, each hugging the face it is attached to. DOWN has only a full
     * variant.
     */
    private static final VoxelShape DOWN_FULL = m_49796_(0.0, 0.0, 0.0, 16.0, 1.0, 16.0);

    private static final VoxelShape UP_FULL = m_49796_(0.0, 15.0, 0.0, 16.0, 16.0, 16.0);

    private static final VoxelShape UP_COMPACT = m_49796_(4.0, 13.0, 4.0, 12.0, 16.0, 12.0);

    private static final VoxelShape SOUTH_FULL = m_49796_(0.0, 0.0, 15.0, 16.0, 16.0, 16.0);

    private static final VoxelShape SOUTH_COMPACT = m_49796_(6.0, 3.0, 14.0, 10.0, 13.0, 16.0);

    private static final VoxelShape NORTH_FULL = m_49796_(0.0, 0.0, 0.0, 16.0, 16.0, 1.0);

    private static final VoxelShape NORTH_COMPACT = m_49796_(6.0, 3.0, 0.0, 10.0, 13.0, 2.0);

    private static final VoxelShape EAST_FULL = m_49796_(15.0, 0.0, 0.0, 16.0, 16.0, 16.0);

    private static final VoxelShape EAST_COMPACT = m_49796_(14.0, 3.0, 6.0, 16.0, 13.0, 10.0);

    private static final VoxelShape WEST_FULL = m_49796_(0.0, 0.0, 0.0, 1.0, 16.0, 16.0);

    private static final VoxelShape WEST_COMPACT = m_49796_(0.0, 3.0, 6.0, 2.0, 13.0, 10.0);

    public LuminatorBlock(BlockBehaviour.Properties properties) {
        super(properties.m_60955_().m_60988_());

        // Default state hangs toward DOWN, unlit, compact.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.DOWN).m_61124_(LIT, false)
                .m_61124_(FULL_COVER, false));
    }

    @Override
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockPos pos = context.m_8083_();
        Level level = context.m_43725_();

        // Placement is refused unless the block currently at the position passes m_60795_.
        if (!level.m_8055_(pos).m_60795_()) {
            return null;
        }

        Direction facing = context.m_43719_().m_122424_();
        // The support is the neighbour one step along facing. It must pass isSupportingBlock, or
        // placement returns null.
        BlockPos supportPos = pos.m_121945_(facing);
        BlockState supportState = level.m_8055_(supportPos);

        if (!isSupportingBlock(level, supportPos, supportState)) {
            return null;
        }

        return this.m_49966_().m_61124_(FACING, facing).m_61124_(FULL_COVER, isSpecialSupporter(supportState));
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.m_61143_(FACING);
        BlockPos supportPos = pos.m_121945_(facing);

        return isSupportingBlock(level, supportPos, level.m_8055_(supportPos));
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState,
                              LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change on the support side matters. Changes on other sides leave the state as is.
        if (direction != state.m_61143_(FACING)) {
            return state;
        }

        if (!isSupportingBlock(level, neighborPos, neighborState)) {
            // Losing support turns the luminator into the default state of Blocks.f_50016_.
            return Blocks.f_50016_.m_49966_();
        }

        // A support swapped for another valid one can change the shape, for example a fence (full)
        // replaced by a plain solid block (compact).
        return state.m_61124_(FULL_COVER, isSpecialSupporter(neighborState));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision and outline use the same facing-dependent shape.
        return getLuminatorShape(state);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getLuminatorShape(state);
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (state.m_61143_(LIT) && entity instanceof Monster monster) {
            // Only lit luminators act, and only on Monster entities. MobType.f_21641_ monsters get
            // 20, others 10.
            monster.m_20254_(monster.m_6336_() == MobType.f_21641_ ? 20 : 10);
        }
    }

    @Override
    public boolean m_7278_(BlockState state) {
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);

        // Reads the block entity's 0 to 15 energy level, or 0 if the entity is missing or of
        // another type.
        return blockEntity instanceof LuminatorBE luminator ? luminator.getComparatorOutput() : 0;
    }

    public LuminatorBE newBlockEntity(BlockPos pos, BlockState state) {
        return new LuminatorBE(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // No ticker in levels where f_46443_ is true, or for other block entity types. The cast
        // below relies on this type check.
        if (level.f_46443_ || type != IC2Registries.LUMINATOR_BLOCK_ENTITY.get()) {
            return null;
        }

        return (tickLevel, tickPos, tickState, blockEntity) -> ((LuminatorBE) blockEntity).serverTick();
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, LIT, FULL_COVER);
    }

    protected static VoxelShape getLuminatorShape(BlockState state) {
        boolean fullCover = state.m_61143_(FULL_COVER);

        // FULL_COVER is ignored for DOWN, which always uses the full floor panel.
        return switch (state.m_61143_(FACING)) {
            case DOWN -> DOWN_FULL;
            case UP -> fullCover ? UP_FULL : UP_COMPACT;
            case SOUTH -> fullCover ? SOUTH_FULL : SOUTH_COMPACT;
            case NORTH -> fullCover ? NORTH_FULL : NORTH_COMPACT;
            case EAST -> fullCover ? EAST_FULL : EAST_COMPACT;
            case WEST -> fullCover ? WEST_FULL : WEST_COMPACT;
        };
    }

    protected static boolean isSupportingBlock(BlockGetter level, BlockPos pos, BlockState state) {
        // A neighbour supports the luminator if it passes m_60804_ or is a special supporter, and
        // in both cases fails m_60795_.
        return !state.m_60795_() && (state.m_60804_(level, pos) || isSpecialSupporter(state));
    }

    protected static boolean isSpecialSupporter(BlockState state) {
        Block block = state.m_60734_();

        // Fences, iron fences, cables, reinforced glass and Blocks.f_50058_ count as supports even
        // when not solid, and they get the full-cover shape.
        return block instanceof FenceBlock
                || block instanceof IronFenceBlock
                || block instanceof CableBlock
                || block == IC2Registries.REINFORCED_GLASS.get()
                || block == Blocks.f_50058_;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Delegates so subclasses can override newBlockEntity.
        return this.newBlockEntity(pos, state);
    }
}
