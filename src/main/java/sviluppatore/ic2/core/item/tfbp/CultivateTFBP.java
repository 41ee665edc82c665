/*
 * Runs one column step that turns the ground into planted land in stages. It first tries to swap
 * f_49992_ for f_50493_ through TerraformerBE.switchGround, then turns an f_50493_ top into
 * f_50440_, and finally plants on an f_50440_ top through growPlantsOn. The column top comes from
 * getFirstSolidBlockFrom starting at height + 10. Plant choice is a random walk over BASE_PLANTS
 * with a rubber sapling and an f_50034_ fallback. isPlant exposes that same set to other
 * blueprints.
 */
package sviluppatore.ic2.core.item.tfbp;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.block.machine.TerraformerBE;
import sviluppatore.ic2.core.init.IC2Registries;

public class CultivateTFBP extends TFBP {

   /**
    * pickRandomPlant walks this list front to back, so earlier entries get the first chance.
    * DesertTFBP also reads it through isPlant.
    */
   private static final List<Block> BASE_PLANTS = List.of(
      Blocks.f_50034_,
      Blocks.f_50112_,
      Blocks.f_50111_,
      Blocks.f_50746_,
      Blocks.f_50092_,
      Blocks.f_50181_,
      Blocks.f_50072_,
      Blocks.f_50133_
   );

   public CultivateTFBP(final Item.Properties props) {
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
      final int topY = TerraformerBE.getFirstSolidBlockFrom(world, posX, posZ, height + 10);
      if (topY == Integer.MIN_VALUE) {
         return false;
      } else {
         // If the ground swap changes anything, the step ends there. Later stages only run on
         // columns with nothing left to swap.
         if (TerraformerBE.switchGround(world, Blocks.f_49992_, Blocks.f_50493_, posX, topY, posZ, true)) {
            return true;
         } else {
            BlockPos pos = new BlockPos(posX, topY, posZ);
            final Block conv = world.m_8055_(pos).m_60734_();
            if (conv == Blocks.f_50493_) {
               world.m_7731_(pos, Blocks.f_50440_.m_49966_(), Block.UPDATE_ALL);
               return true;
            } else {
               // growPlantsOn works on pos.m_7494_(), not on the f_50440_ block itself. Any other
               // top block gives false.
               return conv == Blocks.f_50440_ && this.growPlantsOn(world, pos.m_7494_());
            }
         }
      }
   }

   protected boolean growPlantsOn(final Level world, final BlockPos pos) {
      final BlockState bn = world.m_8055_(pos);
      // && binds tighter than ||. The target is accepted if bn.m_60795_() holds, or if it is
      // f_50034_ and a 1-in-4 m_188503_(4) draw returns 0.
      if (bn.m_60795_() || bn.m_60713_(Blocks.f_50034_) && world.f_46441_.m_188503_(4) == 0) {
         final Block res = this.pickRandomPlant(world.f_46441_);
         // Choosing f_50092_ also rewrites the block at pos.m_7495_() to f_50093_ before the plant
         // is placed.
         if (res == Blocks.f_50092_) {
            world.m_7731_(pos.m_7495_(), Blocks.f_50093_.m_49966_(), Block.UPDATE_ALL);
         }

         world.m_7731_(pos, res.m_49966_(), Block.UPDATE_ALL);
         return true;
      } else {
         return false;
      }
   }

   protected Block pickRandomPlant(final RandomSource random) {
      for (final Block b : BASE_PLANTS) {
         // Each entry is taken when its own m_188503_(5) draw is 0 or 1. For example, the first
         // entry wins whenever the first draw is 0 or 1, and entries later in the list are only
         // reached if every earlier draw was above 1.
         if (random.m_188503_(5) <= 1) {
            return b;
         }
      }

      final Block rubberSaplingBlock = IC2Registries.RUBBER_SAPLING.get();
      if (random.m_188503_(5) <= 1) {
         return rubberSaplingBlock;
      }

      // Fallback used when every draw, including the rubber sapling's, came out above 1.
      return Blocks.f_50034_;
   }

   /**
    * Matches the eight BASE_PLANTS blocks plus the registered rubber sapling. The sapling is
    * looked up at call time, not when the class loads.
    */
   public static boolean isPlant(final Block block) {
      return BASE_PLANTS.contains(block) || block == IC2Registries.RUBBER_SAPLING.get();
   }
}
