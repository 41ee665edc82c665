/*
 * Runs one terraforming step on a single column. It finds the top Y with
 * TerraformerBE.getFirstBlockFrom, starting the search at height + 10, then either converts the
 * top block through a short chain of block rules or places Blocks.f_50125_ at pos.m_7494_(). It
 * returns true when it wrote a block and false otherwise. isSurroundedBySnow reaches the four
 * horizontal neighbours through isSnowHere, which can itself write blocks, so checking a column
 * can also change the columns next to it.
 */
package sviluppatore.ic2.core.item.tfbp;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.block.machine.TerraformerBE;

public class ChillTFBP extends TFBP {
   public ChillTFBP(final Item.Properties props) {
      super(props);
   }

   @Override
   public int getConsume() {
      return 2000;
   }

   @Override
   public int getRange() {
      return 50;
   }

   @Override
   public boolean terraform(final Level world, final int posX, final int posZ, final int height) {
      final int topY = TerraformerBE.getFirstBlockFrom(world, posX, posZ, height + 10);
      // -2147483648 is Integer.MIN_VALUE, the value the other blueprints compare against; when it
      // comes back, nothing in the column is touched.
      if (topY == -2147483648) {
         return false;
      } else {
         BlockPos pos = new BlockPos(posX, topY, posZ);
         Block conv = world.m_8055_(pos).m_60734_();
         if (conv == Blocks.f_49990_) {
            world.m_7731_(pos, Blocks.f_50126_.m_49966_(), Block.UPDATE_ALL);
            return true;
         } else if (conv == Blocks.f_50126_) {
            final BlockPos below = pos.m_7495_();
            if (world.m_8055_(below).m_60713_(Blocks.f_49990_)) {
               world.m_7731_(below, Blocks.f_50126_.m_49966_(), Block.UPDATE_ALL);
               return true;
            }
         } else if (conv == Blocks.f_50125_ && this.isSurroundedBySnow(world, posX, topY, posZ)) {
            world.m_7731_(pos, Blocks.f_50127_.m_49966_(), Block.UPDATE_ALL);
            return true;
         }

         // Reached when no rule above returned. This includes an f_50126_ top whose block at
         // m_7495_ was not f_49990_, and an f_50125_ top whose neighbours did not all pass.
         BlockPos snowPos = pos.m_7494_();
         BlockState snow = Blocks.f_50125_.m_49966_();
         // The m_60710_ check on the new state decides placement, but an f_50126_ top skips that
         // check and the write happens regardless.
         if (snow.m_60710_(world, snowPos) || conv == Blocks.f_50126_) {
            world.m_7731_(snowPos, snow, Block.UPDATE_ALL);
            return true;
         } else {
            return false;
         }
      }
   }

   protected boolean isSurroundedBySnow(final Level world, final int x, final int y, final int z) {
      // Neighbours are checked in the order +x, -x, +z, -z. The && stops at the first failure, so
      // isSnowHere's writes only reach the neighbours visited before it.
      return this.isSnowHere(world, x + 1, y, z)
         && this.isSnowHere(world, x - 1, y, z)
         && this.isSnowHere(world, x, y, z + 1)
         && this.isSnowHere(world, x, y, z - 1);
   }

   // Also tries to put snow on a neighbour that isn't covered yet.
   protected boolean isSnowHere(final Level world, final int x, final int y, final int z) {
      final int posY = y;
      final int maxY = TerraformerBE.getFirstBlockFrom(world, x, z, y + 16);
      // The neighbour's top must be at or above y. For example, y = 64 with maxY = 63 returns
      // false and writes nothing.
      if (maxY != -2147483648 && posY <= maxY) {
         final BlockPos pos = new BlockPos(x, maxY, z);
         final Block conv = world.m_8055_(pos).m_60734_();
         if (conv != Blocks.f_50127_ && conv != Blocks.f_50125_) {
            final BlockPos snowPos = pos.m_7494_();
            final BlockState snow = Blocks.f_50125_.m_49966_();
            if (snow.m_60710_(world, snowPos) || conv == Blocks.f_50126_) {
               world.m_7731_(snowPos, snow, Block.UPDATE_ALL);
            }

            // Returns false even after writing, so a neighbour that was just covered only counts
            // on a later call.
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }
}
