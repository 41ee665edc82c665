// Stand-in for the host's (Minecraft) class net.minecraft.world.level.material.Fluid: only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraftforge.fluids.FluidType;

/** A fluid kind with its states (built from m_7180_). */
public abstract class Fluid {
    private final StateDefinition<Fluid, FluidState> stateDefinition;
    private FluidState defaultState;

    protected Fluid() {
        StateDefinition.Builder<Fluid, FluidState> builder = new StateDefinition.Builder<>(this);
        m_7180_(builder);
        stateDefinition = builder.m_61101_(FluidState::new);
        defaultState = stateDefinition.m_61090_();
    }

    protected void m_7180_(StateDefinition.Builder<Fluid, FluidState> builder) {}

    public StateDefinition<Fluid, FluidState> m_76144_() { return stateDefinition; }

    protected final void m_76142_(FluidState state) { defaultState = state; }

    public final FluidState m_76145_() { return defaultState; }

    public boolean m_6212_(Fluid fluid) { return fluid == this; }

    public Item m_6859_() { return Items.f_41852_; }

    /**
     * A fixed delay of 5 for every fluid, whereas in Minecraft each fluid sets its own, with lava
     * slower than water.
     */
    public int m_6718_(LevelReader level) { return 5; }

    public int m_7430_(FluidState state) { return 0; }

    public boolean m_7444_(FluidState state) { return false; }

    public boolean m_6759_() { return false; }

    /** Called on a scheduled fluid tick. */
    public void m_6292_(Level level, BlockPos pos, FluidState state) {}

    protected boolean m_5486_(FluidState state, BlockGetter level, BlockPos pos, Fluid fluid, Direction direction) { return false; }

    /**
     * Gives one fixed block state for any fluid state unless overridden, whereas Minecraft leaves
     * this abstract.
     */
    protected BlockState m_5804_(FluidState state) { return Blocks.f_50016_.m_49966_(); }

    public abstract FluidType getFluidType();
}
