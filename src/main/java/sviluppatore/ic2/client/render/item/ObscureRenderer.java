/*
 * Draws an item as a full textured square and, for Obscurator items holding a RetextureRef, adds a
 * smaller overlay showing a block's face. resolveOverlay finds that face by taking the first model
 * quad of the referenced block state on the referenced side, and reads its sprite and tint colour.
 * drawRawQuad unpacks a 0xRRGGBB colour and emits four corners through vertex. The base square
 * sits at BASE_Z and the overlay slightly in front of it at OVERLAY_Z.
 */
package sviluppatore.ic2.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.jetbrains.annotations.NotNull;

import sviluppatore.ic2.core.block.RetextureRef;
import sviluppatore.ic2.core.item.tool.Obscurator;

public class ObscureRenderer extends BlockEntityWithoutLevelRenderer {
    
    private static final ResourceLocation BASE_TEXTURE =
            new ResourceLocation("ic2", "textures/item/obscurator.png");
    private static final float BASE_Z = 0.5F;
    /**
     * Offset from BASE_Z by 0.001 so the overlay and base square do not share one depth and
     * flicker against each other.
     */
    private static final float OVERLAY_Z = 0.501F;
    
    public ObscureRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }
    
    @Override
    public void m_108829_(@NotNull ItemStack stack,
                          @NotNull ItemDisplayContext displayContext,
                          @NotNull PoseStack poseStack,
                          @NotNull MultiBufferSource buffer,
                          int packedLight,
                          int packedOverlay) {
        // The base square covers the whole 0 to 1 item area with the whole PNG, untinted by
        // 0xFFFFFF. It is drawn before the item-type check, so any stack using this renderer gets
        // it.
        VertexConsumer baseConsumer = ItemRenderer.m_115222_(
                buffer,
                RenderType.m_110458_(BASE_TEXTURE),
                false,
                stack.m_41790_());
        drawRawQuad(
                baseConsumer,
                poseStack.m_85850_(),
                0.0F,
                0.0F,
                1.0F,
                1.0F,
                BASE_Z,
                0.0F,
                0.0F,
                1.0F,
                1.0F,
                0xFFFFFF,
                packedLight,
                packedOverlay);
        
        if (!(stack.m_41720_() instanceof Obscurator obscurator)) {
            return;
        }
        
        RetextureRef reference = obscurator.getReference(stack);
        // No overlay when the item holds no reference, or when m_60795_() is true for the
        // referenced state.
        if (reference == null || reference.getState().m_60795_()) {
            return;
        }
        
        ResolvedOverlay overlay = resolveOverlay(reference);
        if (overlay == null) {
            return;
        }
        
        // Overlay UVs come from a sprite, so the overlay is drawn against the block atlas
        // TextureAtlas.f_118259_ rather than a standalone texture.
        VertexConsumer overlayConsumer = ItemRenderer.m_115222_(
                buffer,
                RenderType.m_110458_(TextureAtlas.f_118259_),
                false,
                stack.m_41790_());
        TextureAtlasSprite sprite = overlay.sprite();
        // The overlay fills the square x 0.125 to 0.75, y 0.25 to 0.875 (0.625 on each side),
        // mapped to the sprite's own UV bounds.
        drawRawQuad(
                overlayConsumer,
                poseStack.m_85850_(),
                0.125F,
                0.25F,
                0.75F,
                0.875F,
                OVERLAY_Z,
                sprite.m_118409_(),
                sprite.m_118411_(),
                sprite.m_118410_(),
                sprite.m_118412_(),
                overlay.color(),
                packedLight,
                packedOverlay);
    }
    
    /**
     * First asks the model for quads specific to the side. If there are none, it takes the model's
     * general quads whose m_111306_() matches that side. Only the first matching quad is used.
     * Returns null when neither query yields a quad.
     */
    protected static ResolvedOverlay resolveOverlay(RetextureRef reference) {
        Minecraft minecraft = Minecraft.m_91087_();
        BlockState state = reference.getState();
        Direction side = reference.getSide();
        BakedModel model = minecraft.m_91289_().m_110910_(state);
        RandomSource random = RandomSource.m_216335_(0L);
        List<BakedQuad> quads = model.getQuads(state, side, random, ModelData.EMPTY, null);
        if (quads.isEmpty()) {
            random.m_188584_(0L);
            quads = model.getQuads(state, null, random, ModelData.EMPTY, null)
                    .stream()
                    .filter(quad -> quad.m_111306_() == side)
                    .toList();
        }
        if (quads.isEmpty()) {
            return null;
        }
        
        BakedQuad quad = quads.get(0);
        // Defaults to white. A tinted quad takes the colour from m_92577_ only when it is zero or
        // more; a negative result keeps white.
        int color = 0xFFFFFF;
        if (quad.m_111304_()) {
            int tint = minecraft.m_91298_().m_92577_(state, null, null, quad.m_111305_());
            if (tint >= 0) {
                color = tint;
            }
        }
        return new ResolvedOverlay(quad.m_173410_(), color);
    }
    
    protected static void drawRawQuad(VertexConsumer consumer,
                                      PoseStack.Pose pose,
                                      float x0,
                                      float y0,
                                      float x1,
                                      float y1,
                                      float z,
                                      float u0,
                                      float v0,
                                      float u1,
                                      float v1,
                                      int color,
                                      int packedLight,
                                      int packedOverlay) {
        // Unpacks 0xRRGGBB into channels; for example 0x48B518 gives red 72, green 181, blue 24.
        // Any bits above the low 24 are ignored.
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        
        // Corner order and v mapping follow the lathe segments: bottom edge at v1, top at v0,
        // counter-clockwise from bottom-left.
        vertex(consumer, pose, x0, y0, z, u0, v1, red, green, blue, packedLight, packedOverlay);
        vertex(consumer, pose, x1, y0, z, u1, v1, red, green, blue, packedLight, packedOverlay);
        vertex(consumer, pose, x1, y1, z, u1, v0, red, green, blue, packedLight, packedOverlay);
        vertex(consumer, pose, x0, y1, z, u0, v0, red, green, blue, packedLight, packedOverlay);
    }
    
    protected static void vertex(VertexConsumer consumer,
                                 PoseStack.Pose pose,
                                 float x,
                                 float y,
                                 float z,
                                 float u,
                                 float v,
                                 int red,
                                 int green,
                                 int blue,
                                 int packedLight,
                                 int packedOverlay) {
        // Alpha is always 255, so tint colours cannot make the quad translucent.
        consumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_6122_(red, green, blue, 255)
                .m_7421_(u, v)
                .m_86008_(packedOverlay)
                .m_85969_(packedLight)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }
    
    /**
     * Sprite and packed RGB colour that resolveOverlay hands to the overlay draw.
     */
    protected record ResolvedOverlay(TextureAtlasSprite sprite, int color) {
    }
}
