/*
 * Keeps a directional block tied to a PatternStoreBE. Placement sets FACING from the placement
 * context, and rotation and mirroring turn FACING. A non-sneaking use opens the store's menu on
 * the side where level.f_46443_ is false. When the block is placed from an item, the store reads
 * that item's tag back. When the block is replaced by a different block, the store drops its
 * inventory before the base removal runs.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * The pattern storage block. Its PatternStoreBE keeps the patterns; it does not tick. A block
 * placed from an item that carries a pattern list (the wrench drop) gets those patterns back.
 */
public class PatternStoreBlock extends Block implements EntityBlock {
    /**
     * FACING is the only state property; it is registered in the state definition below and
     * defaults to NORTH in the constructor.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public PatternStoreBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING must be listed by the state definition builder below, or setting it on the
        // default state fails.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation the mirror gives for the current facing, then
        // applied through the rotation method above.
        return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);

        // The patterns written by getWrenchDrop come back on the server.
        if (!level.f_46443_ && level.m_7702_(pos) instanceof PatternStoreBE store) {
            // The item's whole tag goes to readContents unchanged; the store is then marked
            // changed so the restored patterns are saved.
            store.readContents(stack.m_41783_());
            store.m_6596_();
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Returning PASS lets the interaction go on to other handlers, such as the held item.
        if (player.m_6144_()) {
            return InteractionResult.PASS;
        }

        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer && level.m_7702_(pos) instanceof PatternStoreBE store) {
            NetworkHooks.openScreen(serverPlayer, store, pos);
        }

        // The result is built from level.f_46443_ alone, so it is the same whether or not a store
        // was found.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only the disk drops, and only when the block itself goes; the patterns are lost unless
        // the block was taken with a wrench.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof PatternStoreBE store) {
            store.dropInventory(level);
        }

        // The base removal runs after the drop, while the store can still be looked up at pos.
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PatternStoreBE(pos, state);
    }
}
