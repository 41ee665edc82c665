// Stand-in for the host's (Forge) class net.minecraftforge.fluids.FluidType: only what the mod calls.
package net.minecraftforge.fluids;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;

/** The physical values shared by a fluid's still and flowing forms. */
public class FluidType {
    public static final int BUCKET_VOLUME = 1000;

    protected String descriptionId;
    protected final int density;
    protected final int temperature;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.density = properties.density;
        this.temperature = properties.temperature;
    }

    /** The translation key; without one set, "fluid_type.<namespace>.<path>" of its registry id. */
    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = ForgeRegistries.FLUID_TYPES.getKey(this);
            if (id == null) return "fluid_type.unregistered";
            descriptionId = "fluid_type." + id.m_135827_() + "." + id.m_135815_();
        }
        return descriptionId;
    }

    public int getDensity() {
        return density;
    }

    public int getTemperature() {
        return temperature;
    }

    /** The temperature of the fluid at a position; the type's value unless overridden. */
    public int getTemperature(FluidState state, BlockGetter getter, BlockPos pos) {
        return getTemperature();
    }

    /** Client rendering hooks: no-op in the stand-in. */
    public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {
    }

    public static final class Properties {
        private String descriptionId;
        private int density = 1000;
        private int temperature = 300;
        private int viscosity = 1000;
        private int lightLevel;

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String id) {
            descriptionId = id;
            return this;
        }

        public Properties density(int value) {
            density = value;
            return this;
        }

        public Properties temperature(int value) {
            temperature = value;
            return this;
        }

        public Properties viscosity(int value) {
            viscosity = value;
            return this;
        }

        public Properties lightLevel(int value) {
            lightLevel = value;
            return this;
        }
    }
}
