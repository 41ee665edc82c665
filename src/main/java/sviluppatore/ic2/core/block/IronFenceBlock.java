/*
 * Iron fence block whose four side flags are worked out from the neighbours when it is placed and
 * updated whenever a neighbour changes. Its outline and collision shapes come from two tables of
 * 16 entries, indexed by a 4-bit mask that joins the stored flags with a live check for
 * magnetizers. When a player touches a pole with no fence neighbours, the CHARGE stored in the
 * block state decides what happens. A charged pole loses one charge per touch and pushes a player
 * who is not sneaking upward. A player who is sneaking has a fast fall slowed.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.ItemKey;
import sviluppatore.ic2.core.item.tool.Wrench;

/**
 * Iron fence that connects to itself, vanilla fences and magnetizers. A lone pole carries a
 * {@link #CHARGE} that is spent to lift players touching it.
 */
public class IronFenceBlock extends Block {

    /** Each connection property is {@code true} when the neighbour on that side can be visually connected to. */
    public static final BooleanProperty NORTH = BlockStateProperties.f_61368_;

    public static final BooleanProperty EAST = BlockStateProperties.f_61369_;

    public static final BooleanProperty SOUTH = BlockStateProperties.f_61370_;

    public static final BooleanProperty WEST = BlockStateProperties.f_61371_;

    /** Remaining charge, {@code 0..}{@value #MAX_CHARGE}. While greater than 0 the pole lifts players. */
    public static final IntegerProperty CHARGE = IntegerProperty.m_61631_("charge", 0, 15);

    /** The maximum charge a pole can hold (see {@link #CHARGE}). */
    public static final int MAX_CHARGE = 15;

    /**
     * The four bits form a side mask from 0 to 15 that picks entries in the shape tables. For
     * example, north plus east is 1 | 2 = 3.
     */
    private static final int NORTH_MASK = 1;

    private static final int EAST_MASK = 1 << 1;

    private static final int SOUTH_MASK = 1 << 2;

    private static final int WEST_MASK = 1 << 3;

    /**
     * Indexed by side mask: each set bit stretches the outline from the 6..10 post out to that
     * block edge.
     */
    private static final VoxelShape[] OUTLINE_SHAPES = new VoxelShape[16];

    /**
     * Indexed by side mask like the outline table, but every box reaches height 24 while the
     * outline stops at 16.
     */
    private static final VoxelShape[] COLLISION_SHAPES = new VoxelShape[16];

    static {
        // Worked example: mask 5 (north and south) gives minX 6, maxX 10, minZ 0, maxZ 16, which
        // is a straight north-south bar.
        for (int mask = 0; mask < 16; mask++) {
            double minX = (mask & WEST_MASK) != 0 ? 0.0 : 6.0;
            double maxX = (mask & EAST_MASK) != 0 ? 16.0 : 10.0;
            double minZ = (mask & NORTH_MASK) != 0 ? 0.0 : 6.0;
            double maxZ = (mask & SOUTH_MASK) != 0 ? 16.0 : 10.0;

            OUTLINE_SHAPES[mask] = Block.m_49796_(minX, 0.0, minZ, maxX, 16.0, maxZ);

            // The central post is always present. Arms are added only for sides whose bit is set.
            VoxelShape collision = Block.m_49796_(6.0, 0.0, 6.0, 10.0, 24.0, 10.0);
            if ((mask & (NORTH_MASK | SOUTH_MASK)) != 0) {
                // With only north set, minZ is 0 and maxZ is 10, so the arm runs from the north
                // edge to the far side of the post.
                collision = Shapes.m_83110_(collision, Block.m_49796_(6.0, 0.0, minZ, 10.0, 24.0, maxZ));
            }
            if ((mask & (EAST_MASK | WEST_MASK)) != 0) {
                collision = Shapes.m_83110_(collision, Block.m_49796_(minX, 0.0, 6.0, maxX, 24.0, 10.0));
            }
            COLLISION_SHAPES[mask] = collision;
        }
    }

