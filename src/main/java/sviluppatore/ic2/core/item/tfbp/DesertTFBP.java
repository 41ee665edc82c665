/*
 * Runs one column step that dries out the land. It first turns f_50493_, f_50440_ or f_50093_ into
 * f_49992_ through TerraformerBE.switchGround. If none of those swaps applies, it removes blocks
 * from a set of plants, leaves and others. After that it converts f_50126_ and f_50127_ into
 * f_49990_, and on a 1-in-15 draw replaces log, plank or rubber-wood tops with f_50083_. The
 * column top comes from getFirstBlockFrom starting at height + 10.
 */
package sviluppatore.ic2.core.item.tfbp;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import sviluppatore.ic2.core.block.machine.TerraformerBE;
import sviluppatore.ic2.core.init.IC2Registries;

public class DesertTFBP extends TFBP {
   public DesertTFBP(final Item.Properties props) {
      super(props);
   }

   @Override
   public int getConsume() {
      return 2500;
   }

   @Override
   public int getRange() {
      return 40;
   }

   @Override
   public boolean terraform(final Level world, final int posX, final int posZ, final int height) {
      final int topY = TerraformerBE.getFirstBlockFrom(world, posX, posZ, height + 10);
      if (topY == Integer.MIN_VALUE) {
         return false;
      } else if (!TerraformerBE.switchGround(world, Blocks.f_50493_, Blocks.f_49992_, posX, topY, posZ, false)
            && !TerraformerBE.switchGround(world, Blocks.f_50440_, Blocks.f_49992_, posX, topY, posZ, false)
            && !TerraformerBE.switchGround(world, Blocks.f_50093_, Blocks.f_49992_, posX, topY, posZ, false)) {
         final BlockPos pos = new BlockPos(posX, topY, posZ);
         final Block conv = world.m_8055_(pos).m_60734_();
         // Tops that are f_49990_, f_50125_, vanilla leaves, rubber leaves or any
         // CultivateTFBP.isPlant block skip this branch. They are removed by m_7471_ in the else
         // branch instead.
         if (conv != Blocks.f_49990_ && conv != Blocks.f_50125_ && !isVanillaLeaves(conv) && conv != IC2Registries.RUBBER_LEAVES.get() && !CultivateTFBP.isPlant(conv)) {
            if (conv == Blocks.f_50126_ || conv == Blocks.f_50127_) {
               world.m_7731_(pos, Blocks.f_49990_.m_49966_(), Block.UPDATE_ALL);
               return true;
            } else if ((isVanillaLog(conv) || isVanillaPlanks(conv) || conv == IC2Registries.RUBBER_WOOD.get()) && world.f_46441_.m_188503_(15) == 0) {
               world.m_7731_(pos, Blocks.f_50083_.m_49966_(), Block.UPDATE_ALL);
               return true;
            } else {
               return false;
            }
         } else {
            world.m_7471_(pos, false);
            return true;
         }
      } else {
         TerraformerBE.switchGround(world, Blocks.f_50493_, Blocks.f_49992_, posX, topY, posZ, false);
         return true;
      }
   }

   /**
    * Checks the same four blocks as IrrigateTFBP.isVanillaLog; the two are separate copies.
    */
   protected static boolean isVanillaLog(final Block conv) {
      return conv == Blocks.f_49999_ || conv == Blocks.f_50000_ || conv == Blocks.f_50001_ || conv == Blocks.f_50002_;
   }

   protected static boolean isVanillaLeaves(final Block conv) {
      return conv == Blocks.f_50050_ || conv == Blocks.f_50051_ || conv == Blocks.f_50052_ || conv == Blocks.f_50053_;
   }

   protected static boolean isVanillaPlanks(final Block conv) {
      return conv == Blocks.f_50705_
         || conv == Blocks.f_50741_
         || conv == Blocks.f_50742_
         || conv == Blocks.f_50743_
         || conv == Blocks.f_50744_
         || conv == Blocks.f_50745_;
   }
}
