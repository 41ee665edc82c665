/*
 * Thin rubber sheet that hangs between solid blocks or other sheets and bounces entities that fall
 * onto it. It survives while any horizontal neighbour is a solid block or another sheet. A falling
 * entity bounces unless the block below is solid. A living entity removes a sheet that is not held
 * from both ends along either the east–west or the north–south line. SUPPORTED caches a passed
 * weight check and is cleared on every neighbour change so that it gets re-evaluated.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import sviluppatore.ic2.core.util.KeyboardState;

public class RubberSheetBlock extends Block {
    public static final BooleanProperty SUPPORTED = BooleanProperty.m_61465_("supported");
    private static final VoxelShape SHAPE = Block.m_49796_(0.0, 0.0, 0.0, 16.0, 2.0, 16.0);

    public RubberSheetBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(this.f_49792_.m_61090_().m_61124_(SUPPORTED, false));
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83040_();
    }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Only the four horizontal neighbours count; blocks above or below never keep a sheet in
        // place.
        return isBlockSupporter(level, pos.m_122024_()) || isBlockSupporter(level, pos.m_122029_()) || isBlockSupporter(level, pos.m_122012_()) || isBlockSupporter(level, pos.m_122019_());
    }

    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos neighborPos, boolean movedByPiston) {
        if (level.f_46443_) {
            return;
        }

        // Re-reads the state and requires it to still be this block, since another update may
        // already have replaced it.
        BlockState current = level.m_8055_(pos);
        if (!current.m_60713_(this)) {
            return;
        }

        // Clearing SUPPORTED with UPDATE_ALL notifies neighbours, so the reset spreads through
        // connected sheets. The block is checked again afterwards because that write can trigger
        // further changes.
        if (current.m_61143_(SUPPORTED)) {
            current = current.m_61124_(SUPPORTED, false);
            level.m_7731_(pos, current, Block.UPDATE_ALL);
        }

        if (level.m_8055_(pos).m_60713_(this) && !m_7898_(current, level, pos)) {
            level.m_46961_(pos, true);
        }
    }

    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // A sheet lying on a solid block behaves as plain ground, with no bounce and no weight
        // check.
        if (isNormalCube(level, pos.m_7495_())) {
            return;
        }

        // Too little support removes the block without drops; entities that are not living skip
        // this check.
        if (entity instanceof LivingEntity && !canSupportWeight(level, pos, state)) {
            if (!level.f_46443_) {
                level.m_7471_(pos, false);
            }
            return;
        }

        Vec3 movement = entity.m_20184_();
        // Only downward speed faster than 0.4 causes a bounce; slower contact leaves motion
        // unchanged.
        if (movement.f_82480_ > -0.4000000059604645) {
            return;
        }

        entity.f_19789_ = 0.0F;

        // Fall distance was zeroed above, so the landing causes no fall damage. Horizontal speed
        // grows by 1.1, and vertical speed is reversed: 1.3 while jump is held, 0.1 while
        // sneaking, otherwise 0.8, so -1.0 becomes 0.8.
        double x = movement.f_82479_ * 1.100000023841858;
        double y;
        if (entity instanceof Player) {
            Player player = (Player)entity;
            if (KeyboardState.isJumpKeyDown(player)) {
                y = movement.f_82480_ * -1.2999999523162842;
            } else if (player.m_6144_()) {
                y = movement.f_82480_ * -0.10000000149011612;
            } else {
                y = movement.f_82480_ * -0.800000011920929;
            }
        } else {
            y = movement.f_82480_ * -0.800000011920929;
        }

        double z = movement.f_82481_ * 1.100000023841858;
        entity.m_20334_(x, y, z);
        entity.f_19864_ = true;
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[] {SUPPORTED});
    }

    /**
     * Passes when the sheet connects to support both west and east, or both north and south. A
     * pass is cached in SUPPORTED on the server, while a failure is recomputed each time.
     */
    protected boolean canSupportWeight(Level level, BlockPos pos, BlockState state) {
        if (state.m_61143_(SUPPORTED)) {
            return true;
        }

        boolean supported = hasSupport(level, pos, Direction.WEST) && hasSupport(level, pos, Direction.EAST);
        if (!supported) {
            supported = hasSupport(level, pos, Direction.NORTH) && hasSupport(level, pos, Direction.SOUTH);
        }

        if (supported && !level.f_46443_) {
            BlockState current = level.m_8055_(pos);
            if (current.m_60713_(this) && !current.m_61143_(SUPPORTED)) {
                level.m_7731_(pos, current.m_61124_(SUPPORTED, true), Block.UPDATE_ALL);
            }
        }

        return supported;
    }

    // Walks along connected sheets until a solid block or a sheet resting on a solid block is found.
    protected boolean hasSupport(Level level, BlockPos start, Direction direction) {
        // Any block that is neither solid nor a sheet, air included, ends the walk with false. For
        // example, sheet, sheet, stone to the east gives true, while sheet then air gives false.
        for (BlockPos cursor = start; !isNormalCube(level, cursor); cursor = cursor.m_121945_(direction)) {
            if (!level.m_8055_(cursor).m_60713_(this)) {
                return false;
            }

            if (isNormalCube(level, cursor.m_7495_())) {
                return true;
            }
        }

        return true;
    }

    /**
     * Another sheet counts for survival even when nothing solid is nearby.
     */
    protected boolean isBlockSupporter(BlockGetter level, BlockPos pos) {
        return isNormalCube(level, pos) || level.m_8055_(pos).m_60713_(this);
    }

    /**
     * Survival, bouncing and weight support all use this one test, so changing it changes all
     * three together.
     */
    protected static boolean isNormalCube(BlockGetter level, BlockPos pos) {
        return level.m_8055_(pos).m_60804_(level, pos);
    }
}
