/*
 * Machine block whose state holds only FACING and ACTIVE, while the work is done by a
 * MetalFormerBE at the same position. Placement, rotation and mirroring change only FACING, and
 * ACTIVE is only ever set to false here. A right-click by a ServerPlayer opens the block entity's
 * screen through Forge. The ticker runs MetalFormerBE.serverTick while level.f_46443_ is false,
 * and replacing the block with a different one makes the block entity drop its inventory before
 * the normal removal runs.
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

public class MetalFormerBlock extends Block implements EntityBlock {
	public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
	public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;
	public MetalFormerBlock( BlockBehaviour.Properties properties) {
		super(properties);
		// This works only because m_7926_ registers both properties; the default state faces NORTH
		// and is inactive.
		this.m_49959_(
				this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
	}
	@Nullable @Override public BlockState m_5573_( BlockPlaceContext context) {
		// A newly placed block always starts with ACTIVE false, and FACING comes from the
		// placement context rather than the NORTH default.
		return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_()).m_61124_(ACTIVE, false);
	}
	@Override public BlockState m_6843_( BlockState state,  Rotation rotation) {
		return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
	}
	/**
	 * The mirror first turns the current facing into a Rotation, which is then handed to the
	 * rotate override, so both transforms share one code path.
	 */
	@Override public BlockState m_6943_( BlockState state,  Mirror mirror) { return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING))); }
	@Override public InteractionResult m_6227_( BlockState state,  Level level,  BlockPos pos,  Player player,  InteractionHand hand,  BlockHitResult hit) {
		// This early PASS comes before any side check, so nothing is opened on either side.
		if (player.m_6144_()) return InteractionResult.PASS;
		if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
			BlockEntity blockEntity = level.m_7702_(pos);
			if (blockEntity instanceof MetalFormerBE metalFormer) {
				// Forge also sends pos along with the screen request, and
				// MetalFormerMu.readMetalFormer reads it back to find this block entity; if no
				// MetalFormerBE is at pos, nothing opens.
				NetworkHooks.openScreen(serverPlayer, metalFormer, pos);
			}
		}
		// The result depends only on level.f_46443_, whether or not a screen was opened.
		return InteractionResult.m_19078_(level.f_46443_);
	}
	@Nullable public MetalFormerBE newBlockEntity( BlockPos pos,  BlockState state) {
		return new MetalFormerBE(pos, state);
	}
	@Nullable @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_( Level level,  BlockState state,  BlockEntityType<T> type) {
		// The registered-type check is what keeps the MetalFormerBE cast in the lambda valid.
		if (level.f_46443_ || type != IC2Registries.METAL_FORMER_BLOCK_ENTITY.get()) return null;
		return (tickLevel, tickPos, tickState, blockEntity) -> ((MetalFormerBE)blockEntity).serverTick();
	}
	@Override public void m_6810_( BlockState state,  Level level,  BlockPos pos,  BlockState newState,  boolean movedByPiston) {
		// Contents drop only when the replacing state belongs to another block, so a change of
		// FACING or ACTIVE alone keeps the inventory; the drop runs before super.
		if (!state.m_60713_(newState.m_60734_())) {
			BlockEntity blockEntity = level.m_7702_(pos);
			if (blockEntity instanceof MetalFormerBE metalFormer) metalFormer.dropInventory(level);
		}
		super.m_6810_(state, level, pos, newState, movedByPiston);
	}
	@Override public boolean m_7278_( BlockState state) { return true; }
	@Override public int m_6782_( BlockState state,  Level level,  BlockPos pos) { return 0; }
	@Override protected void m_7926_( StateDefinition.Builder<Block, BlockState> builder) {
		builder.m_61104_(FACING, ACTIVE);
	}
	@Nullable @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return this.newBlockEntity(pos, state); }
}
