/*
 * Item form of the personal safe block, drawn by a custom renderer. initializeClient registers an
 * extension whose renderer is made on the first request and then reused. That renderer takes the
 * safe model from SafeRenderer.MODEL_LAYER, finds its door part, and draws both through
 * SafeRenderer.renderModel after turning the pose 90 degrees about the block centre.
 */
package sviluppatore.ic2.core.block.personal;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.NotNull;

import sviluppatore.ic2.client.render.SafeRenderer;

public class PersonalSafe extends BlockItem {

    public PersonalSafe(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * The same key is returned for every stack, whatever its data.
     */
    public String m_5671_(ItemStack stack) {
        return "ic2.blockPersonalChest";
    }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept((IClientItemExtensions)new IClientItemExtensions() {
            protected PersonalSafe.SafeItemRenderer renderer;

            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on the first call and kept, so later calls share one
                // instance.
                if (this.renderer == null) {
                    this.renderer = new PersonalSafe.SafeItemRenderer();
                }
                return this.renderer;
            }
        });
    }

    protected static class SafeItemRenderer extends BlockEntityWithoutLevelRenderer {
        /**
         * The model is fetched when the renderer is constructed, and the door is looked up by the
         * name "door", so the layer must contain a part with that name.
         */
        protected ModelPart model = Minecraft.m_91087_().m_167973_().m_171103_(SafeRenderer.MODEL_LAYER);
        protected ModelPart door = this.model.m_171324_("door");

        protected SafeItemRenderer() {
            super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
        }

        public void m_108829_(@NotNull ItemStack stack, @NotNull ItemDisplayContext displayContext, @NotNull PoseStack poseStack, @NotNull MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
            poseStack.m_85836_();
            // Moving to the centre, rotating, then moving back turns the model in place rather
            // than around its corner.
            poseStack.m_85837_(0.5, 0.5, 0.5);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(90.0f));
            poseStack.m_85837_(-0.5, -0.5, -0.5);
            // The door is drawn with Direction.DOWN and 0.0f, the same fixed values for every
            // stack and display context.
            SafeRenderer.renderModel(this.model, this.door, Direction.DOWN, 0.0f, poseStack, bufferSource, packedLight, packedOverlay);
            // This closes the m_85836_ call above, so the translation and rotation do not carry
            // over to later drawing.
            poseStack.m_85849_();
        }
    }
}
