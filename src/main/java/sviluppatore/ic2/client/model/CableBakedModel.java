/*
 * Renders cable blocks from the CableModelState carried in ModelData, and hands every call to the
 * wrapped model when that data is absent. getQuads turns the state into a five-value ModelKey and
 * builds quads only once per distinct key. It makes one BakedQuad for each face of every part,
 * with textures from the FaceSprites strategy. Later requests with an equal key reuse the cached
 * unmodifiable list. The render types and the particle sprite come from the same state, so all
 * three overridden methods send the same blocks down the custom path.
 */
package sviluppatore.ic2.client.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.BakedModelWrapper;
import net.minecraftforge.client.model.data.ModelData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.wiring.CableFaceData;
import sviluppatore.ic2.core.block.wiring.CableModelData;
import sviluppatore.ic2.core.block.wiring.CableModelState;
import sviluppatore.ic2.core.block.wiring.CableType;

public class CableBakedModel extends BakedModelWrapper<BakedModel> {
    private static final ChunkRenderTypeSet SOLID_RENDER_TYPES = ChunkRenderTypeSet.of(RenderType.m_110451_());
    private static final ChunkRenderTypeSet CUTOUT_RENDER_TYPES = ChunkRenderTypeSet.of(RenderType.m_110463_());
    protected BakedModel model;
    protected FaceSprites sprites;
    /**
     * A ConcurrentMap keeps computeIfAbsent atomic if getQuads runs on more than one thread at
     * once.
     */
    protected ConcurrentMap<ModelKey, QuadSet> quadsByState = new ConcurrentHashMap<>();

    public CableBakedModel(BakedModel model, FaceSprites sprites) {
        super(model);

        this.model = model;
        this.sprites = sprites;
    }

    public @NotNull ChunkRenderTypeSet getRenderTypes(@NotNull BlockState state, @NotNull RandomSource random, @NotNull ModelData data) {
        if (!data.has(CableModelData.STATE)) {
            return this.model.getRenderTypes(state, random, data);
        }

        CableModelState modelState = CableModelData.getModelState(data);
        // A glass fibre cable with foam state 0 selects CUTOUT_RENDER_TYPES. Any other foam state
        // or cable type uses SOLID_RENDER_TYPES.
        if (modelState.getSyncState().getFoamState() == 0
                && modelState.getSyncState().getCableType() == CableType.GLASS_FIBER) {
            return CUTOUT_RENDER_TYPES;
        }

        return SOLID_RENDER_TYPES;
    }

    public @NotNull TextureAtlasSprite getParticleIcon(@NotNull ModelData data) {
        if (!data.has(CableModelData.STATE)) {
            return this.model.getParticleIcon(data);
        }

        // Delegates to resolveParticle, so the particle sprite is the one chosen for the first
        // face of part 0.
        return this.sprites.resolveParticle(CableModelData.getModelState(data));
    }

    public @NotNull List<BakedQuad> getQuads(
            @Nullable BlockState state,
            @Nullable Direction side,
            @NotNull RandomSource random,
            @NotNull ModelData data,
            @Nullable RenderType renderType
    ) {
        // A null state and missing cable data both fall back to the wrapped model unchanged.
        if (state == null || !data.has(CableModelData.STATE)) {
            return this.model.getQuads(state, side, random, data, renderType);
        }

        CableModelState modelState = CableModelData.getModelState(data);
        // Only these five values identify the geometry. Two states equal in all five share one
        // QuadSet, and renderType is not part of the key.
        ModelKey key = new ModelKey(
                modelState.getSyncState().getPacked(),
                modelState.getConnections(),
                modelState.getPackedExtensions(),
                modelState.getPackedOffsetA(),
                modelState.getPackedOffsetB()
        );

        // computeIfAbsent builds the set at most once per key. QuadSet then returns the quads only
        // when side is null.
        return this.quadsByState.computeIfAbsent(key, ignored -> buildQuadSet(modelState)).get(side);
    }

    protected QuadSet buildQuadSet(CableModelState modelState) {
        List<BakedQuad> quads = new ArrayList<>();

        // Quads are added in part order, then face order, one per face, each with its own resolved
        // sprite.
        for (int partIndex = 0; partIndex < modelState.getPartCount(); partIndex++) {
            CableModelState.Part part = modelState.getPart(partIndex);
            for (int faceIndex = 0; faceIndex < part.getFaceCount(); faceIndex++) {
                CableFaceData face = part.getFace(faceIndex);
                TextureAtlasSprite sprite = this.sprites.resolve(modelState, face);
                quads.add(CableQuad.build(face, sprite));
            }
        }

        // List.copyOf yields an unmodifiable list that the cache can hand out to every caller.
        return new QuadSet(List.copyOf(quads));
    }

    @FunctionalInterface
    public interface FaceSprites {
        TextureAtlasSprite resolve(
                CableModelState modelState,
                CableFaceData face
        );

        /**
         * Reads the first face of part 0, so the state must hold at least one part with at least
         * one face.
         */
        default TextureAtlasSprite resolveParticle(CableModelState modelState) {
            CableModelState.Part part = modelState.getPart(0);

            return resolve(modelState, part.getFace(0));
        }
    }

    /**
     * A record compares by value, so a key built fresh on each call still finds the cached entry
     * for an equal state.
     */
    protected record ModelKey(
            int syncPacked,
            int connections,
            long externalExtensionKey,
            long extOffsetAKey,
            long extOffsetBKey
    ) {
    }

    protected static class QuadSet {
        protected List<BakedQuad> quads;

        protected QuadSet(List<BakedQuad> quads) {
            this.quads = quads;
        }

        /**
         * Directional sides always get an empty list, so no cable quad is culled by a side. The
         * full list is served only for side null.
         */
        protected List<BakedQuad> get(@Nullable Direction side) {
            return side == null ? this.quads : List.of();
        }
    }
}
