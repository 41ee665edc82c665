/*
 * Provides a placeable dynamite block that turns into a DynamiteEntity with a fuse whenever it is
 * set off. Placement and neighbour updates pick or re-check the facing's support through
 * hasSupport. When that support is lost, the block is removed if another facing still has support,
 * and otherwise it is primed with a short silent fuse. Ignition from the m_276867_ check, from
 * m_5707_ with a player, or from igniteFromRemote uses a fuse of 40 and plays a sound, while
 * explosions and unsupported blocks use a silent fuse of 5. Every spawn goes through spawnPrimed,
 * and primeAndRemove also removes the block after spawning.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class DynamiteBlock extends Block {

    /**
     * FACING accepts every direction except DOWN, so a stored state holds UP or one of the four
     * horizontal sides.
     */
    public static final DirectionProperty FACING = DirectionProperty.m_61546_("facing", dir -> {
        return dir != Direction.DOWN;
    });
    /**
     * The floor box spans 6.4 to 9.6 on both horizontal axes and rises from 0 to 9.6. Each side
     * box instead touches one outer face, on the side opposite its name: EAST at x 0, WEST at x
     * 16, SOUTH at z 0 and NORTH at z 16.
     */
    private static final VoxelShape FLOOR_SHAPE = m_49796_(6.4D, 0.0D, 6.4D, 9.6D, 9.6D, 9.6D);
    private static final VoxelShape EAST_SHAPE = m_49796_(0.0D, 3.2D, 5.6D, 4.8D, 12.8D, 10.4D);
    private static final VoxelShape WEST_SHAPE = m_49796_(11.2D, 3.2D, 5.6D, 16.0D, 12.8D, 10.4D);
    private static final VoxelShape SOUTH_SHAPE = m_49796_(5.6D, 3.2D, 0.0D, 10.4D, 12.8D, 4.8D);
    private static final VoxelShape NORTH_SHAPE = m_49796_(5.6D, 3.2D, 11.2D, 10.4D, 12.8D, 16.0D);

    public DynamiteBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces UP, which maps to FLOOR_SHAPE.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.UP));
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        VoxelShape shape;
        // DOWN shares the UP and default branch, so any facing outside the four sides yields
        // FLOOR_SHAPE.
        switch (state.m_61143_(FACING)) {
            case EAST:
                shape = EAST_SHAPE;
                break;
            case WEST:
                shape = WEST_SHAPE;
                break;
            case SOUTH:
                shape = SOUTH_SHAPE;
                break;
            case NORTH:
                shape = NORTH_SHAPE;
                break;
            case DOWN:
            case UP:
            default:
                shape = FLOOR_SHAPE;
        }

        return shape;
    }

    /**
     * This shape ignores state and position, so every facing returns the same Shapes.m_83040_()
     * value.
     */
    public VoxelShape m_5939_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return Shapes.m_83040_();
    }

    public boolean m_7898_(BlockState state, LevelReader world, BlockPos pos) {
        // Only the stored facing is tested, so the check fails once that side loses support, even
        // if another side could hold the block.
        Direction dir = state.m_61143_(FACING);
        return hasSupport(world, pos, dir);
    }

    /**
     * The clicked face is used when it is not DOWN and has support. Otherwise the search falls
     * back to findPlacementState. For example, clicking a block's underside gives DOWN, so the
     * fallback runs and takes UP first if UP has support. A null result means no facing qualifies.
     */
    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        Direction clicked = context.m_43719_();
        if (clicked != Direction.DOWN && hasSupport(level, pos, clicked)) {
            return this.m_49966_().m_61124_(FACING, clicked);
        } else {
            return this.findPlacementState(level, pos);
        }
    }

    @Nullable
    public BlockState findPlacementState(LevelReader level, BlockPos pos) {
        // The array order sets priority: UP, then EAST, WEST, SOUTH and NORTH. The first supported
        // facing wins, and hasAnySupport tests the same five facings.
        Direction[] directions = new Direction[]{Direction.UP, Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH};

        for (Direction dir : directions) {
            if (hasSupport(level, pos, dir)) {
                return this.m_49966_().m_61124_(FACING, dir);
            }
        }

        return null;
    }

    public void m_6807_(BlockState state, Level world, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.m_6807_(state, world, pos, oldState, isMoving);
        // Only an old state that fails m_60713_ against this block reacts, so state changes within
        // this block do not re-trigger.
        if (!oldState.m_60713_(state.m_60734_())) {
            if (world.m_276867_(pos)) {
                primeAndRemove(world, pos, null, 40, true);
            } else if (!hasAnySupport(world, pos)) {
                primeAndRemove(world, pos, null, 5, false);
            }
        }
    }

    public void m_6861_(BlockState state, Level world, BlockPos pos, Block block, BlockPos neighborPos, boolean isMoving) {
        if (!world.f_46443_) {
            // A neighbour whose default state passes m_60803_, together with m_276867_ at this
            // position, ignites the block with fuse 40 and a sound. The early return skips the
            // support check.
            if (block.m_49966_().m_60803_() && world.m_276867_(pos)) {
                primeAndRemove(world, pos, null, 40, true);
                return;
            }

            Direction dir = state.m_61143_(FACING);
            if (!hasSupport(world, pos, dir)) {
                // If another facing could still hold the block, it is only removed through m_7471_
                // and no entity spawns. Otherwise it is primed with fuse 5.
                if (hasAnySupport(world, pos)) {
                    world.m_7471_(pos, false);
                } else {
                    primeAndRemove(world, pos, null, 5, false);
                }
            }

        }
    }

    public void m_5707_(Level world, BlockPos pos, BlockState state, Player player) {
        if (!world.f_46443_) {
            // The player becomes the igniter. This path removes nothing itself and leaves the
            // block to the super call that follows.
            spawnPrimed((ServerLevel) world, pos, player, 40, true);
        }

        super.m_5707_(world, pos, state, player);
    }

    public void m_7592_(Level world, BlockPos pos, Explosion explosion) {
        if (!world.f_46443_) {
            // The explosion's m_252906_ value is passed as igniter, and the short silent fuse of 5
            // makes chained blocks go off quickly.
            spawnPrimed((ServerLevel) world, pos, explosion.m_252906_(), 5, false);
        }

    }

    /**
     * This gives outside callers the same fuse-40-with-sound path, with their own igniter.
     */
    public void igniteFromRemote(Level world, BlockPos pos, @Nullable LivingEntity igniter) {
        primeAndRemove(world, pos, igniter, 40, true);
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{FACING});
    }

    protected static boolean hasSupport(LevelReader level, BlockPos pos, Direction dir) {
        // Support for dir is judged from the neighbour reached by stepping from pos along
        // dir.m_122424_(), using that neighbour's m_60838_ test at its own position.
        BlockPos check = pos.m_121945_(dir.m_122424_());
        return level.m_8055_(check).m_60838_(level, check);
    }

    protected static boolean hasAnySupport(LevelReader level, BlockPos pos) {
        return hasSupport(level, pos, Direction.UP) || hasSupport(level, pos, Direction.EAST) || hasSupport(level, pos, Direction.WEST) || hasSupport(level, pos, Direction.SOUTH) || hasSupport(level, pos, Direction.NORTH);
    }

    protected static void primeAndRemove(Level world, BlockPos pos, @Nullable LivingEntity igniter, int fuse, boolean sound) {
        // Nothing happens when f_46443_ is true. On the other side the entity is spawned before
        // the block is removed.
        if (!world.f_46443_) {
            spawnPrimed((ServerLevel) world, pos, igniter, fuse, sound);
            world.m_7471_(pos, false);
        }

    }

    protected static void spawnPrimed(ServerLevel world, BlockPos pos, @Nullable LivingEntity igniter, int fuse, boolean sound) {
        // The entity starts at the centre of the block cell, 0.5 in from the cell's corner on each
        // axis.
        DynamiteEntity dynamite = new DynamiteEntity((EntityType)IC2Registries.DYNAMITE_ENTITY.get(), world, (double)pos.m_123341_() + 0.5D, (double)pos.m_123342_() + 0.5D, (double)pos.m_123343_() + 0.5D, igniter);
        // This replaces the constructor's DEFAULT_FUSE of 100 with the caller's 40 or 5.
        dynamite.setFuse(fuse);
        world.m_7967_(dynamite);
        if (sound) {
            world.m_6263_((Player)null, dynamite.m_20185_(), dynamite.m_20186_(), dynamite.m_20189_(), SoundEvents.f_12512_, SoundSource.BLOCKS, 1.0F, 1.0F);
        }

    }
}