    public IronFenceBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Each of the five properties must be registered in m_7926_ before it can be given a
        // default here. Every fence starts with no sides and zero charge.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(NORTH, false)
                .m_61124_(EAST, false)
                .m_61124_(SOUTH, false)
                .m_61124_(WEST, false)
                .m_61124_(CHARGE, 0));
    }

    /**
     * Checks the neighbours in the order north, east, south, west. CHARGE keeps its default of 0,
     * so a newly placed fence is uncharged.
     */
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockGetter level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        return this.m_49966_()
                .m_61124_(NORTH, canVisualConnect(level.m_8055_(pos.m_122012_())))
                .m_61124_(EAST, canVisualConnect(level.m_8055_(pos.m_122029_())))
                .m_61124_(SOUTH, canVisualConnect(level.m_8055_(pos.m_122019_())))
                .m_61124_(WEST, canVisualConnect(level.m_8055_(pos.m_122024_())));
    }

    /**
     * Only the flag facing the changed neighbour is recomputed. Up and down changes return the
     * state as it is, and the charge is never touched here.
     */
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return switch (direction) {
            case NORTH -> state.m_61124_(NORTH, canVisualConnect(neighborState));
            case EAST -> state.m_61124_(EAST, canVisualConnect(neighborState));
            case SOUTH -> state.m_61124_(SOUTH, canVisualConnect(neighborState));
            case WEST -> state.m_61124_(WEST, canVisualConnect(neighborState));
            default -> state;
        };
    }

    /**
     * Uses getShapeMask rather than the stored flags alone, so magnetizer sides are also read from
     * the level at call time.
     */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return OUTLINE_SHAPES[getShapeMask(state, level, pos)];
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return COLLISION_SHAPES[getShapeMask(state, level, pos)];
    }

    /**
     * Handles a player touching a lone pole:
     * <ul>
     *   <li>Uncharged: a sneaking player's fall is slowed.</li>
     *   <li>Charged: one charge is spent; a sneaking player's fall is slowed, otherwise the
     *       player is pushed upward, capped lower while the alt key is held and higher with
     *       metal shoes.</li>
     * </ul>
     */
    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Only players are affected, and only on a pole. isPole counts fences alone, so a pole
        // with a magnetizer beside it still counts.
        if (!(entity instanceof Player player) || !isPole(level, pos)) {
            return;
        }

        // Reads the state from the level again and stops if the block there is no longer this one.
        // The charge used below comes from this reading.
        BlockState currentState = level.m_8055_(pos);
        if (!currentState.m_60713_(this)) {
            return;
        }

        int charge = currentState.m_61143_(CHARGE);
        boolean powered = charge > 0;
        boolean metalShoes = hasMetalShoes(player);
        boolean descending = player.m_6144_();
        Vec3 movement = player.m_20184_();
        double motionY = movement.f_82480_;
        // The slow window is -0.25 <= motionY < 1.6. Inside it, m_183634_ is called on the player
        // on every touch, whether or not the pole is charged.
        boolean slow = motionY >= -0.25 && motionY < 1.6;
        if (slow) {
            player.m_183634_();
        }

        if (!powered) {
            // Uncharged: a sneaking player outside the window has vertical speed scaled by 0.9, so
            // -1.0 becomes -0.9.
            if (descending && !slow) {
                player.m_20334_(movement.f_82479_, motionY * 0.9, movement.f_82481_);
            }
            return;
        }

        if (!level.f_46443_) {
            // The charge is written only when f_46443_ is false. A pole at 1 drops to 0 and stops
            // pushing on later touches.
            level.m_7731_(pos, currentState.m_61124_(CHARGE, charge - 1), Block.UPDATE_ALL);
        }

        if (descending) {
            if (!slow) {
                // Charged and sneaking: scaled by 0.8 rather than 0.9, so -1.0 becomes -0.8. No
                // upward push is applied.
                player.m_20334_(movement.f_82479_, motionY * 0.8, movement.f_82481_);
            }
            return;
        }

        // Worked example: 0.0 becomes 0.075, then 0.07725 after the 1.03 boost. -0.5 becomes
        // -0.425 and is not boosted, because the boost applies only once motion is upward.
        motionY += 0.075;
        if (motionY > 0.0) {
            motionY *= 1.03;
        }

        // The cap only limits upward speed. It is 0.1 with the alt key held, 1.5 with metal shoes,
        // and 0.5 otherwise. Math.min leaves negative values unchanged.
        double maxSpeed = Wrench.isAltKeyDown(player) ? 0.1 : (metalShoes ? 1.5 : 0.5);
        player.m_20334_(movement.f_82479_, Math.min(motionY, maxSpeed), movement.f_82481_);
    }

    /**
     * An empty feet slot gives false. Otherwise the result is true for one of three fixed vanilla
     * items or when ItemKey.isMetalArmor accepts the stack.
     */
    public static boolean hasMetalShoes(Player player) {
        ItemStack shoes = player.m_6844_(EquipmentSlot.FEET);
        if (shoes.m_41619_()) {
            return false;
        }
        return shoes.m_150930_(Items.f_42471_)
                || shoes.m_150930_(Items.f_42479_)
                || shoes.m_150930_(Items.f_42467_)
                || ItemKey.isMetalArmor(shoes, player);
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property used in the constructor and in the handlers must be listed here, or
        // setting or reading it on a state fails.
        builder.m_61104_(new Property[]{NORTH, EAST, SOUTH, WEST, CHARGE});
    }

    /**
     * Counts magnetizers as well as fences. connectsToFence does not, so magnetizers affect the
     * shape but not pole detection.
     */
    protected boolean canVisualConnect(BlockState state) {
        Block block = state.m_60734_();
        return block == this
                || block instanceof FenceBlock
                || state.m_60713_(IC2Registries.MAGNETIZER.get());
    }

    /**
     * True only when none of the four horizontal neighbours is this block or a FenceBlock.
     */
    protected boolean isPole(BlockGetter level, BlockPos pos) {
        return !connectsToFence(level.m_8055_(pos.m_122012_()))
                && !connectsToFence(level.m_8055_(pos.m_122029_()))
                && !connectsToFence(level.m_8055_(pos.m_122019_()))
                && !connectsToFence(level.m_8055_(pos.m_122024_()));
    }

    protected boolean connectsToFence(BlockState state) {
        Block block = state.m_60734_();
        return block == this || block instanceof FenceBlock;
    }

    /**
     * Worked example: stored flags north only (1) plus a magnetizer to the east gives 1 | 2 = 3.
     * The outline then spans x 6..16 and z 0..10. Bits that are already set stay set.
     */
    protected int getShapeMask(BlockState state, BlockGetter level, BlockPos pos) {
        int mask = getConnectionMask(state);
        if (level.m_8055_(pos.m_122012_()).m_60713_(IC2Registries.MAGNETIZER.get())) {
            mask |= NORTH_MASK;
        }
        if (level.m_8055_(pos.m_122029_()).m_60713_(IC2Registries.MAGNETIZER.get())) {
            mask |= EAST_MASK;
        }
        if (level.m_8055_(pos.m_122019_()).m_60713_(IC2Registries.MAGNETIZER.get())) {
            mask |= SOUTH_MASK;
        }
        if (level.m_8055_(pos.m_122024_()).m_60713_(IC2Registries.MAGNETIZER.get())) {
            mask |= WEST_MASK;
        }
        return mask;
    }

    /**
     * Turns the four boolean properties into the same bit layout used to index the shape tables.
     */
    protected static int getConnectionMask(BlockState state) {
        int mask = 0;
        if (state.m_61143_(NORTH)) {
            mask |= NORTH_MASK;
        }
        if (state.m_61143_(EAST)) {
            mask |= EAST_MASK;
        }
        if (state.m_61143_(SOUTH)) {
            mask |= SOUTH_MASK;
        }
        if (state.m_61143_(WEST)) {
            mask |= WEST_MASK;
        }
        return mask;
    }
}
