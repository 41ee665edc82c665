/*
 * Draws items that implement ILathe in one of two ways, chosen per display context in m_108829_.
 * renderStatic draws a baked model: the wood model for the TURNING_BLANK_WOOD item and the iron
 * model for any other lathe item, both looked up by the locations LatheCt registers. renderDynamic
 * builds one textured quad per segment, with heights scaled from the item's state array against
 * its width. It falls back to renderStatic when that data cannot be drawn. vertex emits each
 * corner in white with a +z normal.
 */
package sviluppatore.ic2.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.ILathe;

public class LatheRenderer extends BlockEntityWithoutLevelRenderer {
    
    /**
     * Public so LatheCt can register these locations as additional models; renderStatic can only
     * look up models that were registered that way.
     */
    public static final ResourceLocation IRON_STATIC_MODEL =
            new ResourceLocation("ic2", "item/turningblanks_static");
    public static final ResourceLocation WOOD_STATIC_MODEL =
            new ResourceLocation("ic2", "item/turningblankswood_static");
    
    /**
     * Number of quads renderDynamic draws; getCurrentState must return exactly this many values or
     * the static model is drawn instead.
     */
    private static final int SEGMENT_COUNT = 5;
    /**
     * Each segment reads a 24-pixel-wide column of the texture, so the five segments use pixels 0
     * to 120 of a 256-pixel-wide sheet.
     */
    private static final int SOURCE_SEGMENT_WIDTH = 24;
    private static final int SOURCE_HEIGHT = 32;
    private static final float TEXTURE_SIZE = 256.0F;
    
