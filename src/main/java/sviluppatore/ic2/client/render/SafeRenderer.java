/*
 * Draws the personal safe block entity as a box model whose door swings open as the safe's lid
 * angle changes. On the client mod bus, the class registers a mesh under MODEL_LAYER and binds
 * itself as the renderer for the safe block entity type. Each instance bakes that layer once in
 * its constructor and keeps the root part and its door child. Every frame, the lid angle is
 * blended between the last two ticks, eased and applied to the door, and the whole model is then
 * drawn turned to the block's facing.
 */
package sviluppatore.ic2.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelLayerLocation;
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
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.block.personal.PersonalSafeBE;
import sviluppatore.ic2.core.block.personal.PersonalSafeBlock;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class SafeRenderer implements BlockEntityRenderer<PersonalSafeBE> {

    /**
     * The layer registration and the constructor's lookup share this key, so both must use the
     * same location and the "main" layer name.
     */
    public static final ModelLayerLocation MODEL_LAYER =
            new ModelLayerLocation(new ResourceLocation("ic2", "personal_safe"), "main");

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("ic2", "textures/models/newsafe.png");
    /**
     * The door is taken from inside model rather than built on its own, so setting a value on door
     * changes what drawing model shows.
     */
    protected ModelPart model;
    protected ModelPart door;

    public SafeRenderer(BlockEntityRendererProvider.Context context) {
    
        this.model = context.m_173582_(MODEL_LAYER);
        // The name must match the "door" part added in createModelLayer, or this lookup finds
        // nothing.
        this.door = this.model.m_171324_("door");
    }

    @Override
    public void m_6922_(PersonalSafeBE safe, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState state = safe.m_58900_();
            // If the state has no FACING property, SOUTH is used, which rotation maps to 0
            // degrees.
            Direction facing = state.m_61138_(PersonalSafeBlock.FACING) ? state.m_61143_(PersonalSafeBlock.FACING) : Direction.SOUTH;
        // Blends the previous and current lid angle by partialTick so the door moves smoothly
        // between ticks: partialTick 0.25 between 0 and 1 gives 0.25.
        float lidAngle = Mth.m_14179_(partialTick, safe.getPrevLidAngle(), safe.getLidAngle());

        renderModel(this.model, this.door, facing, lidAngle, poseStack, bufferSource, packedLight, packedOverlay);
    }

    /**
     * It is static and takes the parts as arguments. It writes the door's rotation before drawing,
     * so the value set by one call stays on that part until the next call.
     */
    public static void renderModel(ModelPart model,ModelPart door, Direction facing, float lidAngle, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        lidAngle = 1f - lidAngle;
        // Together the two steps give 1 - (1 - t)^3, an ease-out curve that keeps 0 and 1 fixed.
        // For example, t = 0.5 becomes 1 - 0.125 = 0.875, so the door moves fastest early in the
        // swing.
        lidAngle = 1f - lidAngle * lidAngle * lidAngle;

        // Maps the eased 0..1 range to 0..pi/2 radians, so a fully open door stands at a right
        // angle; 0.875 gives about 1.37.
        door.f_104204_ = lidAngle * 3.1415927f / 2;
        VertexConsumer vertexConsumer = bufferSource.m_6299_(RenderType.m_110458_(TEXTURE));
        poseStack.m_85836_();
        // The (1,-1,-1) scale flips Y and Z, and the (0,1,1) offset applied before it moves the
        // flipped model back into the block's unit space.
        poseStack.m_85837_(0.0, 1.0, 1.0);
        poseStack.m_85841_(1.0f, -1.0f, -1.0f);
        // Moving to the block centre before the facing turn and back after it makes the model turn
        // around the middle of the block rather than its corner.
        poseStack.m_85837_(0.5, 0.5, 0.5);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation(facing)));
        poseStack.m_85837_(-0.5, -0.5, -0.5);
        model.m_104301_(poseStack, vertexConsumer, packedLight, packedOverlay);
        poseStack.m_85849_();
    }

    /**
     * Gives the degrees for the turn in renderModel. UP, DOWN and any other value fall to the
     * default of 0, the same as SOUTH.
     */
    protected static float rotation(Direction facing) {
        return switch (facing) {
            case NORTH -> 180.0f;
            case SOUTH -> 0.0f;
            case WEST -> 90.0f;
            case EAST -> -90.0f;
            default -> 0.0f;
        };
    }

    
    /**
     * Builds five fixed panels, each turned by pi/2 or pi about its own pivot, and a door part on
     * a 64 by 64 texture. The door is the only part whose pose has no rotation, which leaves its
     * rotation free for renderModel to set each frame.
     */
    protected static LayerDefinition createModelLayer() {
        MeshDefinition meshdefinition = new MeshDefinition();
        PartDefinition partdefinition = meshdefinition.m_171576_();
        partdefinition.m_171599_("wall_right", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171480_().m_171481_(0.0F, 0.0F, 0.0F, 14.0F, 16.0F, 1.0F), 
        PartPose.m_171423_(1.0F, 0.0F, 15.0F, 0.0F, 1.570796F, 0.0F));

        partdefinition.m_171599_("wall_left", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171480_().m_171481_(0.0F, 0.0F, 0.0F, 14.0F, 16.0F, 1.0F), 
        PartPose.m_171423_(15.0F, 0.0F, 1.0F, 0.0F, -1.570796F, 0.0F));

        partdefinition.m_171599_("wall_back", CubeListBuilder.m_171558_().m_171514_(1, 1).m_171480_().m_171481_(1.0F, 1.0F, 0.0F, 12.0F, 14.0F, 1.0F),
        PartPose.m_171423_(15.0F, 0.0F, 15.0F, 0.0F, 3.141593F, 0.0F));

        partdefinition.m_171599_("wall_up", CubeListBuilder.m_171558_().m_171514_(1, 17).m_171480_().m_171481_(1.0F, 0.0F, 0.0F, 12.0F, 14.0F, 1.0F), 
        PartPose.m_171423_(1.0F, 0.0F, 15.0F, -1.570796F, 0.0F, 0.0F));
        
        partdefinition.m_171599_("wall_down", CubeListBuilder.m_171558_().m_171514_(1, 17).m_171480_().m_171481_(1.0F, 0.0F, 0.0F, 12.0F, 14.0F, 1.0F),
        PartPose.m_171423_(15.0F, 15.0F, 1.0F, -1.570796F, 3.141593F, 0.0F));

        partdefinition.m_171599_("door", CubeListBuilder.m_171558_().m_171514_(30, 0).m_171480_().m_171481_(0.0F, 0.0F, 0.0F, 12.0F, 14.0F, 1.0F), 
        PartPose.m_171419_(2.0F, 1.0F, 2.0F));

        return LayerDefinition.m_171565_(meshdefinition, 64, 64);    
    }

    @SubscribeEvent
    public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        
        // Supplies the mesh under MODEL_LAYER so the constructor's context can bake it; without
        // this registration, the constructor's layer lookup has nothing to bake.
        event.registerLayerDefinition(MODEL_LAYER, SafeRenderer::createModelLayer);
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        
        // Passes the constructor as the factory, so each SafeRenderer is created with a provider
        // context for the safe block entity type.
        event.registerBlockEntityRenderer(IC2Registries.PERSONAL_SAFE_BLOCK_ENTITY.get(), SafeRenderer::new);
      
    }
}
