/*
 * Levels one column toward the target height. If the column top, after stepping past an f_50125_
 * layer, is below height, it places f_50493_ at loc.m_7494_(). If the top is above height, it
 * removes the top block when that block is in REMOVABLE or is a rubber leaves, sapling or wood
 * block. A top exactly at height does nothing. Each call changes at most one block, so a column is
 * levelled one block per call.
 */
package sviluppatore.ic2.core.item.tfbp;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import sviluppatore.ic2.core.block.machine.TerraformerBE;
import sviluppatore.ic2.core.init.IC2Registries;

public class FlatTFBP extends TFBP {

   /**
    * Set.of throws IllegalArgumentException on duplicate elements when the class initialises, so
    * each block may appear only once here.
    */
   private static final Set<Block> REMOVABLE = Set.of(
      Blocks.f_50127_, Blocks.f_50126_, Blocks.f_50440_, Blocks.f_50069_,
      Blocks.f_49994_, Blocks.f_49992_, Blocks.f_50493_, Blocks.f_50050_,
      Blocks.f_50051_, Blocks.f_50052_, Blocks.f_50053_,
      Blocks.f_49999_, Blocks.f_50000_, Blocks.f_50001_, Blocks.f_50002_,
      Blocks.f_50034_, Blocks.f_50112_, Blocks.f_50111_, Blocks.f_50746_,
      Blocks.f_50747_, Blocks.f_50748_, Blocks.f_50749_,
      Blocks.f_50750_, Blocks.f_50751_, Blocks.f_50092_,
      Blocks.f_50181_, Blocks.f_50072_, Blocks.f_50133_
   );

   public FlatTFBP(final Item.Properties props) {
      super(props);
   }

   @Override
   public int getConsume() {
      return 4000;
   }

   @Override
   public int getRange() {
      return 40;
   }

   @Override
   public boolean terraform(final Level world, final int posX, final int posZ, final int height) {
      // The search starts 20 above height, so only tops up to that far above the target are found
      // and lowered.
      int topY = TerraformerBE.getFirstBlockFrom(world, posX, posZ, height + 20);
      if (topY == Integer.MIN_VALUE) {
         return false;
      } else {
         BlockPos loc = new BlockPos(posX, topY, posZ);
         // An f_50125_ top is skipped by looking one block lower. The f_50125_ block itself is not
         // removed in this step.
         if (world.m_8055_(loc).m_60713_(Blocks.f_50125_)) {
            --topY;
            loc = new BlockPos(posX, topY, posZ);
         }

         if (topY == height) {
            return false;
         } else if (topY < height) {
            // One block is added per call, so a column three below height needs three successful
            // calls.
            world.m_7731_(loc.m_7494_(), Blocks.f_50493_.m_49966_(), Block.UPDATE_ALL);
            return true;
         } else {
            final Block conv = world.m_8055_(loc).m_60734_();
            // Tops outside these blocks, such as any block not listed, stop the levelling with
            // false, and the column stays above height.
            if (REMOVABLE.contains(conv) || conv == IC2Registries.RUBBER_LEAVES.get()
                  || conv == IC2Registries.RUBBER_SAPLING.get() || conv == IC2Registries.RUBBER_WOOD.get()) {
               world.m_7471_(loc, false);
               return true;
            } else {
               return false;
            }
         }
      }
   }
}
