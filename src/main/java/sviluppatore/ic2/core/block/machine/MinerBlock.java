/*
 * Machine block for the miner, with FACING and ACTIVE state properties and a MinerBE holding the
 * machine's behaviour. Placement always starts inactive, and rotating or mirroring changes only
 * FACING. A right-click by a ServerPlayer opens the MinerBE screen, the ticker calls
 * MinerBE.serverTick only while level.f_46443_ is false, and removal by a different block drops
 * the inventory first. Block events are handed on to the MinerBE.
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

public class MinerBlock extends Block implements EntityBlock {
	public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
	public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;
	public MinerBlock( BlockBehaviour.Properties properties) {
		super(properties);
		// Defaults NORTH and inactive; setting them relies on m_7926_ registering both properties.
		this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
	}
	/**
	 * FACING is taken from the placement context rather than the default, and ACTIVE is always
	 * reset to false.
	 */
	@Nullable @Override public BlockState m_5573_( BlockPlaceContext context) { return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_()).m_61124_(ACTIVE, false); }
	@Override public BlockState m_6843_( BlockState state,  Rotation rotation) { return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING))); }
	/**
	 * The mirror is converted into a Rotation of the current facing and applied through the rotate
	 * override.
	 */
	@Override public BlockState m_6943_( BlockState state,  Mirror mirror) { return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING))); }
	@Override public InteractionResult m_6227_( BlockState state,  Level level,  BlockPos pos,  Player player,  InteractionHand hand,  BlockHitResult hit) {
		// Returns PASS before any side check, so no screen is opened.
		if (player.m_6144_()) return InteractionResult.PASS;
		if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
			BlockEntity blockEntity = level.m_7702_(pos);
			// Forge sends pos with the screen request, so the client menu can find this MinerBE
			// again; nothing opens if another block entity is at pos.
			if (blockEntity instanceof MinerBE miner) NetworkHooks.openScreen(serverPlayer, miner, pos);
		}
		// The result depends only on level.f_46443_, not on whether a screen opened.
		return InteractionResult.m_19078_(level.f_46443_);
	}
	public MinerBE newBlockEntity( BlockPos pos,  BlockState state) { return new MinerBE(pos, state); }
	@Nullable @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_( Level level,  BlockState state,  BlockEntityType<T> type) {
		// Matching the registered miner type is what makes the MinerBE cast in the lambda valid;
		// otherwise there is no ticker.
		if (level.f_46443_ || type != IC2Registries.MINER_BLOCK_ENTITY.get()) return null;
		return (tickLevel, tickPos, tickState, blockEntity) -> ((MinerBE)blockEntity).serverTick();
	}
	@Override public void m_6810_( BlockState state,  Level level,  BlockPos pos,  BlockState newState,  boolean movedByPiston) {
		// Only a replacement by a different block drops the inventory, so FACING or ACTIVE changes
		// keep it, and the drop runs before super.
		if (!state.m_60713_(newState.m_60734_())) {
			BlockEntity blockEntity = level.m_7702_(pos);
			if (blockEntity instanceof MinerBE miner) miner.dropInventory(level);
		}
		super.m_6810_(state, level, pos, newState, movedByPiston);
	}
	@Override public boolean m_8133_( BlockState state,  Level level,  BlockPos pos, int id, int param) {
		// The super result is discarded; the answer is false without a MinerBE, otherwise whatever
		// its m_7531_ returns for id and param.
		super.m_8133_(state, level, pos, id, param);
		BlockEntity blockEntity = level.m_7702_(pos);
		return blockEntity instanceof MinerBE miner && miner.m_7531_(id, param);
	}
	/**
	 * Every property the constructor and placement set has to be registered here.
	 */
	@Override protected void m_7926_( StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(FACING, ACTIVE); }
	@Override public BlockEntity m_142194_( BlockPos pos,  BlockState state) { return this.newBlockEntity(pos, state); }
}
