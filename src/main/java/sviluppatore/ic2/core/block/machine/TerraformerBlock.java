/*
 * Defines the terraformer block, which carries FACING and ACTIVE and creates a TerraformerBE that
 * is ticked only where the level's f_46443_ flag is clear. Right-click inserts a held blueprint or
 * ejects the current one. Replacing the block with a different block drops the blueprint. Block
 * events are forwarded to the entity, so ACTIVE changes reach the client handler.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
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

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.ITerraformingBP;

public class TerraformerBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public TerraformerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces NORTH and starts inactive, which matches the teleporter block.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(ACTIVE, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Placement always starts inactive. ACTIVE then changes only through
        // TerraformerBE.updateActiveState.
        return this.m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(ACTIVE, false);
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is turned into a rotation and reuses m_6843_.
        return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        BlockEntity blockEntity = level.m_7702_(pos);
        if (!(blockEntity instanceof TerraformerBE terraformer)) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.m_21120_(hand);
        if (held.m_41619_()) {
            terraformer.ejectBlueprint();
            return InteractionResult.CONSUME;
        }
        if (!(held.m_41720_() instanceof ITerraformingBP)) {
            return InteractionResult.PASS;
        }

        // Exactly one item moves into the machine. For example, a held stack of 3 leaves 2 in the
        // hand, and any blueprint already inside is ejected by insertBlueprint.
        ItemStack blueprint = held.m_41777_();
        blueprint.m_41764_(1);
        terraformer.insertBlueprint(blueprint);
        held.m_41774_(1);
        return InteractionResult.CONSUME;
    }

    public TerraformerBE newBlockEntity(BlockPos pos, BlockState state) {
        return new TerraformerBE(pos, state);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return this.newBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the f_46443_ side, so the client learns about ACTIVE only
        // through block events and update tags.
        return level.f_46443_ || type != IC2Registries.TERRAFORMER_BLOCK_ENTITY.get()
                ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<TerraformerBE>)
                        (tickLevel, pos, st, blockEntity) -> blockEntity.serverTick();
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The blueprint drops only when the block becomes a different block. State-only changes
        // such as toggling ACTIVE keep it.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof TerraformerBE terraformer) {
                terraformer.dropBlueprint(level);
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        // The result of super is ignored. The event counts as handled only if a TerraformerBE is
        // present and accepts the id.
        super.m_8133_(state, level, pos, id, param);
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity instanceof TerraformerBE terraformer && terraformer.m_7531_(id, param);
    }

    @Override
    public boolean m_7278_(BlockState state) {
        return true;
    }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        // Always reports 0, whatever the blueprint or ACTIVE state.
        return 0;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, ACTIVE);
    }
}
