/*
 * Defines a charging-pad block with a facing and an on/off state, and leaves the concrete block
 * entity and its type to subclasses through two abstract factories. When placed by a player, the
 * pad takes its facing from the player's look. When placed from an item, it copies energy from the
 * stack into the new ChargepadBE. Using the block opens the block entity's screen, and a player
 * touching the block is reported to the block entity through two contact hooks. The block entity
 * decides the redstone output, and the ticker hands each tick to its serverTick, while ACTIVE only
 * gates the particle effect here.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public abstract class ChargepadBlock extends Block implements EntityBlock {

    /**
     * FACING and ACTIVE are the two properties registered in m_7926_, so every state this block
     * produces carries both.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    /**
     * Full-width box 0.95 high, returned by both shape methods, so the top sits slightly below a
     * full block.
     */
    private static final VoxelShape SHAPE = Shapes.m_83048_(0, 0, 0, 1, 0.95, 1);

    /**
     * tier, output and maxStorage are fixed by the subclass through the constructor and are only
     * exposed through getters here.
     */
    protected int tier;
    protected int output;
    protected int maxStorage;

    protected ChargepadBlock(BlockBehaviour.Properties properties, int tier, int output, int maxStorage) {
        super(properties);
        this.tier = tier;
        this.output = output;
        this.maxStorage = maxStorage;
        // The starting state faces SOUTH with ACTIVE false, and placement replaces FACING.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH).m_61124_(ACTIVE, false));
    }

    public int getTier() { return tier; }
    public int getOutput() { return output; }
    public int getMaxStorage() { return maxStorage; }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Player player = context.m_43723_();
        Direction facing;
        // With no player in the placement context the pad faces DOWN.
        if (player == null) {
            facing = Direction.DOWN;
        } else {
            // A rounded m_146909_() of -65 or less faces the pad DOWN; otherwise the horizontal
            // facing comes from m_146908_() split into four quarter turns.
            int rot = Math.round(player.m_146909_());
            if (rot <= -65) {
                facing = Direction.DOWN;
            } else {
                // The & 3 maps any int, negatives included, into 0..3, so the default branch is
                // never reached; for example a result of -1 becomes 3 and gives WEST.
                int i = Mth.m_14107_(player.m_146908_() * 4.0F / 360.0F + 0.5) & 3;
                facing = switch (i) {
                    case 0 -> Direction.NORTH;
                    case 1 -> Direction.EAST;
                    case 2 -> Direction.SOUTH;
                    case 3 -> Direction.WEST;
                    default -> Direction.NORTH;
                };
            }
        }
        // ACTIVE always starts false on a freshly placed pad, whatever its facing.
        return this.m_49966_().m_61124_(FACING, facing).m_61124_(ACTIVE, false);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Energy is copied from the placed stack only when f_46443_ is false, and only if the
        // block entity at pos is a ChargepadBE.
        if (level.f_46443_) return;

        BlockEntity be = level.m_7702_(pos);
        if (be instanceof ChargepadBE chargepad) {
            chargepad.loadEnergyFromItem(stack);
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When m_6144_ is true, PASS is returned before any screen logic runs.
        if (player.m_6144_()) return InteractionResult.PASS;

        // The screen opens only when f_46443_ is false and the player is a ServerPlayer, and pos
        // is passed along as extra data that ChargepadMu's buffer constructor reads back.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof ChargepadBE chargepad) {
                NetworkHooks.openScreen(serverPlayer, chargepad, pos);
            }
        }

        // The result depends only on f_46443_, whether or not a screen was opened.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // This hook and m_141947_ both pass a Player to playerStandsAt, so the same player can be
        // reported through either path.
        if (!level.f_46443_ && entity instanceof Player player) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof ChargepadBE chargepad) {
                chargepad.playerStandsAt(player);
            }
        }
        super.m_7892_(state, level, pos, entity);
    }

    @Override
    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
        if (!level.f_46443_ && entity instanceof Player player) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof ChargepadBE chargepad) {
                chargepad.playerStandsAt(player);
            }
        }
        super.m_141947_(level, pos, state, entity);
    }

    @Override
    public boolean m_7899_(BlockState state) {
        // Always true; the strength itself comes from m_6378_, which asks the block entity.
        return true;
    }

    @Override
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The signal is 15 while the ChargepadBE reports isEmittingRedstone and 0 otherwise, also
        // 0 when no ChargepadBE is at pos; direction is ignored.
        BlockEntity be = level.m_7702_(pos);
        if (be instanceof ChargepadBE chargepad) {
            return chargepad.isEmittingRedstone() ? 15 : 0;
        }
        return 0;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource rand) {
        // Particles appear only while ACTIVE is true.
        if (!state.m_61143_(ACTIVE)) return;

        // Each call spawns 20 particles offset randomly from pos, with y raised by an extra 0.9,
        // each moving with vertical speed 0.1 and no sideways speed.
        int count = 20;
        while (count > 0) {
            double px = pos.m_123341_() + rand.m_188500_();
            double py = pos.m_123342_() + 0.9 + rand.m_188500_();
            double pz = pos.m_123343_() + rand.m_188500_();
            level.m_7106_((ParticleOptions) IC2Registries.CHARGEPAD_PARTICLE.get(), px, py, pz, 0, 0.1, 0);
            count--;
        }
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // The inventory is dropped only when f_46443_ is false and state.m_60713_ is false for
        // newState's block, and the drop happens before super is called.
        if (!level.f_46443_ && !state.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof ChargepadBE chargepad) {
                chargepad.dropInventory(level);
            }
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Subclasses create the block entity, and its type must equal
        // getChargepadBlockEntityType(), or the ticker below is never returned for it.
        return createChargepadBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        BlockEntityType<? extends ChargepadBE> chargepadType = getChargepadBlockEntityType();
        // A ticker is returned only when f_46443_ is false and type is this pad's type, which is
        // what makes the cast in the lambda hold; every other case gets null.
        if (!level.f_46443_ && type == chargepadType) {
            return (lvl, pos, st, blockEntity) -> ((ChargepadBE) blockEntity).serverTick();
        }
        return null;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ACTIVE);
    }

    /**
     * Each subclass pairs this factory with the matching type returned by
     * getChargepadBlockEntityType.
     */
    protected abstract ChargepadBE createChargepadBlockEntity(BlockPos pos, BlockState state);

    protected abstract BlockEntityType<? extends ChargepadBE> getChargepadBlockEntityType();
}
