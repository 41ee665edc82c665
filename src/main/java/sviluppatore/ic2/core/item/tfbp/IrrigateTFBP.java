/*
 * Runs one column step that waters the land and speeds up growth. A rare m_188503_(48000) draw
 * flips a flag on m_6106_() instead of touching the column. Otherwise it finds the top with
 * getFirstBlockFrom from height + 10, tries the f_49992_-to-f_50493_ ground swap, and then
 * dispatches on the top block. The cases are: spreading from f_50440_, growing saplings, adding a
 * block and leaves on logs, setting f_50092_ to age 7, and removing f_50083_. Only the sapling
 * branches need a ServerLevel.
 */
package sviluppatore.ic2.core.item.tfbp;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.block.RubberSapling;
import sviluppatore.ic2.core.block.machine.TerraformerBE;

public class IrrigateTFBP extends TFBP {
   public IrrigateTFBP(final Item.Properties props) {
      super(props);
   }

   @Override
   public int getConsume() {
      return 3000;
   }

   @Override
   public int getRange() {
      return 60;
   }

   @Override
   public boolean terraform(final Level world, final int posX, final int posZ, final int height) {
      // A 0 from m_188503_(48000) calls m_5565_(true) on the level data and returns true with no
      // block changes.
      if (world.f_46441_.m_188503_(48000) == 0) {
         world.m_6106_().m_5565_(true);
         return true;
      } else {
         final int topY = TerraformerBE.getFirstBlockFrom(world, posX, posZ, height + 10);
         if (topY == Integer.MIN_VALUE) {
            return false;
         } else if (TerraformerBE.switchGround(world, Blocks.f_49992_, Blocks.f_50493_, posX, topY, posZ, true)) {
            // Runs the same swap a second time after the first one succeeded.
            TerraformerBE.switchGround(world, Blocks.f_49992_, Blocks.f_50493_, posX, topY, posZ, true);
            return true;
         } else {
            final BlockPos pos = new BlockPos(posX, topY, posZ);
            final BlockState blockState = world.m_8055_(pos);
            final Block conv = blockState.m_60734_();
            if (conv == Blocks.f_50440_) {
               // The neighbours are tried in the order m_122029_, m_122024_, m_122019_, m_122012_,
               // and || stops at the first one that changes something. Each spreadGrass call can
               // also give up on its own random draw.
               return this.spreadGrass(world, pos.m_122029_()) || this.spreadGrass(world, pos.m_122024_()) || this.spreadGrass(world, pos.m_122019_()) || this.spreadGrass(world, pos.m_122012_());
            } else if (IrrigateTFBP.isVanillaSapling(conv) && conv instanceof SaplingBlock && world instanceof ServerLevel) {
               ((SaplingBlock) conv).m_222000_((ServerLevel) world, pos, blockState, world.f_46441_);
               return true;
            } else if (conv instanceof RubberSapling && world instanceof ServerLevel) {
               // The result of RubberSapling.grow is passed straight back, so a failed grow
               // returns false.
               return ((RubberSapling) conv).grow((ServerLevel) world, pos, world.f_46441_);
            } else if (IrrigateTFBP.isVanillaLog(conv)) {
               final Block leaves = IrrigateTFBP.leavesFor(conv);
               // Copies the log's own blockState, including its properties, to pos.m_7494_().
               // Leaves then go at m_6630_(2) and at the four sides of m_7494_.
               world.m_7731_(pos.m_7494_(), blockState, Block.UPDATE_ALL);
               this.createLeaves(world, pos.m_6630_(2), leaves);
               this.createLeaves(world, pos.m_7494_().m_122029_(), leaves);
               this.createLeaves(world, pos.m_7494_().m_122024_(), leaves);
               this.createLeaves(world, pos.m_7494_().m_122019_(), leaves);
               this.createLeaves(world, pos.m_7494_().m_122012_(), leaves);
               return true;
            } else if (conv == Blocks.f_50092_) {
               // Writes a fresh default f_50092_ state with only CropBlock.f_52244_ set to 7. Any
               // other properties of the old state are not carried over.
               world.m_7731_(pos, Blocks.f_50092_.m_49966_().m_61124_(CropBlock.f_52244_, 7), Block.UPDATE_ALL);
               return true;
            } else if (conv == Blocks.f_50083_) {
               world.m_7471_(pos, false);
               return true;
            } else {
               return false;
            }
         }
      }
   }

   protected void createLeaves(final Level world, final BlockPos pos, final Block leaves) {
      // Only writes where m_46859_ holds for pos. Other blocks are left in place without any
      // report.
      if (world.m_46859_(pos)) {
         world.m_7731_(pos, leaves.m_49966_(), Block.UPDATE_ALL);
      }

   }

   protected boolean spreadGrass(final Level world, final BlockPos pos) {
      // When m_188499_() returns true, the neighbour is skipped and false is returned without
      // reading the world.
      if (world.f_46441_.m_188499_()) {
         return false;
      } else {
         // The search starts at the neighbour's own Y, not at height + 10, so neighbour tops above
         // that level are not found.
         final int topY = TerraformerBE.getFirstBlockFrom(world, pos.m_123341_(), pos.m_123343_(), pos.m_123342_());
         if (topY == Integer.MIN_VALUE) {
            return false;
         } else {
            final BlockPos target = new BlockPos(pos.m_123341_(), topY, pos.m_123343_());
            final Block conv = world.m_8055_(target).m_60734_();
            if (conv == Blocks.f_50493_) {
               world.m_7731_(target, Blocks.f_50440_.m_49966_(), Block.UPDATE_ALL);
               return true;
            } else if (conv == Blocks.f_50440_) {
               // An f_50440_ neighbour gets f_50034_ written at target.m_7494_() without first
               // checking what is already there.
               world.m_7731_(target.m_7494_(), Blocks.f_50034_.m_49966_(), Block.UPDATE_ALL);
               return true;
            } else {
               return false;
            }
         }
      }
   }

   protected static boolean isVanillaSapling(final Block block) {
      return block == Blocks.f_50746_
         || block == Blocks.f_50747_
         || block == Blocks.f_50748_
         || block == Blocks.f_50749_
         || block == Blocks.f_50750_
         || block == Blocks.f_50751_;
   }

   protected static boolean isVanillaLog(final Block conv) {
      return conv == Blocks.f_49999_ || conv == Blocks.f_50000_ || conv == Blocks.f_50001_ || conv == Blocks.f_50002_;
   }

   /**
    * f_50000_ maps to f_50051_, f_50001_ to f_50052_, and f_50002_ to f_50053_. Anything else,
    * including f_49999_ and non-log blocks, gets f_50050_.
    */
   protected static Block leavesFor(final Block blockL) {
      return blockL == Blocks.f_50000_ ? Blocks.f_50051_ : (blockL == Blocks.f_50001_ ? Blocks.f_50052_ : (blockL == Blocks.f_50002_ ? Blocks.f_50053_ : Blocks.f_50050_));
   }
}
