/*
 * Defines the solar distiller block, which stores a facing direction and owns a SolarDistillerBE.
 * It opens that entity's menu on use. It drops the entity's inventory when the block is replaced
 * by a different block. It gives a ticker only on the server side, calling serverTick each tick.
 * Facing is set at placement and adjusted by rotate and mirror.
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class DistillerBlock extends Block implements EntityBlock {

	public static final DirectionProperty FACING = BlockStateProperties.f_61372_;

	public DistillerBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// NORTH is only the default state; placement overrides it.
		m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
	}

	@Nullable
	@Override
	public BlockState m_5573_(BlockPlaceContext context) {
		// The stored facing is the opposite of the context's direction.
		return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
	}

	@Override
	public BlockState m_6843_(BlockState state, Rotation rotation) {
		Direction direction = state.m_61143_(FACING);
		// Directions on the vertical axis are left unchanged; horizontal ones are turned by the
		// rotation.
		return direction.m_122434_().m_122478_() ? state : state.m_61124_(FACING, rotation.m_55954_(direction));
	}

	@Override
	public BlockState m_6943_(BlockState state, Mirror mirror) {
		Direction direction = state.m_61143_(FACING);
		// Mirroring is expressed as a rotation derived from the current direction, so it reuses
		// the rotate logic and its vertical-axis exception.
		return direction.m_122434_().m_122478_() ? state : m_6843_(state, mirror.m_54846_(direction));
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// Sneaking players get PASS, which lets the interaction fall through to other handling.
		if (player.m_6144_()) {
			return InteractionResult.PASS;
		}
		if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
			BlockEntity blockEntity = level.m_7702_(pos);
			if (blockEntity instanceof SolarDistillerBE distiller) {
				// The block position passed here is what DistillerMu.readDistiller reads from the
				// buffer to find the same block entity.
				NetworkHooks.openScreen(serverPlayer, distiller, pos);
			}
		}
		// The result is chosen from the same side flag as the check above, so both sides report a
		// consistent result.
		return InteractionResult.m_19078_(level.f_46443_);
	}

	@Override
	public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
		// Inventory is dropped only when the block itself changes, not when only its state (such
		// as facing) changes.
		if (!state.m_60713_(newState.m_60734_())) {
			BlockEntity blockEntity = level.m_7702_(pos);
			if (blockEntity instanceof SolarDistillerBE distiller) {
				distiller.dropInventory(level);
			}
		}
		// Super runs after the drop because the block entity must still be present to read its
		// inventory.
		super.m_6810_(state, level, pos, newState, moving);
	}

	public SolarDistillerBE newBlockEntity(BlockPos pos, BlockState state) {
		return new SolarDistillerBE(pos, state);
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
		// The ticker exists only when f_46443_ is false and the type is the distiller's, so the
		// cast inside the lambda matches the registered type.
		if (!level.f_46443_ && type == IC2Registries.SOLAR_DISTILLER_BLOCK_ENTITY.get()) {
			return (tickLevel, tickPos, tickState, blockEntity) -> ((SolarDistillerBE) blockEntity).serverTick();
		}
		return null;
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(FACING);
	}

	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state) {
		// Delegates to newBlockEntity so both paths create the same concrete SolarDistillerBE.
		return newBlockEntity(pos, state);
	}
}
