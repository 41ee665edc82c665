// Stand-in for the host's (Minecraft) class net.minecraft.client.resources.model.BakedModel: only what the mod calls.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

/** A baked model. The defaults describe an empty model with no quads. */
public interface BakedModel {
    /**
     * Always empty here; Forge's default passes on to the model's own quads.
     */
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        return List.of();
    }

    default ModelData getModelData(Level level, BlockPos pos, BlockState state, ModelData data) {
        return data;
    }

    /**
     * Always solid here; Forge's default looks up the block's render layers.
     */
    default ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return ChunkRenderTypeSet.of(RenderType.m_110451_());
    }

    /**
     * Null here, not the model's particle sprite.
     */
    default TextureAtlasSprite getParticleIcon(ModelData data) {
        return null;
    }

    default List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
        return List.of(this);
    }

    default List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
        return List.of(RenderType.m_110451_());
    }
}
