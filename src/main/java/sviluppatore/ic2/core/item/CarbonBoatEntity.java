/*
 * A boat entity variant that overrides three values from its base class: getBoatStack returns the
 * registered boat item's stack made with argument 0, the texture is the carbon boat image, and the
 * break motion is 0.4.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import sviluppatore.ic2.core.init.IC2Registries;

public class CarbonBoatEntity extends BoatEntity {
    private static final ResourceLocation TEXTURE = new ResourceLocation("ic2", "textures/models/boatcarbon.png");

    public CarbonBoatEntity(EntityType<? extends CarbonBoatEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected ItemStack getBoatStack() {
        return IC2Registries.IC2_BOAT.get().createStack(0);
    }

    @Override
    public ResourceLocation getBoatTexture() {
        return TEXTURE;
    }

    @Override
    protected double getBreakMotion() {
        return 0.4D;
    }
}
