// Stand-in for the host's (Minecraft) class net.minecraft.world.level.material.FluidState: only what the mod calls.
package net.minecraft.world.level.material;

import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.fluids.FluidType;

/** One state of a fluid (amount, falling). */
public class FluidState extends StateHolder<Fluid, FluidState> {
    public FluidState(Fluid owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Fluid, FluidState> definition) {
        super(owner, values, definition);
    }

    public Fluid m_76152_() { return f_61112_; }

    public boolean m_76178_() { return f_61112_.m_6759_(); }

    public boolean m_76170_() { return f_61112_.m_7444_(this); }

    public int m_76186_() { return f_61112_.m_7430_(this); }

    public BlockState m_76188_() { return f_61112_.m_5804_(this); }

    public boolean m_192917_(Fluid fluid) { return f_61112_ == fluid; }

    public boolean m_205070_(TagKey<Fluid> tag) { return BuiltInRegistries.f_257020_.m_263177_(f_61112_).m_203656_(tag); }

    public FluidType getFluidType() { return f_61112_.getFluidType(); }
}
