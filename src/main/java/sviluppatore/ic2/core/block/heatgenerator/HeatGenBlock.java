/*
 * A single block class serves four heat generator kinds, and the Type given at construction
 * decides which block entity is created and which server ticker drives it. Each state carries a
 * facing and an active flag. Placement turns the front toward the placer, and rotation and
 * mirroring turn the facing. Using the block without sneaking opens the block entity's menu on the
 * server. Replacing the block with a different one drops the generator's inventory before the
 * entity goes away.
 */
package sviluppatore.ic2.core.block.heatgenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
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

public class HeatGenBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING;
    public static final BooleanProperty ACTIVE;
    protected Type type;

    public HeatGenBlock(BlockBehaviour.Properties properties, Type type) {
        super(properties);
        this.type = type;
        // The default state faces north and is inactive; placement then sets the real facing.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
    }

    public Type getType() {
        return this.type;
    }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // Faces opposite the placer's horizontal look, so a player looking north gets a block
        // facing SOUTH, with its front toward them.
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_()).m_61124_(ACTIVE, false);
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation the mirror implies for the current facing, reusing the
        // rotate logic.
        return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Sneak-use returns PASS and opens nothing.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        } else {
            // Only the server opens the screen. The position is written into the buffer that the
            // client-side menu constructor reads.
            if (!level.f_46443_ && player instanceof ServerPlayer) {
                ServerPlayer serverPlayer = (ServerPlayer)player;
                BlockEntity blockEntity = level.m_7702_(pos);
                if (blockEntity instanceof MenuProvider) {
                    MenuProvider menuProvider = (MenuProvider)blockEntity;
                    NetworkHooks.openScreen(serverPlayer, menuProvider, pos);
                }
            }

            // Returns success on the client and consume on the server.
            return InteractionResult.m_19078_(level.f_46443_);
        }
    }

    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        BlockEntity entity;
        // Each type gets its own block entity class; the throw is reached only for a type not
        // listed here.
        switch (this.type) {
            case SOLID:
                entity = new SolidHeatBE(pos, state);
                break;
            case FLUID:
                entity = new FluidHeatBE(pos, state);
                break;
            case RT:
                entity = new RTHeatBE(pos, state);
                break;
            case ELECTRIC:
                entity = new ElectricHeatBE(pos, state);
                break;
            default:
                throw new IncompatibleClassChangeError();
        }

        return entity;
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // The client gets no ticker, so generator logic runs only on the server.
        if (level.f_46443_) {
            return null;
        } else {
            BlockEntityTicker ticker;
            switch (this.type) {
                case SOLID:
                    // The lambda is returned only when the requested entity type is the one
                    // registered for this block's type. Any other type gets null, so the cast
                    // inside never meets a different class.
                    ticker = blockEntityType == IC2Registries.SOLID_HEAT_GENERATOR_BLOCK_ENTITY.get() ? (l, p, s, be) -> {
                        ((SolidHeatBE)be).serverTick();
                    } : null;
                    break;
                case FLUID:
                    ticker = blockEntityType == IC2Registries.FLUID_HEAT_GENERATOR_BLOCK_ENTITY.get() ? (l, p, s, be) -> {
                        ((FluidHeatBE)be).serverTick();
                    } : null;
                    break;
                case RT:
                    ticker = blockEntityType == IC2Registries.RT_HEAT_GENERATOR_BLOCK_ENTITY.get() ? (l, p, s, be) -> {
                        ((RTHeatBE)be).serverTick();
                    } : null;
                    break;
                case ELECTRIC:
                    ticker = blockEntityType == IC2Registries.ELECTRIC_HEAT_GENERATOR_BLOCK_ENTITY.get() ? (l, p, s, be) -> {
                        ((ElectricHeatBE)be).serverTick();
                    } : null;
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }

            return ticker;
        }
    }

    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Drops run only when the block itself changes, not when only its state changes, such as
        // ACTIVE toggling. ElectricHeatBE is checked separately after HeatSourceBE.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof HeatSourceBE) {
                HeatSourceBE generator = (HeatSourceBE)blockEntity;
                generator.dropInventory(level);
            } else if (blockEntity instanceof ElectricHeatBE) {
                ElectricHeatBE generator = (ElectricHeatBE)blockEntity;
                generator.dropInventory(level);
            }
        }

        // The super call comes after the drop, so the block entity is still present to read.
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be declared here for the default state and placement to set them.
        builder.m_61104_(new Property[]{FACING, ACTIVE});
    }

    static {
        FACING = BlockStateProperties.f_61372_;
        ACTIVE = BlockStateProperties.f_61443_;
    }

    public static enum Type {
        SOLID,
        FLUID,
        RT,
        ELECTRIC;
    }
}
