package sviluppatore.ic2.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import sviluppatore.ic2.client.model.CableRender;

/**
 * Hands the buffer source of every block entity render (m_112267_) to CableRender, which records
 * the shapes drawn next to a cable so that the cable can align to them.
 */
@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntityRenderDispatcherCt {
    @ModifyVariable(method = "m_112267_", at = @At("HEAD"), argsOnly = true, remap = false)
    private MultiBufferSource ic2$wrapBufferSource(MultiBufferSource bufferSource, BlockEntity blockEntity, float partialTick, PoseStack poseStack) {
        return CableRender.wrapBufferSource(blockEntity, poseStack, bufferSource);
    }
}
