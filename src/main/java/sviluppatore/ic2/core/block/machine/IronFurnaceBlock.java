/*
 * Defines a horizontally facing furnace block that opens its furnace screen when used, shows
 * particles on its front while lit, and drops its contents when replaced by a different block.
 * Placement, rotation and mirroring change only the FACING and ACTIVE state properties. A
 * server-side ticker drives the IronFurnaceBE, and the client only draws particles. The block
 * position sent when the screen opens is what the menu reads back on the client to find the same
 * block entity.
 */
package sviluppatore.ic2.core.block.machine;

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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class IronFurnaceBlock extends Block implements EntityBlock {

	public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
	public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

	public IronFurnaceBlock(BlockBehaviour.Properties properties) {
		super(properties);
		// The default state may only use properties registered in m_7926_, and the block starts
		// facing north and unlit.
		m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
	}

	@Nullable
	@Override
	public BlockState m_5573_(BlockPlaceContext context) {
		// The facing is set opposite to the direction the placement context reports, so the front
		// turns toward the placer, and a placed furnace always starts unlit.
		return m_49966_().m_61124_(FACING, context.m_8125_().m_122424_()).m_61124_(ACTIVE, false);
	}

	@Override
	public BlockState m_6843_(BlockState state, Rotation rotation) {
		return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
	}

	@Override
	public BlockState m_6943_(BlockState state, Mirror mirror) {
		// Mirroring is converted into the matching rotation of the current facing and then applied
		// through the rotate override above.
		return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
	}

	@Override
	public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
		// A crouching player gets PASS, and no screen opens.
		if (player.m_6144_()) {
			return InteractionResult.PASS;
		}

		// Only the server opens the screen. NetworkHooks writes pos into the opening data, and
		// IronFurnaceMu.readFurnace reads it back on the client to look up the same block entity.
		if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
			BlockEntity blockEntity = level.m_7702_(pos);
			if (blockEntity instanceof IronFurnaceBE furnace) {
				NetworkHooks.openScreen(serverPlayer, furnace, pos);
			}
		}

		return InteractionResult.m_19078_(level.f_46443_);
	}

	@Override
	public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
		// Particles appear only while ACTIVE is set, and never for a vertical facing.
		if (!state.m_61143_(ACTIVE)) {
			return;
		}

		Direction facing = state.m_61143_(FACING);
		if (facing.m_122434_().m_122478_()) {
			return;
		}

		// x and z start at the block centre, and y falls 0 to 6/16 of a block above the base: a
		// random value of 0.5 gives pos.y + 0.1875.
		double x = pos.m_123341_() + 0.5;
		double y = (double) pos.m_123342_() + random.m_188501_() * 6.0f / 16.0f;
		double z = pos.m_123343_() + 0.5;
		// 0.52 is just past the half-block distance from the centre to the face, so the particle
		// sits outside the front, and lateralOffset spreads it from -0.3 to +0.3 along that face:
		// facing EAST at x = 10 gives particleX 11.02.
		double faceOffset = 0.52;
		double lateralOffset = random.m_188501_() * 0.6f - 0.3f;
		double particleX;
		double particleZ;

		switch (facing) {
			case NORTH:
				particleX = x + lateralOffset;
				particleZ = z - faceOffset;
				break;
			case SOUTH:
				particleX = x + lateralOffset;
				particleZ = z + faceOffset;
				break;
			case WEST:
				particleX = x - faceOffset;
				particleZ = z + lateralOffset;
				break;
			case EAST:
				particleX = x + faceOffset;
				particleZ = z + lateralOffset;
				break;
			default:
				return;
		}

		level.m_7106_(ParticleTypes.f_123762_, particleX, y, particleZ, 0.0, 0.0, 0.0);
		level.m_7106_(ParticleTypes.f_123744_, particleX, y, particleZ, 0.0, 0.0, 0.0);
	}

	public IronFurnaceBE newBlockEntity(BlockPos pos, BlockState state) {
		return new IronFurnaceBE(pos, state);
	}

	@Nullable
	@Override
	public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
		// Only server-side levels get a ticker, and only for the iron furnace block-entity type;
		// the client gets null, so serverTick never runs there.
		return !level.f_46443_ && type == IC2Registries.IRON_FURNACE_BLOCK_ENTITY.get() ? (tickLevel, tickPos, tickState, blockEntity) -> ((IronFurnaceBE) blockEntity).serverTick() : null;
	}

	@Override
	public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
		// State-only changes such as toggling ACTIVE keep the same block, so contents drop only
		// when the block itself changes; this runs before the superclass call, which may remove
		// the block entity.
		if (!state.m_60713_(newState.m_60734_())) {
			BlockEntity blockEntity = level.m_7702_(pos);
			if (blockEntity instanceof IronFurnaceBE furnace) {
				furnace.dropInventory(level);
			}
		}

		super.m_6810_(state, level, pos, newState, movedByPiston);
	}

	@Override
	protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(FACING, ACTIVE);
	}

	@Override
	public BlockEntity m_142194_(BlockPos pos, BlockState state) {
		return newBlockEntity(pos, state);
	}
}
