/*
 * Defines a directional machine block that owns a ScannerBE at its position and connects it to the
 * game. Interaction opens the entity's menu through NetworkHooks.openScreen. The ticker calls
 * ScannerBE.serverTick. Replacing the block with a different block drops the entity's inventory
 * first. Placement, rotation and mirroring only set or transform FACING; ACTIVE starts false and
 * no code in this class sets it to anything else.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class ScannerBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public ScannerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state fixes both properties so that any state built without placement
        // context is NORTH and inactive.
        this.m_49959_(
                this.f_49792_.m_61090_()
                        .m_61124_(FACING, Direction.NORTH)
                        .m_61124_(ACTIVE, false)
        );
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // FACING comes from context.m_8125_() passed through m_122424_, and ACTIVE is forced to
        // false, so a newly placed scanner never starts active.
        return this.m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only FACING is transformed; ACTIVE carries over unchanged.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the Rotation that mirror.m_54846_ gives for the current
        // FACING, so it reuses the rotation logic above.
        return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {

        // When m_6144_ is true the block returns PASS before touching the block entity, so no menu
        // opens.
        if (player.m_6144_()) return InteractionResult.PASS;

        // The menu opens only when f_46443_ is false and the player is a ServerPlayer; a missing
        // block entity, or one of another type, opens nothing.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof ScannerBE scanner) {
                NetworkHooks.openScreen(serverPlayer, scanner, pos);
            }
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

     @Nullable
    public ScannerBE newBlockEntity(BlockPos pos, BlockState state) {

        return new ScannerBE(pos, state);
    }

    @Nullable
    @Override // EntityBlock
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        if (level.f_46443_) return null;
        // Any other block entity type gets no ticker, which is what makes the unchecked cast in
        // the lambda below hold.
        if (type != IC2Registries.SCANNER_BLOCK_ENTITY.get()) return null;
        return (worldRef, posRef, stateRef, blockEntity) -> ((ScannerBE) blockEntity).serverTick();
    }

    @Override
    public void m_6810_(BlockState oldState, Level level, BlockPos pos, BlockState newState,
                         boolean isMoving) {
        // Inventory is dropped only when the new state belongs to a different block, so a state
        // change of this same block, such as toggling ACTIVE, keeps the items. This runs before
        // the super call so the entity is read first.
        if (!oldState.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof ScannerBE scanner) {
                scanner.dropInventory(level);
            }
        }
        super.m_6810_(oldState, level, pos, newState, isMoving);
    }

    @Override
    public boolean m_7278_(BlockState state) {
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        // Returns 0 for every state and position, whatever the scanner holds.
        return 0;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) {
        // Both properties must be registered here, or the constructor and placement could not set
        // them.
        b.m_61104_(FACING, ACTIVE);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos blockPos, BlockState blockState) {
        // Delegates to newBlockEntity, so both entry points create the same ScannerBE.
        return newBlockEntity(blockPos, blockState);
    }
}
