/*
 * Draws the spinning rotor of the water kinetic generator at the rotor diameter its block entity
 * reports. Rotor meshes are built in code and baked on first use for each diameter, then kept in a
 * static map shared by every instance, so this class registers no model layer. Each frame it skips
 * generators without a rotor, takes the cached model and the generator's texture, turns to the
 * block's facing and spins by the generator's angle before drawing.
 */
package sviluppatore.ic2.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.block.kineticgenerator.WaterKineticBE;
import sviluppatore.ic2.core.block.kineticgenerator.WaterKineticBlock;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class WaterRotorRender implements BlockEntityRenderer<WaterKineticBE> {
    /**
     * Caches baked rotors by diameter. An entry is added the first time a diameter is drawn and is
     * kept for the life of the class.
     */
    private static final Map<Integer, ModelPart> ROTOR_MODELS = new HashMap<>();

    /**
     * Takes nothing from the context, because rotor models come from the static cache.
     */
    public WaterRotorRender(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(WaterKineticBE generator, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        int diameter = generator.getRotorDiameter();
        // A diameter of 0 draws nothing, and no model is created or cached for it.
        if (diameter == 0) return;

        // Builds a rotor only the first time its diameter is seen; later frames, and other
        // generators with that diameter, reuse the same baked parts.
        ModelPart model = ROTOR_MODELS.computeIfAbsent(diameter, WaterRotorRender::createRotorModel);
        ResourceLocation texture = generator.getRotorRenderTexture();
        VertexConsumer vertexConsumer = bufferSource.m_6299_(RenderType.m_110458_(texture));
        BlockState state = generator.m_58900_();
        // NORTH is the fallback when FACING is missing, and the switch below turns it by -90
        // degrees.
        Direction facing = state.m_61138_(WaterKineticBlock.FACING) ? state.m_61143_(WaterKineticBlock.FACING) : Direction.NORTH;
        poseStack.m_85836_();
        poseStack.m_85837_(0.5, 0.5, 0.5);

        // Turns in steps of -90 degrees, from -90 for NORTH to -270 for SOUTH. WEST and any facing
        // not listed get no turn.
        switch (facing) {
            case NORTH -> poseStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(-90));
            case EAST -> poseStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(-180));
            case SOUTH -> poseStack.m_252781_(com.mojang.math.Axis.f_252436_.m_252977_(-270));
        }

        // The spin comes after the facing turn and uses a different axis, so it follows the
        // block's orientation.
        poseStack.m_252781_(com.mojang.math.Axis.f_252529_.m_252977_(generator.getAngle()));
        // Shifts the rotor 0.2 off centre along the spin axis after both turns, so the shift turns
        // with the block.
        poseStack.m_85837_(-0.2, 0.0, 0.0);
        model.m_104301_(poseStack, vertexConsumer, packedLight, packedOverlay);
        poseStack.m_85849_();
    }

/**
 * Four identical blades make up the rotor, each pivoted 8 units out along X and given its own
 * turn. The mesh is baked at once on a 32 by 256 texture.
 */
protected static ModelPart createRotorModel(int diameter) {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();
        
        partdefinition.m_171599_("rotor1",
        createBlade(diameter),
        PartPose.m_171423_(-8.0F, 0.0F, 0.0F, 0.0F, -0.5F, 0.0F));
    
        partdefinition.m_171599_("rotor2",
        createBlade(diameter),
        PartPose.m_171423_(-8.0F, 0.0F, 0.0F, 3.1F, 0.5F, 0.0F));
    
        partdefinition.m_171599_("rotor3",
        createBlade(diameter),
        PartPose.m_171423_(-8.0F, 0.0F, 0.0F, 4.7F, 0.0F, 0.5F));
    
        partdefinition.m_171599_("rotor4",
        createBlade(diameter),
        PartPose.m_171423_(-8.0F, 0.0F, 0.0F, 1.5F, 0.0F, -0.5F));
    
        return LayerDefinition.m_171565_(meshdefinition, 32, 256).m_171564_();
}
    protected static CubeListBuilder createBlade(int diameter) {

        // Blade length grows by 8 units per diameter, so diameter 3 gives 24. Each blade is 1 wide
        // and 8 deep, and the -4 offset centres it on its pivot.
        return CubeListBuilder.m_171558_().m_171514_(0, 0)
        .m_171480_()
        .m_171481_(0.0F, 0.0F, -4.0F, 1.0F, (float)diameter * 8f, 8.0F);
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Binds the constructor as the factory for the water kinetic generator block entity type.
        event.registerBlockEntityRenderer(IC2Registries.WATER_KINETIC_GENERATOR_BLOCK_ENTITY.get(), WaterRotorRender::new);
    }

}
