/*
 * Rubber variant of the mod's boat entity that supplies its own texture, pickup stack and break
 * behaviour.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import sviluppatore.ic2.core.init.IC2Registries;

public class RubberBoatEntity extends BoatEntity {
    private static final ResourceLocation TEXTURE = new ResourceLocation("ic2", "textures/models/boatrubber.png");

    public RubberBoatEntity(EntityType<? extends RubberBoatEntity> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected ItemStack getBoatStack() {
        return IC2Registries.IC2_BOAT.get().createStack(1);
    }

    @Override
    public ResourceLocation getBoatTexture() {
        return TEXTURE;
    }

    @Override
    protected double getBreakMotion() {
        // Motion threshold passed to the base boat's break logic.
        return 0.23D;
    }

    @Override
    protected void breakBoat(double motion) {
        // Plays the break sound at volume 16 and pitch 8.
        m_5496_(SoundEvents.f_12019_, 16.0F, 8.0F);
        // Motion above 0.26 passes 2 instead of 1 to createStack; the result is spawned at the
        // boat with no vertical offset.
        int variant = motion > 0.26D ? 2 : 1;
        m_5552_(IC2Registries.IC2_BOAT.get().createStack(variant), 0.0F);
    }
}
