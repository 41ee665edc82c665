/*
 * Defines a transformer block whose state holds a FACING direction and an ACTIVE flag. FACING is
 * picked from the placing player's view angles, and rotation and mirroring turn it unless its axis
 * passes the m_122478_ check. Using the block on the server opens the HVTransformerBE screen and
 * sends the position that HVTransformerMu reads back. A server-only ticker drives
 * HVTransformerBE.serverTick.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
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

public class HVTransformerBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public HVTransformerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Both properties must already be in the state definition built by m_7926_ before they can
        // be set here; the default faces UP and starts inactive.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.UP).m_61124_(ACTIVE, false));
    }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        Player player = context.m_43723_();
        // With no player the block faces UP. Otherwise a rounded first angle of 65 or more gives
        // UP, -65 or less gives DOWN, and anything between picks a side from the second angle.
        Direction facing = player == null
                ? Direction.UP
                : (Math.round(player.m_146909_()) >= 65
                ? Direction.UP
                : (Math.round(player.m_146909_()) <= -65
                ? Direction.DOWN
                : switch ((Mth.m_14107_(player.m_146908_() * 4.0F / 360.0F + 0.5) & 3)) {
            // The second angle is scaled so each quarter turn is one step, offset by half a step,
            // and masked with 3 so that negative values also land in 0..3; a converted value of -1
            // becomes 3 and gives WEST.
            case 0 -> Direction.NORTH;
            case 1 -> Direction.EAST;
            case 2 -> Direction.SOUTH;
            case 3 -> Direction.WEST;
            // The mask already limits the value to 0..3, but a switch expression over an int must
            // still be exhaustive.
            default -> Direction.NORTH;
        }));
        return this.m_49966_().m_61124_(FACING, facing).m_61124_(ACTIVE, false);
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        Direction facing = state.m_61143_(FACING);
        // Facings whose axis passes m_122478_ are returned unchanged; all others are turned by the
        // rotation.
        return facing.m_122434_().m_122478_() ? state : state.m_61124_(FACING, rotation.m_55954_(facing));
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        Direction facing = state.m_61143_(FACING);
        // Mirroring is turned into a rotation derived from the current facing and sent through
        // m_6843_, so it shares that method's skip for m_122478_ axes.
        return facing.m_122434_().m_122478_() ? state : this.m_6843_(state, mirror.m_54846_(facing));
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When m_6144_ is true for the player, the click is passed on without opening anything.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }

        // NetworkHooks.openScreen with a BlockPos writes that position into the extra data, and
        // HVTransformerMu.readTransformer reads it to find the block entity.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof HVTransformerBE transformer) {
                NetworkHooks.openScreen(serverPlayer, transformer, pos);
            }
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new HVTransformerBE(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The type check is what makes the cast in the lambda hold; returning null leaves other
        // cases unticked.
        if (!level.f_46443_ && type == IC2Registries.HV_TRANSFORMER_BLOCK_ENTITY.get()) {
            return (tickLevel, tickPos, tickState, blockEntity) -> ((HVTransformerBE) blockEntity).serverTick();
        }
        return null;
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{FACING, ACTIVE});
    }
}
