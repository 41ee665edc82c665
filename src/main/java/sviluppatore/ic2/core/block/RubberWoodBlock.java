/*
 * Rubber log whose resin_state property records whether one side carries wet resin, dried resin or
 * none. Dried spots turn wet again in regenerateResin, which both the random tick and the
 * scheduled tick call. A dry spot that misses its roll schedules another check, so once a
 * scheduled check starts it repeats until the resin comes back. ResinState pairs each face with a
 * stage and converts between its wet and dry forms.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class RubberWoodBlock extends Block {
    public static final int RESIN_REGENERATION_DELAY = 100;
    public static final EnumProperty<ResinState> RESIN_STATE = EnumProperty.m_61587_("resin_state", ResinState.class);

    public RubberWoodBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New logs start with no resin; the tree generator sets wet states explicitly.
        m_49959_(f_49792_.m_61090_().m_61124_(RESIN_STATE, ResinState.PLAIN));
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(RESIN_STATE);
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        regenerateResin(state, level, pos, random);
    }

    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        regenerateResin(state, level, pos, random);
    }

    @Override
    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 20;
    }

    @Override
    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 4;
    }

    /**
     * Only dry spots regenerate; plain and wet logs return without rescheduling. Each check has a
     * 1 in 200 chance, so with checks every 100 ticks the expected wait from scheduled checks
     * alone is about 20000 ticks.
     */
    protected void regenerateResin(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        ResinState resinState = state.m_61143_(RESIN_STATE);

        if (!resinState.isDry()) {
            return;
        }

        if (random.m_188503_(200) == 0) {
            // The wet state keeps the same face, and no further check is scheduled.
            level.m_7731_(pos, state.m_61124_(RESIN_STATE, resinState.toWet()), Block.UPDATE_ALL);
            return;
        }

        level.m_186460_(pos, this, RESIN_REGENERATION_DELAY);
    }

    /**
     * Stage 0 is plain with no face, 1 is wet and 2 is dry. The name string is the value the
     * property serialises.
     */
    public enum ResinState implements StringRepresentable {
        PLAIN("plain", null, 0),
        WET_NORTH("wet_north", Direction.NORTH, 1),
        WET_SOUTH("wet_south", Direction.SOUTH, 1),
        WET_WEST("wet_west", Direction.WEST, 1),
        WET_EAST("wet_east", Direction.EAST, 1),
        DRY_NORTH("dry_north", Direction.NORTH, 2),
        DRY_SOUTH("dry_south", Direction.SOUTH, 2),
        DRY_WEST("dry_west", Direction.WEST, 2),
        DRY_EAST("dry_east", Direction.EAST, 2);

        protected String name;
        /**
         * Null only for PLAIN.
         */
        protected Direction direction;
        protected int stage;

        ResinState(String name, Direction direction, int stage) {
            this.name = name;
            this.direction = direction;
            this.stage = stage;
        }

        public String m_7912_() {
            return this.name;
        }

        public Direction getDirection() {
            return this.direction;
        }

        public boolean isWet() {
            return this.stage == 1;
        }

        public boolean isDry() {
            return this.stage == 2;
        }

        /**
         * Maps a wet face to the dry form of the same face. Plain and already-dry states return
         * themselves.
         */
        public ResinState toDry() {
            return switch (this) {
                case WET_NORTH -> DRY_NORTH;
                case WET_SOUTH -> DRY_SOUTH;
                case WET_WEST -> DRY_WEST;
                case WET_EAST -> DRY_EAST;
                default -> this;
            };
        }

        /**
         * The inverse of toDry: dry faces become wet on the same face, and other states are
         * unchanged.
         */
        public ResinState toWet() {
            return switch (this) {
                case DRY_NORTH -> WET_NORTH;
                case DRY_SOUTH -> WET_SOUTH;
                case DRY_WEST -> WET_WEST;
                case DRY_EAST -> WET_EAST;
                default -> this;
            };
        }
    }
}