    public LatheRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }
    
    /**
     * Non-lathe stacks draw nothing. Lathe stacks draw the dynamic shape only when
     * Minecraft.m_91405_() is true and the context passes usesDynamicShape; every other case draws
     * the static model.
     */
    @Override
    public void m_108829_(@NotNull ItemStack stack,
                          @NotNull ItemDisplayContext displayContext,
                          @NotNull PoseStack poseStack,
                          @NotNull MultiBufferSource buffer,
                          int packedLight,
                          int packedOverlay) {
        if (!(stack.m_41720_() instanceof ILathe lathe)) {
            return;
        }
        
        if (Minecraft.m_91405_() && usesDynamicShape(displayContext)) {
            renderDynamic(stack, lathe, displayContext, poseStack, buffer, packedLight, packedOverlay);
        } else {
            renderStatic(stack, poseStack, buffer, packedLight, packedOverlay);
        }
    }
    
    /**
     * Only the GUI and the two third-person hand contexts get the segmented shape; first-person,
     * ground, fixed and head contexts always use the static model.
     */
    protected static boolean usesDynamicShape(ItemDisplayContext displayContext) {
        return displayContext == ItemDisplayContext.GUI
                || displayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || displayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
    }
    
    protected static void renderStatic(ItemStack stack,
                                       PoseStack poseStack,
                                       MultiBufferSource buffer,
                                       int packedLight,
                                       int packedOverlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        ResourceLocation modelLocation = stack.m_150930_(IC2Registries.TURNING_BLANK_WOOD.get())
                ? WOOD_STATIC_MODEL
                : IRON_STATIC_MODEL;
        BakedModel model = minecraft.m_91304_().getModel(modelLocation);
        boolean fabulous = Minecraft.m_91085_();
        
        // Every render pass of the model is drawn once for each of its render types, with a fresh
        // consumer per type, so multi-layer models keep each layer's blending.
        for (BakedModel pass : model.getRenderPasses(stack, fabulous)) {
            for (RenderType renderType : pass.getRenderTypes(stack, fabulous)) {
                VertexConsumer consumer = ItemRenderer.m_115222_(buffer, renderType, false, stack.m_41790_());
                minecraft.m_91291_().m_115189_(pass, stack, packedLight, packedOverlay, poseStack, consumer);
            }
        }
    }
    
    protected static void renderDynamic(ItemStack stack,
                                        ILathe lathe,
                                        ItemDisplayContext displayContext,
                                        PoseStack poseStack,
                                        MultiBufferSource buffer,
                                        int packedLight,
                                        int packedOverlay) {
        int[] state = lathe.getCurrentState(stack);
        int max = lathe.getWidth(stack);
        // Guards the loop below: a shorter array would be indexed past its end, and max is a
        // divisor at two points, so zero or negative widths must not reach it.
        if (state.length != SEGMENT_COUNT || max <= 0) {
            renderStatic(stack, poseStack, buffer, packedLight, packedOverlay);
            return;
        }
        
        float left;
        float bottom;
        float totalWidth;
        float totalHeight;
        
        // The GUI box and the hand box use different placements. In the GUI each segment is 0.9375
        // / 5 = 0.1875 wide, starting at x = 0.0234375.
        if (displayContext == ItemDisplayContext.GUI) {
            left = 0.0234375F;
            bottom = 0.20625F;
            totalWidth = 0.9375F;
            totalHeight = 0.66F;
        } else {
            left = -0.4375F;
            bottom = 0.25F;
            totalWidth = 1.875F;
            totalHeight = 0.5F;
        }
        
        ResourceLocation texture = lathe.getTexture(stack);
        VertexConsumer consumer = ItemRenderer.m_115222_(
                buffer,
                RenderType.m_110458_(texture),
                false,
                stack.m_41790_());
        PoseStack.Pose pose = poseStack.m_85850_();
        float destinationSegmentWidth = totalWidth / SEGMENT_COUNT;
        // All segments lie in one plane, so their order in the buffer has no depth effect between
        // them.
        float z = 0.5F;
        
        for (int index = 0; index < SEGMENT_COUNT; index++) {
            // Source height is rounded to whole pixels and centred vertically in the 32-pixel
            // strip. With max = 10 and state 5: 32 / 10 * 5 + 0.5 = 16.5, giving 16 rows; offset
            // (32 - 16) / 2 + 0.5 = 8.5, giving 8. So v runs from 8/256 to 24/256.
            int segmentPixelHeight = (int) ((SOURCE_HEIGHT / (float) max) * state[index] + 0.5F);
            int sourceOffset = (int) ((SOURCE_HEIGHT - segmentPixelHeight) / 2.0F + 0.5F);
            
            // Screen height uses the unrounded ratio and is centred on the box. In the GUI with
            // state 5 of 10: 0.66 * 0.5 = 0.33 tall, y0 = 0.20625 + 0.165 = 0.37125, y1 = 0.70125.
            float segmentHeight = totalHeight * state[index] / max;
            float y0 = bottom + (totalHeight - segmentHeight) * 0.5F;
            float y1 = y0 + segmentHeight;
            
            float x0 = left + destinationSegmentWidth * index;
            float x1 = x0 + destinationSegmentWidth;
            
            // The u range picks this segment's column; index 2 reads pixels 48 to 72.
            float u0 = (index * SOURCE_SEGMENT_WIDTH) / TEXTURE_SIZE;
            float u1 = ((index + 1) * SOURCE_SEGMENT_WIDTH) / TEXTURE_SIZE;
            float v0 = sourceOffset / TEXTURE_SIZE;
            float v1 = (sourceOffset + segmentPixelHeight) / TEXTURE_SIZE;
            
            // Corners go bottom-left, bottom-right, top-right, top-left. The bottom edge takes v1
            // because texture v grows downward, which keeps the texture upright.
            vertex(consumer, pose, x0, y0, z, u0, v1, packedLight, packedOverlay);
            vertex(consumer, pose, x1, y0, z, u1, v1, packedLight, packedOverlay);
            vertex(consumer, pose, x1, y1, z, u1, v0, packedLight, packedOverlay);
            vertex(consumer, pose, x0, y1, z, u0, v0, packedLight, packedOverlay);
        }
    }
    
    protected static void vertex(VertexConsumer consumer,
                                 PoseStack.Pose pose,
                                 float x,
                                 float y,
                                 float z,
                                 float u,
                                 float v,
                                 int packedLight,
                                 int packedOverlay) {
        // Colour is fixed to opaque white, so the texture shows unchanged. The normal is +z
        // transformed by the pose's normal matrix, and lighting and overlay come straight from the
        // caller.
        consumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(packedOverlay)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }
}
