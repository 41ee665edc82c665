/*
 * Climbable scaffolding whose strength property spreads support outward from columns that rest on
 * solid ground. getStrengthFrom takes the best of a grounded-pillar bonus and the strengths of
 * adjacent scaffolds of the same block, then subtracts one, so support fades with each step away.
 * canSurvive refuses placement at -1. Placement or a neighbour change schedules a one-tick update
 * that recomputes strength, writes it when it changes and breaks the block when support is gone.
 * Right-clicking a grounded pillar reinforces it, and left-clicking with scaffolding stacks more
 * on top.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.Tags;
import net.minecraftforge.registries.ForgeRegistries;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.armor.ElectricJetpack;

public class ScaffoldBlock extends Block {
    /**
     * A block resting on a grounded pillar gets standard strength, and reinforcement sets
     * reinforced strength. The wooden reinforced value equals the iron standard value.
     */
    public static final int STANDARD_STRENGTH = 2;
    public static final int STANDARD_IRON_STRENGTH = 5;
    public static final int REINFORCED_STRENGTH = 5;
    public static final int REINFORCED_IRON_STRENGTH = 12;
    public static final int TICK_DELAY = 1;
    /**
     * Both variants share one range, so it must reach the iron reinforced value. compareStrengthTo
     * caps readings at each variant's own maximum.
     */
    public static final IntegerProperty STRENGTH =
            IntegerProperty.m_61631_("strength", 0, REINFORCED_IRON_STRENGTH);
    /**
     * Inset one pixel on each horizontal side so an entity can move into the block, which lets the
     * entity-inside climbing code run.
     */
    private static final VoxelShape COLLISION_SHAPE = Block.m_49796_(1.0D, 0.0D, 1.0D, 15.0D, 16.0D, 15.0D);
    /**
     * Thin full-width slabs at the bottom and top, joined by an inner core.
     */
    private static final VoxelShape SUPPORT_SHAPE =
            Shapes.m_83124_(
                    Block.m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 1.0D, 16.0D),
                    Block.m_49796_(0.0D, 15.0D, 0.0D, 16.0D, 16.0D, 16.0D),
                    Block.m_49796_(1.0D, 1.0D, 1.0D, 15.0D, 15.0D, 15.0D));

    protected boolean iron;
    protected int standardStrength;
    protected int reinforcedStrength;

    public ScaffoldBlock(BlockBehaviour.Properties properties, boolean iron) {
        super(properties);
        this.iron = iron;
        this.standardStrength = iron ? STANDARD_IRON_STRENGTH : STANDARD_STRENGTH;
        this.reinforcedStrength = iron ? REINFORCED_IRON_STRENGTH : REINFORCED_STRENGTH;
        m_49959_(f_49792_.m_61090_().m_61124_(STRENGTH, 0));
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83144_();
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return COLLISION_SHAPE;
    }

    public VoxelShape m_7947_(BlockState state, BlockGetter level, BlockPos pos) {
        return SUPPORT_SHAPE;
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Affects players only. Fall distance is reset, descent is limited to 0.15 per tick, and
        // holding forward lifts the player at 0.2.
        if (entity instanceof Player player) {
            player.m_183634_();
            Vec3 movement = player.m_20184_();
            double motionY = movement.f_82480_;

            if (motionY < -0.15D) {
                motionY = -0.15D;
            }

            if (ElectricJetpack.isForwardKeyDown(player) && motionY < 0.2D) {
                motionY = 0.2D;
            }

            // Writes velocity back only when a clamp changed it, and leaves horizontal motion
            // untouched.
            if (motionY != movement.f_82480_) {
                player.m_20334_(movement.f_82479_, motionY, movement.f_82481_);
            }
        }
    }

    public InteractionResult m_6227_(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit) {
        // Reinforcement requires the main hand and no sneaking; any other use passes on to the
        // item.
        if (hand != InteractionHand.MAIN_HAND || player.m_6144_()) {
            return InteractionResult.PASS;
        }

        ItemStack held = player.m_21120_(hand);
        int reinforcementCost;

        // Iron scaffolds take one iron fence. Wooden ones need at least two wooden rods in the
        // stack and consume two.
        if (iron) {
            if (!held.m_150930_(IC2Registries.IRON_FENCE_ITEM.get())) {
                return InteractionResult.PASS;
            }
            reinforcementCost = 1;
        } else {
            if (!held.m_204117_(Tags.Items.RODS_WOODEN) || held.m_41613_() < 2) {
                return InteractionResult.PASS;
            }
            reinforcementCost = 2;
        }

        // Nothing happens when the block is already reinforced or the column does not reach solid
        // ground.
        if (state.m_61143_(STRENGTH) == reinforcedStrength || !isPillar(level, pos)) {
            return InteractionResult.PASS;
        }

        // The item is consumed and the state changed on the server only, while the returned result
        // reports success on either side.
        if (!level.f_46443_) {
            held.m_41774_(reinforcementCost);
            level.m_7731_(pos, state.m_61124_(STRENGTH, reinforcedStrength), Block.UPDATE_ALL);
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
        // Left-clicking with this scaffold's own item climbs to the first block above that is not
        // this scaffold and places one there.
        if (level.f_46443_) {
            return;
        }

        ItemStack held = player.m_21205_();
        if (!held.m_150930_(m_5456_())) {
            return;
        }

        BlockPos.MutableBlockPos target = pos.m_122032_();
        while (level.m_8055_(target).m_60713_(this)) {
            target.m_122173_(Direction.UP);
        }

        // Stops at the build limit, and also when the target cannot be replaced or the new block
        // could not survive there, such as beyond the reach of support.
        if (target.m_123342_() >= level.m_151558_()) {
            return;
        }

        BlockState replaced = level.m_8055_(target);
        if (!replaced.m_247087_()) {
            return;
        }

        BlockState placement = m_49966_();
        if (!placement.m_60710_(level, target)) {
            return;
        }

        // Players with instant building keep the item. The new block starts at strength 0, and its
        // placement update then sets the real value.
        if (level.m_7731_(target, placement, 3) && !player.m_150110_().f_35937_) {
            held.m_41774_(1);
        }
    }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // A spot is valid when getStrengthFrom gives 0 or more.
        return getStrengthFrom(level, pos) >= 0;
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Skipped when the previous state was this block, so the strength rewrites made by
        // updateSupportState do not trigger another recomputation here.
        if (!oldState.m_60713_(this) && level instanceof ServerLevel serverLevel) {
            updateSupportState(serverLevel, pos, state);
        }
    }

    @Override
    public void m_6861_(
            BlockState state,
            Level level,
            BlockPos pos,
            Block neighborBlock,
            BlockPos neighborPos,
            boolean movedByPiston) {
        // Defers the recheck by TICK_DELAY instead of recomputing inside the neighbour
        // notification, so a chain of changes spreads one step per tick.
        if (!level.f_46443_) {
            level.m_186460_(pos, this, TICK_DELAY);
        }
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        updateSupportState(level, pos, state);
    }

    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.m_60800_(level, pos);
        // A hardness of -1 marks an unbreakable block, which gets no progress.
        if (hardness == -1.0F) {
            return 0.0F;
        }

        // Progress per tick is dig speed / hardness / divisor. With hardness 0.5, dig speed 1 and
        // a harvestable block this gives 1/0.5/30 ≈ 0.067, or about 15 ticks. An unharvestable
        // block takes 100/30 times as long, and holding an ic2 block item adds 1% speed.
        int divisor = canHarvestBlock(state, level, pos, player) ? 30 : 100;
        float digSpeed = player.getDigSpeed(state, pos);

        if (isIc2BlockItem(player.m_21205_())) {
            digSpeed *= 1.01F;
        }

        return digSpeed / hardness / divisor;
    }

    public boolean canHarvestBlock(BlockState state, BlockGetter level, BlockPos pos, Player player) {
        // Wooden scaffolds can be harvested with anything. Iron ones need an ic2 block item in
        // hand or a tool suited to the block.
        if (!iron) {
            return true;
        }

        ItemStack held = player.m_21205_();
        if (isIc2BlockItem(held)) {
            return true;
        }

        return held.m_41735_(state);
    }

    protected static boolean isIc2BlockItem(ItemStack stack) {
        if (!(stack.m_41720_() instanceof BlockItem)) {
            return false;
        }

        // Matches any block item registered under the ic2 namespace.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id != null && "ic2".equals(id.m_135827_());
    }

    @Override
    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Iron keeps the inherited fire values, while wood uses its own.
        return iron ? super.getFireSpreadSpeed(state, level, pos, direction) : 8;
    }

    @Override
    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return iron ? super.getFlammability(state, level, pos, direction) : 20;
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(STRENGTH);
    }

    public int getStandardStrength() {
        return standardStrength;
    }

    public int getReinforcedStrength() {
        return reinforcedStrength;
    }

    /**
     * Walks down through this block until it meets something else, then requires that block to
     * pass both solidity checks. Running below the world bottom means no support. When pos itself
     * is not this block, the block at pos is the one tested.
     */
    public boolean isPillar(LevelReader level, BlockPos pos) {
        BlockPos.MutableBlockPos cursor = pos.m_122032_();
        while (cursor.m_123342_() >= level.m_141937_() && level.m_8055_(cursor).m_60713_(this)) {
            cursor.m_122173_(Direction.DOWN);
        }

        if (cursor.m_123342_() < level.m_141937_()) {
            return false;
        }

        BlockState support = level.m_8055_(cursor);
        return support.m_60815_() && support.m_60838_(level, cursor);
    }

    public int getStrengthFrom(LevelReader level, BlockPos pos) {
        int strength = 0;

        // A scaffold sitting on a grounded pillar, or on the ground itself, gets standardStrength
        // + 1 before the final -1. For wood, a block on the ground gets 3 - 1 = 2. A block beside
        // it gets max(0, 2) - 1 = 1, the next gets 0, and a third step out gives -1, so that block
        // cannot stay.
        if (isPillar(level, pos.m_7495_())) {
            strength = standardStrength + 1;
        }

        // The block below is compared as well. A block stacked on a reinforced wooden column
        // therefore gets that strength minus one, so 5 gives 4, while one on a standard pillar
        // gets max(3, 2) - 1 = 2.
        strength = compareStrengthTo(level, pos.m_7495_(), strength);
        strength = compareStrengthTo(level, pos.m_122029_(), strength);
        strength = compareStrengthTo(level, pos.m_122024_(), strength);
        strength = compareStrengthTo(level, pos.m_122019_(), strength);
        strength = compareStrengthTo(level, pos.m_122012_(), strength);

        return strength - 1;
    }

    protected int compareStrengthTo(LevelReader level, BlockPos pos, int strength) {
        BlockState state = level.m_8055_(pos);
        if (!state.m_60713_(this)) {
            return strength;
        }

        // A block other than this one leaves the running value unchanged; a matching one counts at
        // most reinforcedStrength.
        int neighborStrength = Math.min(state.m_61143_(STRENGTH), reinforcedStrength);
        return Math.max(neighborStrength, strength);
    }

    protected void updateSupportState(ServerLevel level, BlockPos pos, BlockState state) {
        // The scheduled tick may arrive after the block was replaced, and then nothing is done.
        if (!level.m_8055_(pos).m_60713_(this)) {
            return;
        }

        int ownStrength = state.m_61143_(STRENGTH);
        int nextStrength;

        // A reinforced block whose column lost ground contact is downgraded to whatever its
        // neighbours give it, and drops the reinforcement material. A reinforced block still on a
        // grounded column is left alone.
        if (ownStrength >= reinforcedStrength && !isPillar(level, pos)) {
            nextStrength = getStrengthFrom(level, pos);
            m_49840_(level, pos, getReinforcementDrop());
        } else {
            if (ownStrength >= reinforcedStrength) {
                return;
            }

            nextStrength = getStrengthFrom(level, pos);
        }

        // At -1 the block is removed and drops itself. A changed value is written with full
        // updates, which notifies neighbours so they schedule their own rechecks.
        if (nextStrength <= -1) {
            level.m_7471_(pos, false);
            m_49840_(level, pos, new ItemStack(this));
        } else if (nextStrength != ownStrength) {
            level.m_7731_(pos, state.m_61124_(STRENGTH, nextStrength), Block.UPDATE_ALL);
        }
    }

    protected ItemStack getReinforcementDrop() {
        // Returns the same amount that reinforcement consumes: one iron fence, or two of the
        // wooden item.
        return iron ? new ItemStack(IC2Registries.IRON_FENCE_ITEM.get()) : new ItemStack(Items.f_42398_, 2);
    }
}
