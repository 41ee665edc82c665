// Stand-in for the host's (Minecraft) class net.minecraft.world.level.material.FlowingFluid: only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A fluid with a source and a flowing form; flowing states carry a level 1..8. Spreads down, then sideways losing one level a block. */
public abstract class FlowingFluid extends Fluid {
    public static final BooleanProperty f_75947_ = BooleanProperty.m_61465_("falling");
    public static final IntegerProperty f_75948_ = IntegerProperty.m_61631_("level", 1, 8);

    @Override
    protected void m_7180_(StateDefinition.Builder<Fluid, FluidState> builder) { builder.m_61104_(f_75947_); }

    public abstract Fluid m_5615_();

    public abstract Fluid m_5613_();

    /** The flowing state with the given amount. */
    public FluidState m_75953_(int amount, boolean falling) {
        return m_5615_().m_76145_().m_61124_(f_75948_, amount).m_61124_(f_75947_, falling);
    }

    public FluidState m_76068_(boolean falling) { return m_5613_().m_76145_().m_61124_(f_75947_, falling); }

    protected void m_7456_(LevelAccessor level, BlockPos pos, BlockState state) {}

    /** True if the fluid may flow from fromPos into toPos. */
    protected boolean m_75977_(BlockGetter level, BlockPos fromPos, BlockState fromState, Direction direction, BlockPos toPos, BlockState toState, FluidState toFluidState, Fluid fluid) {
        // Checks only fluid and replaceability, whereas Minecraft also asks whether the block can
        // hold fluid and compares the shapes on the crossed face.
        if (toFluidState.m_76152_().m_6212_(fluid) && toFluidState.m_76170_()) return false;
        if (!toFluidState.m_76178_() && !toFluidState.m_76152_().m_6212_(fluid)) return false;
        return toState.m_60795_() || toState.m_247087_();
    }

    /**
     * Much simpler than Minecraft: fluid never dries up or forms new sources, loses one level per
     * block whatever its own drop-off, and spreads to every open side, not only towards the
     * nearest way down.
     */
    @Override
    public void m_6292_(Level level, BlockPos pos, FluidState state) {
        if (state.m_76178_()) return;
        BlockState here = level.m_8055_(pos);
        BlockPos below = pos.m_7495_();
        BlockState belowState = level.m_8055_(below);
        FluidState belowFluid = belowState.m_60819_();
        boolean down = m_75977_(level, pos, here, Direction.DOWN, below, belowState, belowFluid, m_5615_());
        if (down && !(belowFluid.m_76152_().m_6212_(this) && belowFluid.m_76186_() >= 8)) spread(level, below, belowState, m_75953_(8, true));
        if (down && !state.m_76170_()) return;
        int next = state.m_76186_() - 1;
        if (next <= 0) return;
        for (Direction d : new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            BlockPos to = pos.m_121945_(d);
            BlockState toState = level.m_8055_(to);
            FluidState toFluid = toState.m_60819_();
            if (toFluid.m_76152_().m_6212_(this) && toFluid.m_76186_() >= next) continue;
            if (m_75977_(level, pos, here, d, to, toState, toFluid, m_5615_())) spread(level, to, toState, m_75953_(next, false));
        }
    }

    private void spread(Level level, BlockPos pos, BlockState old, FluidState fluid) {
        if (!old.m_60795_() && old.m_60819_().m_76178_()) m_7456_(level, pos, old);
        level.m_7731_(pos, fluid.m_76188_(), 3);
        level.m_186469_(pos, fluid.m_76152_(), m_6718_(level));
    }
}
