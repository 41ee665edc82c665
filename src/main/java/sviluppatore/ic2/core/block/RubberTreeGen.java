/*
 * Grows single rubber trees and scatters clusters of them during world generation. getGrowHeight
 * measures the free vertical space above a spot where a rubber sapling could survive. grow turns
 * that space into a trunk with resin spots, layered leaves and a leaf crown. generateCluster calls
 * grow repeatedly at heightmap surface spots along a random walk. Leaves are placed non-persistent
 * and only into empty blocks, so trunk blocks are never overwritten.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import sviluppatore.ic2.core.init.IC2Registries;

public class RubberTreeGen {
    public static final int MAX_HEIGHT = 8;

    protected RubberTreeGen() {
    }

    public static boolean grow(LevelAccessor level, BlockPos pos, RandomSource random) {
        int height = getGrowHeight(level, pos);
        if (height < 2) {
            return false;
        }

        // Trims the height by a random amount from 0 to height/2, so a measured height of 8
        // becomes 4 to 8 trunk blocks.
        height -= random.m_188503_(height / 2 + 1);
        Block rubberWood = IC2Registries.RUBBER_WOOD.get();
        Block rubberLeaves = IC2Registries.RUBBER_LEAVES.get();
        // The roll 0–99 must be at most this value, and each hit lowers it by 10. The odds of a
        // resin spot are therefore 26%, then 16%, then 6%, then never again.
        int resinChance = 25;

        for (int currentHeight = 0; currentHeight < height; currentHeight++) {
            BlockPos trunkPos = pos.m_6630_(currentHeight);
            BlockState woodState = rubberWood.m_49966_();

            if (random.m_188503_(100) <= resinChance) {
                resinChance -= 10;
                woodState = woodState.m_61124_(RubberWoodBlock.RESIN_STATE, randomWetState(random));
            }

            level.m_7731_(trunkPos, woodState, Block.UPDATE_ALL);

            // Keeps the lower trunk bare. Trees of height 4 to 6 skip leaves on layers 0 and 1,
            // trees of 7 or more skip layers 0 to 2, and trees under 4 get leaves on every layer.
            if (height >= 4 && (height >= 7 || currentHeight <= 1) && currentHeight <= 2) {
                continue;
            }

            for (int x = pos.m_123341_() - 2; x <= pos.m_123341_() + 2; x++) {
                for (int z = pos.m_123343_() - 2; z <= pos.m_123343_() + 2; z++) {
                    // The inner 3x3 of the 5x5 square is always filled. The middle edge cells get
                    // leaves with odds 1/chance, and corners never do because both of their
                    // coordinates lie on the edge. For height 6, layer 5 gives chance 3 while
                    // layer 3 gives 1, so lower layers are fuller.
                    int chance = Math.max(1, 4 + currentHeight - height);
                    boolean generate = ((x > pos.m_123341_() - 2 && x < pos.m_123341_() + 2) && (z > pos.m_123343_() - 2 && z < pos.m_123343_() + 2))
                            || ((x > pos.m_123341_() - 2 && x < pos.m_123341_() + 2) && random.m_188503_(chance) == 0)
                            || ((z > pos.m_123343_() - 2 && z < pos.m_123343_() + 2) && random.m_188503_(chance) == 0);
                    BlockPos leavesPos = new BlockPos(x, pos.m_123342_() + currentHeight, z);

                    if (generate && level.m_46859_(leavesPos)) {
                        level.m_7731_(leavesPos, rubberLeaves.m_49966_().m_61124_(LeavesBlock.f_54419_, false), Block.UPDATE_ALL);
                    }
                }
            }
        }

        // The crown is height/4 plus 0 or 1, and the inclusive loop adds one more block. For
        // height 6 that gives 2 or 3 leaf blocks above the trunk.
        int crownHeight = height / 4 + random.m_188503_(2);

        for (int currentHeight = 0; currentHeight <= crownHeight; currentHeight++) {
            BlockPos leavesPos = pos.m_6630_(height + currentHeight);
            if (level.m_46859_(leavesPos)) {
                level.m_7731_(leavesPos, rubberLeaves.m_49966_().m_61124_(LeavesBlock.f_54419_, false), Block.UPDATE_ALL);
            }
        }

        return true;
    }

    public static boolean generateCluster(WorldGenLevel level, int x, int z, int count, RandomSource random) {
        boolean generated = false;

        // Each attempt costs 1 and a failed grow costs 4 in total, so clusters on poor terrain
        // stop early. The returned flag is true if any tree grew.
        while (count > 0) {
            int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            if (grow(level, new BlockPos(x, y, z), random)) {
                generated = true;
            } else {
                count -= 3;
            }

            // Moves the next attempt -7 to 7 on each axis from the previous spot, so the spots
            // follow a cumulative random walk.
            x += random.m_188503_(15) - 7;
            z += random.m_188503_(15) - 7;
            count--;
        }

        return generated;
    }

    /**
     * Returns 0 when the sapling could not survive here, or when the spot holds something other
     * than air or a rubber sapling. Otherwise it counts 1 plus the empty blocks directly above,
     * capped at MAX_HEIGHT, so the result is 1 to 8.
     */
    protected static int getGrowHeight(LevelAccessor level, BlockPos pos) {
        if (!IC2Registries.RUBBER_SAPLING.get().m_49966_().m_60710_(level, pos)) {
            return 0;
        }

        BlockState state = level.m_8055_(pos);
        if (!state.m_60795_() && !state.m_60713_(IC2Registries.RUBBER_SAPLING.get())) {
            return 0;
        }

        int height = 1;
        BlockPos.MutableBlockPos cursor = pos.m_122032_();
        while (height < MAX_HEIGHT) {
            cursor.m_122178_(pos.m_123341_(), pos.m_123342_() + height, pos.m_123343_());
            if (!level.m_46859_(cursor)) {
                break;
            }
            height++;
        }

        return height;
    }

    /**
     * Picks one of the four wet resin faces with equal odds.
     */
    protected static RubberWoodBlock.ResinState randomWetState(RandomSource random) {
        return switch (random.m_188503_(4)) {
            case 0 -> RubberWoodBlock.ResinState.WET_NORTH;
            case 1 -> RubberWoodBlock.ResinState.WET_SOUTH;
            case 2 -> RubberWoodBlock.ResinState.WET_WEST;
            default -> RubberWoodBlock.ResinState.WET_EAST;
        };
    }
}
