/*
 * Defines the mass fabricator block, whose state carries a facing and an active flag. A
 * non-sneaking use opens the machine's menu, and the block entity ticks only on the server. When
 * the block is replaced by a different block, the block entity's inventory is dropped. Stored
 * energy is reported to comparators, and block events are forwarded to MassFabBE.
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class MassFabBlock extends Block implements EntityBlock {
   public static final DirectionProperty FACING;
   public static final BooleanProperty ACTIVE;

   public MassFabBlock(BlockBehaviour.Properties properties) {
      super(properties);
      // The default state faces north and starts inactive.
      this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(ACTIVE, false));
   }

   @Nullable
   public BlockState m_5573_(BlockPlaceContext context) {
      // Faces opposite the context's horizontal direction, so the front turns toward the placer,
      // and always starts inactive.
      return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_()).m_61124_(ACTIVE, false);
   }

   public BlockState m_6843_(BlockState state, Rotation rotation) {
      return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
   }

   public BlockState m_6943_(BlockState state, Mirror mirror) {
      // Mirroring is applied as the rotation the mirror yields for the current facing.
      return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
   }

   public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
      // While sneaking the use passes, leaving the interaction to other handlers.
      if (player.m_6144_()) {
         return InteractionResult.PASS;
      } else {
         // Only the server opens the screen, and it sends the position along so the client menu
         // can find the block entity.
         if (!level.f_46443_ && player instanceof ServerPlayer) {
            ServerPlayer serverPlayer = (ServerPlayer)player;
            BlockEntity blockEntity = level.m_7702_(pos);
            if (blockEntity instanceof MassFabBE) {
               MassFabBE massFabricator = (MassFabBE)blockEntity;
               NetworkHooks.openScreen(serverPlayer, massFabricator, pos);
            }
         }

         // Both sides report the use as handled: success on the client, consume on the server.
         return InteractionResult.m_19078_(level.f_46443_);
      }
   }

   public MassFabBE newBlockEntity(BlockPos pos, BlockState state) {
      return new MassFabBE(pos, state);
   }

   @Nullable
   public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
      // No ticker is returned on the client or for other block entity types; the lambda uses only
      // the entity argument.
      return !level.f_46443_ && type == IC2Registries.MASS_FABRICATOR_BLOCK_ENTITY.get() ? (tickLevel, tickPos, tickState, blockEntity) -> {
         ((MassFabBE)blockEntity).serverTick();
      } : null;
   }

   public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
      // Runs only when the block itself changes, not on a state change such as toggling ACTIVE, so
      // the inventory is not dropped while the machine runs.
      if (!state.m_60713_(newState.m_60734_())) {
         BlockEntity blockEntity = level.m_7702_(pos);
         if (blockEntity instanceof MassFabBE) {
            MassFabBE massFabricator = (MassFabBE)blockEntity;
            massFabricator.dropInventory(level);
         }
      }

      super.m_6810_(state, level, pos, newState, movedByPiston);
   }

   public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
      super.m_8133_(state, level, pos, id, param);
      // Forwards block events to the block entity, giving false when it is missing or of another
      // type.
      BlockEntity blockEntity = level.m_7702_(pos);
      return blockEntity instanceof MassFabBE ? ((MassFabBE)blockEntity).m_7531_(id, param) : false;
   }

   public boolean m_7278_(BlockState state) {
      return true;
   }

   public int m_6782_(BlockState state, Level level, BlockPos pos) {
      BlockEntity blockEntity = level.m_7702_(pos);
      if (blockEntity instanceof MassFabBE) {
         MassFabBE massFabricator = (MassFabBE)blockEntity;
         // Signal strength scales energy against 1,000,000: an energy of 500000 gives floor(7.5) =
         // 7.
         return (int)Math.floor(massFabricator.getEnergy() / 1000000.0D * 15.0D);
      } else {
         return 0;
      }
   }

   protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
      builder.m_61104_(new Property[]{FACING, ACTIVE});
   }

   /**
    * Delegates so both creation paths build the same MassFabBE.
    */
   public BlockEntity m_142194_(BlockPos pos, BlockState state) {
      return this.newBlockEntity(pos, state);
   }

   static {
      FACING = BlockStateProperties.f_61372_;
      ACTIVE = BlockStateProperties.f_61443_;
   }
}
