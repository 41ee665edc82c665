/*
 * Steam fluid with its own tick in place of the inherited spreading logic. Each tick first
 * recomputes the amount of a non-full block from its neighbours, clearing the block when the
 * amount drops to 0 or below. It then tries to rise one block. If it cannot rise, it spreads
 * sideways toward the cheapest directions, found by a search of up to four steps for a spot whose
 * block above steam can enter. Flowing and Source differ only in how they report their amount and
 * source status.
 */
package sviluppatore.ic2.core.fluid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.fluids.ForgeFlowingFluid;

public abstract class SteamFlowingFluid extends ForgeFlowingFluid {

    /**
     * Amount of a full block; a source always counts as 8, and newly placed flowing steam is at
     * most 7.
     */
    private static final int QUANTA_PER_BLOCK = 8;
    /**
     * DX and DZ give the four horizontal offsets by index: 0 is x-1, 1 is x+1, 2 is z-1, 3 is z+1;
     * opposite() relies on this pairing.
     */
    private static final int[] DX = {-1, 1, 0, 0};
    private static final int[] DZ = {0, 0, -1, 1};

    protected SteamFlowingFluid(Properties properties) {
        super(properties);
    }

    @Override
    protected boolean m_5486_(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid, Direction direction) {
        // True only for a different fluid whose FluidType density is strictly higher than steam's;
        // the state, level, position and direction are ignored.
        return !this.m_6212_(fluid) && fluid.getFluidType().getDensity() > this.getFluidType().getDensity();
    }

