/*
 * Implements the block-cutter machine block. Its state carries a FACING direction and an ACTIVE
 * flag. It creates a BlockCutterBE at its position, opens that block entity's menu when a player
 * uses it, and runs the entity's serverTick only on the server. The block entity owns the
 * inventory, and this block asks it to drop that inventory when the block is replaced by a
 * different block.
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

public class BlockCutterBlock extends Block implements EntityBlock {

    /**
     * FACING and ACTIVE must both be registered in the state definition builder below, or setting
     * them on a state fails.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public BlockCutterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces NORTH with ACTIVE false, and placement and the builder below
        // rely on both properties being present.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
    }

	@Override
	@Nullable
	public BlockState m_5573_(BlockPlaceContext context) {
		// Placement takes FACING from the placing context and always starts inactive, so a fresh
		// machine never shows as running before its block entity ticks.
		return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_()).m_61124_(ACTIVE, false);
	}

	@Override
	public BlockState m_6843_(BlockState state, Rotation rotation) {
		Direction facing = state.m_61143_(FACING);

		// Facings whose axis passes this check are returned unchanged, so rotation only turns the
		// other facings, and the mirror method below inherits the same early return.
		if (facing.m_122434_().m_122478_())
			return state;

		return state.m_61124_(FACING, rotation.m_55954_(facing));
	}

	@Override
	public BlockState m_6943_(BlockState state, Mirror mirror) {
		Direction facing = state.m_61143_(FACING);

		if (facing.m_122434_().m_122478_())
			return state;

		// Mirroring is turned into a rotation and handed to the rotate method, so the same axis
		// check applies there too.
		return this.m_6843_(state, mirror.m_54846_(facing));
	}

	@Override
	public InteractionResult m_6227_(
		BlockState state, Level level, BlockPos pos,
		Player player, InteractionHand hand, BlockHitResult hit
	) {
		// Returning PASS when this player check is true lets the interaction fall through instead
		// of opening the menu.
		if (player.m_6144_())
			return InteractionResult.PASS;

		// Only the server opens the screen, and NetworkHooks.openScreen writes pos into the buffer
		// that the client-side BlockCutterMu constructor reads back.
		if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
			BlockEntity blockEntity = level.m_7702_(pos);

			// If the block entity is missing or of another type, nothing opens, but the result
			// below is still reported.
			if (blockEntity instanceof BlockCutterBE blockCutterBE)
				NetworkHooks.openScreen(serverPlayer, blockCutterBE, pos);
		}
		// The result is derived from the same level flag tested above, so client and server each
		// report the interaction from their own side.
		return  InteractionResult.m_19078_(level.f_46443_);
	}

	@Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Items drop only when the new state belongs to a different block, so changing FACING or
        // ACTIVE keeps the inventory in place.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity blockEntity = level.m_7702_(pos);
			if (blockEntity instanceof BlockCutterBE blockCutterBE)
				blockCutterBE.dropInventory(level);
        }

        // The super call comes after dropping, while the block entity can still be looked up at
        // pos.
        super.m_6810_(state, level, pos, newState, moving);
    }

    public BlockCutterBE newBlockEntity(BlockPos pos, BlockState state) {
		return new BlockCutterBE(pos, state);
	}

	@Override
	@Nullable
	public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
		// The type comparison guarantees the cast inside the lambda, and client levels or other
		// types get null and so no ticker.
		if (!level.f_46443_ && type == IC2Registries.BLOCK_CUTTER_BLOCK_ENTITY.get())
			return (tickLevel, tickPos, tickState, blockEntity) -> ((BlockCutterBE) blockEntity).serverTick();
		
		return null;		
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		// Both properties are listed here, and leaving either out makes the constructor's default
		// state fail.
		builder.m_61104_(FACING, ACTIVE);
	}
	
	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state) { return newBlockEntity(pos, state); }	
	
}
