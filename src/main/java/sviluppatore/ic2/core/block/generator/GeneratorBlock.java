/*
 * Block for the generator that keeps FACING and ACTIVE in its state and creates GeneratorBE as its
 * block entity. It opens the generator's menu on use and supplies a ticker that calls serverTick.
 * It also forwards block events to the block entity and drops its inventory when the block is
 * replaced. GeneratorBE.setActive writes ACTIVE, and the particle method here reads it.
 */
package sviluppatore.ic2.core.block.generator;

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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class GeneratorBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public GeneratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces NORTH and is inactive; placement overrides the facing.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
    }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // ACTIVE starts false, so a new block does not show as running until a tick burns fuel.
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_()).m_61124_(ACTIVE, false);
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation for the current facing and handled by the rotate
        // method above.
        return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        // The screen is opened on the server for a ServerPlayer. GeneratorBE is the MenuProvider,
        // so it supplies the title and the GeneratorMu menu.
        if (!level.f_46443_ && player instanceof ServerPlayer) {
            ServerPlayer serverPlayer = (ServerPlayer)player;
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof GeneratorBE) {
                GeneratorBE generator = (GeneratorBE)blockEntity;
                NetworkHooks.openScreen(serverPlayer, generator, pos);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!state.m_61143_(ACTIVE)) {
            return;
        }
        Direction facing = state.m_61143_(FACING);
        // Returns for a facing whose axis passes m_122478_; the switch default also returns for
        // any other case.
        if (facing.m_122434_().m_122478_()) {
            return;
        }
        double x = (double)pos.m_123341_() + 0.5;
        // Height is random between the block's base and 6/16 = 0.375 above it.
        double y = (double)pos.m_123342_() + random.m_188501_() * 6.0f / 16.0f;
        double z = (double)pos.m_123343_() + 0.5;
        double faceOffset = 0.52;
        // The lateral offset lies in [-0.3, 0.3), and 0.52 places the particle just past the face.
        // For example, facing EAST at x 10 gives particleX = 10.5 + 0.52 = 11.02.
        double lateralOffset = (double)(random.m_188501_() * 0.6f - 0.3f);
        double particleX = x;
        double particleZ = z;
        switch (facing) {
            case NORTH: {
                particleX += lateralOffset;
                particleZ -= faceOffset;
                break;
            }
            case SOUTH: {
                particleX += lateralOffset;
                particleZ += faceOffset;
                break;
            }
            case WEST: {
                particleX -= faceOffset;
                particleZ += lateralOffset;
                break;
            }
            case EAST: {
                particleX += faceOffset;
                particleZ += lateralOffset;
                break;
            }
            default: {
                return;
            }
        }
        // Two particle types are spawned at the same point with zero velocity.
        level.m_7106_(ParticleTypes.f_123762_, particleX, y, particleZ, 0.0, 0.0, 0.0);
        level.m_7106_(ParticleTypes.f_123744_, particleX, y, particleZ, 0.0, 0.0, 0.0);
    }

    public GeneratorBE newBlockEntity(BlockPos pos, BlockState state) {
        return new GeneratorBE(pos, state);
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Levels with f_46443_ set, or a different block entity type, get null and so no ticker.
        // The cast is guarded by the type check.
        if (!level.f_46443_ && type == IC2Registries.GENERATOR_BLOCK_ENTITY.get()) {
            return (level1, pos, state1, blockEntity) -> ((GeneratorBE)blockEntity).serverTick();
        }
        return null;
    }

    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        // The super result is discarded. The event goes to GeneratorBE.m_7531_, and the method
        // returns false when no generator sits at the position.
        super.m_8133_(state, level, pos, id, param);
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity instanceof GeneratorBE ? ((GeneratorBE)blockEntity).m_7531_(id, param) : false;
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The inventory is dropped only when m_60713_ fails for the new state's block.
        // dropInventory empties each slot as it spawns it, so the stacks are not dropped twice.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof GeneratorBE) {
                GeneratorBE generator = (GeneratorBE)blockEntity;
                generator.dropInventory(level);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here because the constructor default, placement,
        // rotation and GeneratorBE read or set them.
        builder.m_61104_(new Property[]{FACING, ACTIVE});
    }

    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Delegates to newBlockEntity so both creation paths build the same GeneratorBE.
        return this.newBlockEntity(pos, state);
    }
}