    @Override
    public void m_6292_(Level level, BlockPos pos, FluidState state) {
        int quantaRemaining = state.m_76170_() ? QUANTA_PER_BLOCK : state.m_76186_();
        // This initial value is never read, because both paths of the branch below assign
        // expectedQuanta before the comparison.
        int expectedQuanta = -101;

        if (quantaRemaining < QUANTA_PER_BLOCK) {
            BlockPos lower = pos.m_7495_();
            // Steam at lower or at any of lower's four side neighbours pins this block at 7,
            // regardless of its neighbours on the same layer.
            if (this.isSameFluid(level, lower) || this.isSameFluid(level, lower.m_122024_()) || this.isSameFluid(level, lower.m_122029_()) || this.isSameFluid(level, lower.m_122012_()) || this.isSameFluid(level, lower.m_122019_())) {
                expectedQuanta = QUANTA_PER_BLOCK - 1;
            } else {
                // The sentinel stays at -100 if no side neighbour holds steam; that gives -101 and
                // the block is cleared. Neighbours 8 (a source) and 5 give 7, and neighbours all
                // at 3 give 2.
                int maxQuanta = -100;

                for (int side = 0; side < 4; ++side) {
                    maxQuanta = this.getLargerQuanta(level, pos.m_7918_(DX[side], 0, DZ[side]), maxQuanta);
                }

                expectedQuanta = maxQuanta - 1;
            }

            // The block is rewritten only when the amount changes. Amount 0 or below sets
            // Blocks.f_50016_; otherwise a flowing state of the new amount is placed and m_186469_
            // is called with this fluid and its m_6718_ value.
            if (expectedQuanta != quantaRemaining) {
                // Sideways spreading uses the updated value, so a cleared block (amount ≤ 0) gives
                // flowMeta ≥ 9 and returns before spreading.
                quantaRemaining = expectedQuanta;
                if (expectedQuanta <= 0) {
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), Block.UPDATE_ALL);
                } else {
                    FluidState replacement = this.m_75953_(expectedQuanta, false);
                    level.m_7731_(pos, replacement.m_76188_(), Block.UPDATE_ALL);
                    level.m_186469_(pos, this, this.m_6718_(level));
                }
            }
        }

        // Steam rises: it first tries to move into the block above
        BlockPos vertical = pos.m_7494_();
        // Rising wins over spreading: when the block above can be displaced, steam places amount 7
        // there (meta 1) and the tick ends.
        if (this.canDisplace(level, vertical)) {
            this.flowIntoBlock(level, vertical, 1);
            return;
        }

        // flowMeta is 9 minus the amount: a source (8) gives 1 and amount 7 gives 2. Neighbours
        // then receive 8 - flowMeta, one less than this block.
        int flowMeta = 8 - quantaRemaining + 1;
        // Amount 1 or less gives flowMeta 8 or more, which would place an amount of 0 or less, so
        // the tick ends.
        if (flowMeta >= QUANTA_PER_BLOCK) {
            return;
        }

        // Sideways spreading runs for a source, or otherwise only when isFlowingVertically is
        // false.
        if (this.isSourceBlock(level, pos) || !this.isFlowingVertically(level, pos)) {
            if (this.isSameFluid(level, pos.m_7495_())) {
                // Steam at lower resets flowMeta to 1, so neighbours get 7 whatever this block's
                // amount is.
                flowMeta = 1;
            }

            // Every side tied for the lowest cost receives steam. If no side is usable, all costs
            // stay 1000 and all four are tried; displaceIfPossible then rejects each one it cannot
            // take.
            boolean[] optimal = this.getOptimalFlowDirections(level, pos);
            for (int side = 0; side < 4; ++side) {
                if (optimal[side]) {
                    this.flowIntoBlock(level, pos.m_7918_(DX[side], 0, DZ[side]), flowMeta);
                }
            }
        }
    }

    protected boolean isFlowingVertically(Level level, BlockPos pos) {
        // True when steam is above, or when this position holds steam and the block above could
        // take it.
        return this.isSameFluid(level, pos.m_7494_()) || (this.isSameFluid(level, pos) && this.canFlowInto(level, pos.m_7494_()));
    }

    protected boolean isSourceBlock(Level level, BlockPos pos) {
        FluidState state = level.m_6425_(pos);
        // Both checks are needed: a source of another fluid gives false.
        return state.m_76152_().m_6212_(this) && state.m_76170_();
    }

    /**
     * A side costs 0 when its block above is open, otherwise the result of calculateFlowCost. 1000
     * marks a side steam cannot enter or that already holds a steam source. Costs {2, 1000, 1, 1}
     * give min 1 and result {false, false, true, true}.
     */
    protected boolean[] getOptimalFlowDirections(Level level, BlockPos pos) {
        int[] costs = new int[4];
        boolean[] result = new boolean[4];
        int min = 1000;

        for (int side = 0; side < 4; ++side) {
            BlockPos adjacent = pos.m_7918_(DX[side], 0, DZ[side]);
            int cost = 1000;

            if (this.canFlowInto(level, adjacent) && !this.isSourceBlock(level, adjacent)) {
                if (this.canFlowInto(level, adjacent.m_7494_())) {
                    cost = 0;
                } else {
                    cost = this.calculateFlowCost(level, adjacent, 1, side);
                }
            }

            costs[side] = cost;
            if (cost < min) {
                min = cost;
            }
        }

        for (int side = 0; side < 4; ++side) {
            result[side] = costs[side] == min;
        }

        return result;
    }

    /**
     * Depth-limited search that returns depth at the first enterable neighbour whose block above
     * is open. It recurses only while depth is below 4, so paths are at most four steps, and 1000
     * means nothing was found.
     */
    protected int calculateFlowCost(Level level, BlockPos pos, int depth, int side) {
        int cost = 1000;

        for (int adjacentSide = 0; adjacentSide < 4; ++adjacentSide) {
            // opposite(side) points back toward the position the search came from; skipping it
            // stops the search from stepping straight back.
            if (adjacentSide != this.opposite(side)) {
                BlockPos adjacent = pos.m_7918_(DX[adjacentSide], 0, DZ[adjacentSide]);
                if (this.canFlowInto(level, adjacent) && !this.isSourceBlock(level, adjacent)) {
                    if (this.canFlowInto(level, adjacent.m_7494_())) {
                        return depth;
                    }

                    if (depth < 4) {
                        int next = this.calculateFlowCost(level, adjacent, depth + 1, adjacentSide);
                        if (next < cost) {
                            cost = next;
                        }
                    }
                }
            }
        }

        return cost;
    }

    /**
     * Pairs 0 with 1 and 2 with 3 to match DX/DZ; any other value, including 3, maps to 2.
     */
    protected int opposite(int side) {
        return switch (side) {
            case 0 -> 1;
            case 1 -> 0;
            case 2 -> 3;
            default -> 2;
        };
    }

    protected void flowIntoBlock(Level level, BlockPos pos, int meta) {
        // meta becomes amount 8 - meta, so meta 1 places 7, and a negative meta places nothing.
        // displaceIfPossible runs before the write because it may call m_7456_ on the old block.
        if (meta >= 0 && this.displaceIfPossible(level, pos)) {
            FluidState placed = this.m_75953_(QUANTA_PER_BLOCK - meta, false);
            level.m_7731_(pos, placed.m_76188_(), Block.UPDATE_ALL);
            level.m_186469_(pos, this, this.m_6718_(level));
        }
    }

    /**
     * Test without side effects, used for rising. A state passing m_60795_ is always enterable and
     * steam or a protected block never is. Another fluid is enterable only if steam is strictly
     * denser, and any other block only when m_280555_ is false.
     */
    protected boolean canDisplace(Level level, BlockPos pos) {
        BlockState blockState = level.m_8055_(pos);
        if (blockState.m_60795_()) {
            return true;
        } else {
            FluidState fluidState = blockState.m_60819_();
            if (fluidState.m_76152_().m_6212_(this)) {
                return false;
            } else if (this.isProtectedBlock(blockState)) {
                return false;
            } else if (!fluidState.m_76178_()) {
                return this.getFluidType().getDensity() > fluidState.getFluidType().getDensity();
            } else {
                return !blockState.m_280555_();
            }
        }
    }

    /**
     * Same decisions as canDisplace, except that a replaceable non-fluid block gets m_7456_ called
     * on it before true is returned; flowIntoBlock then overwrites it.
     */
    protected boolean displaceIfPossible(Level level, BlockPos pos) {
        BlockState blockState = level.m_8055_(pos);
        if (blockState.m_60795_()) {
            return true;
        } else {
            FluidState fluidState = blockState.m_60819_();
            if (fluidState.m_76152_().m_6212_(this)) {
                return false;
            } else if (this.isProtectedBlock(blockState)) {
                return false;
            } else if (!fluidState.m_76178_()) {
                return this.getFluidType().getDensity() > fluidState.getFluidType().getDensity();
            } else if (blockState.m_280555_()) {
                return false;
            } else {
                this.m_7456_(level, pos, blockState);
                return true;
            }
        }
    }

    /**
     * Like canDisplace, but it returns true where steam already is, so the cost search can route
     * through existing steam.
     */
    protected boolean canFlowInto(Level level, BlockPos pos) {
        BlockState blockState = level.m_8055_(pos);
        if (blockState.m_60795_()) {
            return true;
        } else {
            FluidState fluidState = blockState.m_60819_();
            if (fluidState.m_76152_().m_6212_(this)) {
                return true;
            } else if (this.isProtectedBlock(blockState)) {
                return false;
            } else if (!fluidState.m_76178_()) {
                return this.getFluidType().getDensity() > fluidState.getFluidType().getDensity();
            } else {
                return !blockState.m_280555_();
            }
        }
    }

    protected boolean isProtectedBlock(BlockState blockState) {
        // Doors, one block tag and five specific blocks are refused by all three entry checks.
        return blockState.m_60734_() instanceof DoorBlock ||
                blockState.m_204336_(BlockTags.f_13068_) ||
                blockState.m_60713_(Blocks.f_50130_) ||
                blockState.m_60713_(Blocks.f_50142_) ||
                blockState.m_60713_(Blocks.f_50257_) ||
                blockState.m_60713_(Blocks.f_50446_) ||
                blockState.m_60713_(Blocks.f_50454_);
    }

    protected boolean isSameFluid(Level level, BlockPos pos) {
        return level.m_6425_(pos).m_76152_().m_6212_(this);
    }

    /**
     * Folds one position into a running maximum: non-steam leaves compare unchanged and a source
     * counts as 8. Starting from -100, neighbours at 3 and 5 give 5.
     */
    protected int getLargerQuanta(Level level, BlockPos pos, int compare) {
        FluidState state = level.m_6425_(pos);
        if (!state.m_76152_().m_6212_(this)) {
            return compare;
        } else {
            int quanta = state.m_76170_() ? QUANTA_PER_BLOCK : state.m_76186_();
            return quanta > compare ? quanta : compare;
        }
    }

    public static class Flowing extends SteamFlowingFluid {

        public Flowing(Properties properties) {
            super(properties);
            // Sets the default state's f_75948_ value to 7.
            this.m_76142_(this.m_76144_().m_61090_().m_61124_(f_75948_, 7));
        }

        protected void m_7180_(StateDefinition.Builder<Fluid, FluidState> builder) {
            super.m_7180_(builder);
            // Registers f_75948_ on the state definition; without it, the constructor's default of
            // 7 and m_7430_ would have no property to use.
            builder.m_61104_(new Property[]{f_75948_});
        }

        public int m_7430_(FluidState state) {
            return state.m_61143_(f_75948_);
        }

        public boolean m_7444_(FluidState state) {
            return false;
        }
    }

    public static class Source extends SteamFlowingFluid {

        public Source(Properties properties) {
            super(properties);
        }

        public int m_7430_(FluidState state) {
            // A source reports a fixed 8, matching how the tick treats a source as a full block.
            return 8;
        }

        public boolean m_7444_(FluidState state) {
            return true;
        }
    }
}
