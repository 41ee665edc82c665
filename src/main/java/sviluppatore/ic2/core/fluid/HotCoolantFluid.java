/*
 * Fluid type for hot coolant that sets how entities and dropped items move through it. On the
 * client it also picks the still and flowing textures and a fixed fog colour. The constructor
 * passes the properties straight to FluidType. The other methods are overrides that the fluid
 * system calls for each entity or render.
 */
package sviluppatore.ic2.core.fluid;

import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.fluids.FluidType;

import org.joml.Vector3f;

public class HotCoolantFluid extends FluidType {

    private static final ResourceLocation STILL = new ResourceLocation("ic2", "block/fluids/hotcoolant_still");
    private static final ResourceLocation FLOWING = new ResourceLocation("ic2", "block/fluids/hotcoolant_flow");
    /**
     * Each fog channel is a 0–255 component scaled to a 0–1 float, for example 181/255 ≈ 0.71 for
     * red.
     */
    private static final float FOG_RED = 181.0F / 255.0F;
    private static final float FOG_GREEN = 40.0F / 255.0F;
    private static final float FOG_BLUE = 52.0F / 255.0F;

    public HotCoolantFluid(Properties properties) {
        super(properties);
    }

    public double motionScale(Entity entity) {
        // Picks one of two fixed push scales from a boolean read off the entity's level dimension
        // type: 0.007 when it is true, otherwise a third of that (about 0.00233).
        return entity.m_9236_().m_6042_().f_63857_() ? 0.007D : 0.0023333333333333335D;
    }

    public void setItemMovement(ItemEntity entity) {
        Vec3 vec = entity.m_20184_();

        // Each call cuts horizontal speed by 5%, e.g. 0.2 becomes 0.19. Vertical speed gains
        // 0.0005 only while it is below 0.06, so a sinking item at -0.1 slows to -0.0995.
        entity.m_20334_(vec.f_82479_ * 0.95D, vec.f_82480_ + (vec.f_82480_ < 0.06D ? 5.0E-4D : 0.0D), vec.f_82481_ * 0.95D);
    }

    public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {
        consumer.accept(new IClientFluidTypeExtensions() {
            public ResourceLocation getStillTexture() {
                return HotCoolantFluid.STILL;
            }

            public ResourceLocation getFlowingTexture() {
                return HotCoolantFluid.FLOWING;
            }

            public Vector3f modifyFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistance, float darkenWorldAmount, Vector3f fluidFogColor) {
                // Ignores the incoming fog colour, camera and tick arguments and returns a new
                // vector on every call.
                return new Vector3f(HotCoolantFluid.FOG_RED, HotCoolantFluid.FOG_GREEN, HotCoolantFluid.FOG_BLUE);
            }
        });
    }
}
