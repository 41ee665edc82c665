/*
 * Turns land into mushroom ground through growBlockWithDependency, which calls itself once.
 * terraform asks it for f_50180_ on f_50072_ at the column's solid top, found from height + 20.
 * The outer call scans nearby columns and, for each non-m_46859_ block, recurses with result
 * f_50072_ on f_50195_. That inner call converts one nearby f_50493_ or f_50440_ block to
 * f_50195_, updates the biome and returns true. If nothing is converted, the inner call tries to
 * place a mushroom above the given spot. The outer fallback grows the f_50072_ or f_50073_ block
 * at y + 1 through MushroomBlock and then clears the mushrooms beside it.
 */
package sviluppatore.ic2.core.item.tfbp;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MushroomBlock;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.block.machine.TerraformerBE;

public class MushroomTFBP extends TFBP {
   public MushroomTFBP(final Item.Properties props) {
      super(props);
   }

   @Override
   public int getConsume() {
      return 8000;
   }

   @Override
   public int getRange() {
      return 25;
   }

   @Override
   public boolean terraform(final Level world, final int posX, final int posZ, final int height) {
      final int topY = TerraformerBE.getFirstSolidBlockFrom(world, posX, posZ, height + 20);
      if (topY == Integer.MIN_VALUE) {
         return false;
      } else {
         return this.growBlockWithDependency(world, posX, topY, posZ, Blocks.f_50180_, Blocks.f_50072_);
      }
   }

   protected boolean growBlockWithDependency(final Level world, final int x, final int y, final int z, final Block result, final Block on) {
      // The x2 and z2 loops stop before x + 1 and z + 1, so they cover only x - 1 and x, and z - 1
      // and z: a 2 by 2 area. y2 runs from y + 5 down to y - 1, which is seven blocks.
      for (int x2 = x - 1; x2 < x + 1; ++x2) {
         for (int z2 = z - 1; z2 < z + 1; ++z2) {
            for (int y2 = y + 5; y2 > y - 2; --y2) {
               final BlockPos pos = new BlockPos(x2, y2, z2);
               final Block conv = world.m_8055_(pos).m_60734_();
               if (on == Blocks.f_50195_) {
                  if (conv == Blocks.f_50195_ || conv == Blocks.f_50180_ || conv == Blocks.f_50181_) {
                     // break only leaves the y2 loop. Meeting f_50195_, f_50180_ or f_50181_ stops
                     // the downward scan of that column, and the loop moves to the next one.
                     break;
                  }

                  if (!world.m_46859_(pos) && (conv == Blocks.f_50493_ || conv == Blocks.f_50440_)) {
                     world.m_7731_(pos, Blocks.f_50195_.m_49966_(), Block.UPDATE_ALL);
                     // setBiomeAt gets this call's x and z, not x2 and z2, so the biome change
                     // lands on the centre column of the search.
                     TerraformerBE.setBiomeAt(world, x, z);
                     return true;
                  }
               } else if (on == Blocks.f_50072_) {
                  if (conv == Blocks.f_50072_ || conv == Blocks.f_50073_) {
                     break;
                  }

                  // Recurses into the 2 by 2 area around x2, z2, starting its scan five blocks
                  // above y2. The first nested success ends the whole outer call.
                  if (!world.m_46859_(pos) && this.growBlockWithDependency(world, x2, y2, z2, Blocks.f_50072_, Blocks.f_50195_)) {
                     return true;
                  }
               }
            }
         }
      }

      if (result == Blocks.f_50072_) {
         final BlockPos pos = new BlockPos(x, y, z);
         final Block conv = world.m_8055_(pos).m_60734_();
         if (conv != Blocks.f_50195_) {
            if (conv == Blocks.f_50180_ || conv == Blocks.f_50181_) {
               // An f_50180_ or f_50181_ block at the spot is turned into f_50195_ before
               // planting. Any other block except f_50195_ stops the call with false.
               world.m_7731_(pos, Blocks.f_50195_.m_49966_(), Block.UPDATE_ALL);
            } else {
               return false;
            }
         }

         final BlockPos pos2 = pos.m_7494_();
         final Block conv2 = world.m_8055_(pos2).m_60734_();
         // Planting only goes ahead when pos2 passes m_46859_ or is f_50034_. m_188499_() then
         // picks between f_50072_ and f_50073_.
         if (!world.m_46859_(pos2) && conv2 != Blocks.f_50034_) {
            return false;
         } else {
            final Block output = world.f_46441_.m_188499_() ? Blocks.f_50072_ : Blocks.f_50073_;
            world.m_7731_(pos2, output.m_49966_(), Block.UPDATE_ALL);
            return true;
         }
      } else if (result == Blocks.f_50180_ && world instanceof ServerLevel) {
         final BlockPos pos = new BlockPos(x, y + 1, z);
         final BlockState state = world.m_8055_(pos);
         final Block conv = state.m_60734_();
         if (conv != Blocks.f_50072_ && conv != Blocks.f_50073_) {
            return false;
         } else if (!((MushroomBlock) conv).m_221773_((ServerLevel) world, pos, state, world.f_46441_)) {
            return false;
         } else {
            // Uses the same 2 by 2 area as the scan above, at layer y + 1, and removes every
            // f_50072_ or f_50073_ block found there.
            for (int x2 = x - 1; x2 < x + 1; ++x2) {
               for (int z2 = z - 1; z2 < z + 1; ++z2) {
                  final BlockPos pos2 = new BlockPos(x2, y + 1, z2);
                  final Block sConv = world.m_8055_(pos2).m_60734_();
                  if (sConv == Blocks.f_50072_ || sConv == Blocks.f_50073_) {
                     world.m_7471_(pos2, false);
                  }
               }
            }

            return true;
         }
      } else {
         // Reached for any other result, or when world is not a ServerLevel.
         return false;
      }
   }
}
