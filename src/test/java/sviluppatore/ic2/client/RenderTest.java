/*
 * Checks client rendering registrations and the output they produce. Entity and block entity
 * renderers are taken from the captured registration event and built with contexts made in the
 * tests. The safe renderer's door angle is read from the baked model root it receives, and the
 * chargepad particle is ticked by hand with private fields read through reflection. A proxy vertex
 * consumer records the render types and vertices drawn by the obscurator item renderer, so the
 * exact draw order can be compared.
 */
package sviluppatore.ic2.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.client.render.item.LatheRenderer;
import sviluppatore.ic2.core.block.personal.PersonalSafeBE;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.CarbonBoatEntity;

/** Entity renderers, block entity renderers, item renderers, chargepad particle. */
class RenderTest {
    static EntityRenderersEvent.RegisterRenderers renderers() {
        // Fetches the captured renderer registration event by its class; its maps hold the
        // registered providers.
        return (EntityRenderersEvent.RegisterRenderers) Cl.h().clientEvents.get(EntityRenderersEvent.RegisterRenderers.class);
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void everyEntityTypeGetsARendererAndTheBoatDrawsItsOwnTexture() {
        ModLoader h = Cl.h();
        // Collects the ids of ic2 entity types with no renderer provider; an empty set means each
        // type is covered.
        Set<String> without = ForgeRegistries.ENTITY_TYPES.getKeys().stream().filter(id -> id.m_135827_().equals("ic2"))
                .filter(id -> !renderers().getEntityRenderers().containsKey(ForgeRegistries.ENTITY_TYPES.getValue(id))).map(Object::toString).collect(Collectors.toSet());
        assertEquals(Set.of(), without);
        EntityRendererProvider provider = renderers().getEntityRenderers().get(IC2Registries.CARBON_BOAT_ENTITY.get());
        // The context passes null as its first argument, so the boat renderer must return its
        // texture without it.
        EntityRenderer renderer = provider.m_174009_(new EntityRendererProvider.Context(null, h.client.m_91289_(), h.client.m_167973_()));
        assertEquals("ic2:textures/models/boatcarbon.png", renderer.m_5478_(new CarbonBoatEntity(IC2Registries.CARBON_BOAT_ENTITY.get(), h.clientLevel)).toString());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void safeRendererSwingsTheDoorAsTheOpenedSafeLidRises() {
        ModLoader h = Cl.h();
        assertTrue(renderers().getBlockEntityRenderers().keySet().containsAll(List.of(IC2Registries.CROP_BLOCK_ENTITY.get(), IC2Registries.PERSONAL_SAFE_BLOCK_ENTITY.get(),
                IC2Registries.WATER_KINETIC_GENERATOR_BLOCK_ENTITY.get(), IC2Registries.WIND_KINETIC_GENERATOR_BLOCK_ENTITY.get(),
                IC2Registries.CABLE_BLOCK_ENTITY.get(), IC2Registries.CONSTRUCTION_FOAM_WALL_BLOCK_ENTITY.get())));
        // One-element array so the anonymous model set can hand the last baked root back to the
        // test body.
        ModelPart[] root = new ModelPart[1];
        EntityModelSet models = new EntityModelSet() {
            @Override
            public ModelPart m_171103_(ModelLayerLocation layer) {
                // Forwards each request to the client's model set and remembers the part returned;
                // the door angle is read from it after rendering.
                return root[0] = h.client.m_167973_().m_171103_(layer);
            }
        };
        BlockEntityRenderer renderer = ((BlockEntityRendererProvider) renderers().getBlockEntityRenderers().get(IC2Registries.PERSONAL_SAFE_BLOCK_ENTITY.get()))
                .m_173570_(new BlockEntityRendererProvider.Context(models));
        PersonalSafeBE safe = Cl.place(20, new ItemStack(IC2Registries.PERSONAL_SAFE_ITEM.get()));
        Cl.open(safe);
        h.tick(3);
        PersonalSafeBE shown = (PersonalSafeBE) h.clientLevel.m_7702_(safe.m_58899_());
        // The lid is still rising: the current angle is above the previous one, which is already
        // above zero.
        assertTrue(shown.getLidAngle() > shown.getPrevLidAngle() && shown.getPrevLidAngle() > 0);
        // Partial tick 1 with a buffer source that yields null; only the door's pose is read
        // afterwards.
        renderer.m_6922_(shown, 1, new PoseStack(), type -> null, 0, 0);
        float open = 1 - shown.getLidAngle();
        // The door eases out as the lid rises: with open = 1 - lid the angle is (1 - open³)·π/2,
        // so lid 0.5 gives 0.875·π/2 ≈ 1.374 radians.
        assertEquals((1 - open * open * open) * (float) Math.PI / 2, root[0].m_171324_("door").f_104204_, 1e-5);
        h.player.m_6915_();
    }

    @Test
    void chargepadParticleRisesAndExpiresAfterSixtyTicks() throws Exception {
        ModLoader h = Cl.h();
        var registration = ((RegisterParticleProvidersEvent) h.clientEvents.get(RegisterParticleProvidersEvent.class)).getSpriteSets().get(IC2Registries.CHARGEPAD_PARTICLE.get());
        // The sprite set gives null for any request; the particle starts at height 1 with an
        // upward speed argument of 0.1.
        Particle particle = registration.m_107419_(random -> null).m_6966_(IC2Registries.CHARGEPAD_PARTICLE.get(), h.clientLevel, 0.5, 1, 0.5, 0, 0.1, 0);
        assertSame(ParticleRenderType.f_107431_, particle.m_7556_());
        // Both fields are private, so they are read through reflection.
        Field y = Particle.class.getDeclaredField("f_107213_"), removed = Particle.class.getDeclaredField("f_107220_");
        y.setAccessible(true);
        removed.setAccessible(true);
        for (int i = 0; i < 60; i++) particle.m_5989_();
        // After 60 ticks the height is 1 + 60 × 0.02 = 2.2, a steady 0.02 per tick regardless of
        // the 0.1 passed in, and the particle is still alive; the 61st tick removes it.
        assertEquals(1 + 60 * 0.02, y.getDouble(particle), 1e-9);
        assertFalse(removed.getBoolean(particle));
        particle.m_5989_();
        assertTrue(removed.getBoolean(particle));
    }

    @Test
    void itemRenderersDrawTheObscuratorBaseAndAskForTheStaticBlankModels() {
        var additional = ((ModelEvent.RegisterAdditional) Cl.h().clientEvents.get(ModelEvent.RegisterAdditional.class)).getModels();
        // Both static blank models must be registered as extra models.
        assertTrue(additional.containsAll(List.of(new ResourceLocation("ic2", "item/turningblanks_static"), new ResourceLocation("ic2", "item/turningblankswood_static"))));
        BlockEntityWithoutLevelRenderer[] renderer = new BlockEntityWithoutLevelRenderer[1];
        // The callback receives the item's client extensions, and the array keeps the custom
        // renderer they carry.
        IC2Registries.TURNING_BLANK_WOOD.get().initializeClient(e -> renderer[0] = e.getCustomRenderer());
        assertInstanceOf(LatheRenderer.class, renderer[0]);
        IC2Registries.OBSCURATOR.get().initializeClient(e -> renderer[0] = e.getCustomRenderer());
        List<Object> drawn = new ArrayList<>();
        VertexConsumer[] consumer = new VertexConsumer[1];
        // Records one "vertex" per call named m_5752_ and returns the proxy itself when the return
        // type is the consumer, so chained calls keep working; other calls return null.
        consumer[0] = (VertexConsumer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {VertexConsumer.class}, (proxy, method, args) -> {
            if (method.getName().equals("m_5752_")) drawn.add("vertex");
            return method.getReturnType() == VertexConsumer.class ? proxy : null;
        });
        // With nothing copied the obscurator shows only its own texture: one quad.
        renderer[0].m_108829_(new ItemStack(IC2Registries.OBSCURATOR.get()), ItemDisplayContext.GUI, new PoseStack(), type -> {
            // Each render type requested is recorded before the proxy is handed out, so the list
            // keeps types and vertices in draw order.
            drawn.add(type);
            return consumer[0];
        }, 0, 0);
        // One request for the obscurator texture's render type followed by four vertices.
        assertEquals(List.of(RenderType.m_110458_(new ResourceLocation("ic2", "textures/item/obscurator.png")), "vertex", "vertex", "vertex", "vertex"), drawn);
    }
}
