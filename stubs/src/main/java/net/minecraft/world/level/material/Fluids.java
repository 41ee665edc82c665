// Stand-in for the host's (Minecraft) class net.minecraft.world.level.material.Fluids: only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraftforge.fluids.FluidType;

/** The vanilla fluids: empty, water and lava (source and flowing). */
public class Fluids {
    private static final FluidType EMPTY_TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.air").density(0));
    /**
     * Forge's own water type also sets extinguishing and boating flags and sounds, which this stub
     * leaves at the FluidType defaults.
     */
    private static final FluidType WATER_TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.water"));
    private static final FluidType LAVA_TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.lava").density(3000).temperature(1300).viscosity(6000).lightLevel(15));

    /** minecraft:empty */
    public static final Fluid f_76191_ = reg("empty", new Fluid() {
        @Override
        public boolean m_6759_() { return true; }

        @Override
        public FluidType getFluidType() { return EMPTY_TYPE; }
    });
    /** minecraft:flowing_water */
    public static final FlowingFluid f_76192_ = reg("flowing_water", new Vanilla(false, true));
    /** minecraft:water */
    public static final FlowingFluid f_76193_ = reg("water", new Vanilla(true, true));
    /** minecraft:flowing_lava */
    public static final FlowingFluid f_76194_ = reg("flowing_lava", new Vanilla(false, false));
    /** minecraft:lava */
    public static final FlowingFluid f_76195_ = reg("lava", new Vanilla(true, false));

    private static <T extends Fluid> T reg(String id, T fluid) {
        return Registry.m_122965_(BuiltInRegistries.f_257020_, new ResourceLocation("minecraft", id), fluid);
    }

    /** Water or lava, source or flowing. */
    private static final class Vanilla extends FlowingFluid {
        private final boolean source, water;

        Vanilla(boolean source, boolean water) {
            this.source = source;
            this.water = water;
            if (!source) m_76142_(m_76145_().m_61124_(f_75948_, 7));
        }

        @Override
        protected void m_7180_(StateDefinition.Builder<Fluid, FluidState> builder) {
            super.m_7180_(builder);
            // Source fluids get the level property here as well, while in vanilla only flowing
            // states carry it.
            builder.m_61104_(f_75948_);
        }

        @Override
        public Fluid m_5615_() { return water ? f_76192_ : f_76194_; }

        @Override
        public Fluid m_5613_() { return water ? f_76193_ : f_76195_; }

        @Override
        public boolean m_6212_(Fluid fluid) { return fluid == m_5615_() || fluid == m_5613_(); }

        @Override
        public Item m_6859_() { return water ? Items.f_41852_ : Items.f_42448_; } // water bucket: needs Items.f_42447_

        /**
         * The level is ignored, so lava always waits 30 ticks here, while vanilla lava uses 10 in
         * ultra-warm dimensions such as the Nether.
         */
        @Override
        public int m_6718_(LevelReader level) { return water ? 5 : 30; }

        @Override
        public int m_7430_(FluidState state) { return source ? 8 : state.m_61143_(f_75948_); }

        @Override
        public boolean m_7444_(FluidState state) { return source; }

        @Override
        protected BlockState m_5804_(FluidState state) {
            return (water ? Blocks.f_49990_ : Blocks.f_49991_).m_49966_().m_61124_(LiquidBlock.f_54688_, source ? 0 : 8 - Math.min(state.m_76186_(), 8) + (state.m_61143_(f_75947_) ? 8 : 0));
        }

        @Override
        public FluidType getFluidType() { return water ? WATER_TYPE : LAVA_TYPE; }
    }
}
