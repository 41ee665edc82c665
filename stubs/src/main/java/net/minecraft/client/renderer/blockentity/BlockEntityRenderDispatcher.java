// Stand-in for the host's (Minecraft) class net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: only what the mod calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.fml.MixinRuntime;

/** Dispatches block entity renderers: each block entity type's renderer, made from the provider the client's mods registered. */
public class BlockEntityRenderDispatcher {
    /** The providers registered through EntityRenderersEvent.RegisterRenderers, by block entity type. */
    public static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new HashMap<>();
    protected final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    /** Renders the block entity with its type's renderer (full light, no overlay); the mods' mixin handlers run first on the buffer source. */
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> void m_112267_(E blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
        bufferSource = MixinRuntime.modifyArgument(this, BlockEntityRenderDispatcher.class, "m_112267_", MultiBufferSource.class, bufferSource,
                blockEntity, partialTick, poseStack, bufferSource);
        BlockEntityRendererProvider<?> provider = PROVIDERS.get(blockEntity.m_58903_());
        if (provider == null) return;
        BlockEntityRenderer<E> renderer = (BlockEntityRenderer<E>) renderers.computeIfAbsent(blockEntity.m_58903_(),
                type -> provider.m_173570_(new BlockEntityRendererProvider.Context(Minecraft.m_91087_().m_167973_())));
        renderer.m_6922_(blockEntity, partialTick, poseStack, bufferSource, 0xF000F0, 0xA0000);
    }
}
