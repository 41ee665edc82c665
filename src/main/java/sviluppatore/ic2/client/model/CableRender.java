/*
 * Records a summary of every quad written through the buffers of qualifying block entities on the
 * client, so the quads can be read back later. A caller passes the block entity, pose stack and
 * buffer source to wrapBufferSource before drawing. For a qualifying entity, it stores a new
 * QuadCollector in a weak cache and returns a buffer source whose consumers forward every call
 * unchanged while tracking each group of four vertices. Each finished quad becomes a RecordedQuad
 * with its render type, colour, averaged UV and bounds relative to the pose origin.
 * getRecordedQuads returns a copy of the latest collector's quads while they are recent and from
 * the same level.
 */
package sviluppatore.ic2.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.wiring.CableBE;

public final class CableRender {
    /**
     * MAX_QUADS works out to 8192 / 4 = 2048 quads per collector.
     */
    private static final int MAX_BUFFER_VERTICES = 8192;
    private static final int MAX_QUADS = MAX_BUFFER_VERTICES / 4;
    /**
     * Weak keys let an entry vanish once its block entity is no longer reachable, and each wrap
     * replaces that entity's previous collector. Every access is synchronized because WeakHashMap
     * is not thread-safe.
     */
    private static final Map<BlockEntity, QuadCollector> cache = new WeakHashMap<>();

    private CableRender() {
    }

    public static MultiBufferSource wrapBufferSource(
            BlockEntity blockEntity,
            PoseStack poseStack,
            MultiBufferSource bufferSource
    ) {
        // A null argument, or a block entity for which m_58901_ is true, leaves the buffer source
        // unwrapped.
        if (blockEntity == null || blockEntity.m_58901_() || bufferSource == null || poseStack == null) {
            return bufferSource;
        }

        Level level = blockEntity.m_58904_();
        // Recording starts only when m_5776_ is true for the level and the block passes
        // isCableConnected.
        if (level == null || !level.m_5776_() || !isCableConnected(level, blockEntity.m_58899_())) {
            return bufferSource;
        }

        // The origin is the translation entries m30, m31 and m32 of the pose matrix, captured now.
        // Later pose changes do not move it, and all recorded bounds are relative to this point.
        QuadCollector collector = new QuadCollector(
                level,
                level.m_46467_(),
                poseStack.m_85850_().m_252922_().m30(),
                poseStack.m_85850_().m_252922_().m31(),
                poseStack.m_85850_().m_252922_().m32()
        );

        synchronized (CableRender.cache) {
            CableRender.cache.put(blockEntity, collector);
        }

        // Each requested render type gets its own tracking consumer around the real one, and all
        // of them feed the same collector.
        return renderType -> new BoundsTrackingConsumer(
                bufferSource.m_6299_(renderType),
                renderType,
                collector
        );
    }

    /**
     * Returns null rather than an empty list when nothing is usable, so callers must check for
     * null.
     */
    public static @Nullable List<RecordedQuad> getRecordedQuads(BlockEntity blockEntity) {
        if (blockEntity == null || blockEntity.m_58904_() == null || !blockEntity.m_58904_().m_5776_()) {
            return null;
        }

        synchronized (CableRender.cache) {
            QuadCollector collector = CableRender.cache.get(blockEntity);
            // A collector is stale once m_46467_ has moved more than 20 past the value stored at
            // wrap time. Recorded at 100, it is still returned at 120 but not at 121. A collector
            // from a different Level object is also rejected.
            if (collector == null
                    || collector.level != blockEntity.m_58904_()
                    || blockEntity.m_58904_().m_46467_() - collector.tickTime > 20
                    || collector.quads.isEmpty()) {
                return null;
            }

            // The copy is unmodifiable and stays unchanged even if the collector goes on receiving
            // quads.
            return List.copyOf(collector.quads);
        }
    }

    /**
     * The block entity at pos must itself expose a transfer capability. After that, either a
     * compact shape or one neighbour that is a CableBE or exposes a capability is enough.
     */
    private static boolean isCableConnected(Level level, BlockPos pos) {
        BlockEntity centerBe = level.m_7702_(pos);
        if (centerBe == null || !hasTransferCapability(centerBe)) {
            return false;
        }
        // A compact shape counts as connected without looking at any neighbour.
        if (CableBE.isCompactShape(level.m_8055_(pos).m_60808_(level, pos))) {
            return true;
        }

        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.m_121945_(direction);
            // Neighbours that fail m_46805_ are skipped before m_7702_ is asked for their block
            // entity.
            if (!level.m_46805_(neighborPos)) {
                continue;
            }

            BlockEntity neighbor = level.m_7702_(neighborPos);
            if (neighbor instanceof CableBE) {
                return true;
            }

            if (neighbor != null && hasTransferCapability(neighbor)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when energy, fluid or item handling is present on any side, checked in that order.
     */
    private static boolean hasTransferCapability(BlockEntity blockEntity) {
        return hasEnergyCapability(blockEntity)
                || hasFluidCapability(blockEntity)
                || hasItemCapability(blockEntity);
    }

    /**
     * Tries the null side first, then each of the six directions, and stops at the first
     * capability present.
     */
    private static boolean hasEnergyCapability(BlockEntity blockEntity) {
        if (blockEntity.getCapability(ForgeCapabilities.ENERGY, null).isPresent()) {
            return true;
        }

        for (Direction direction : Direction.values()) {
            if (blockEntity.getCapability(ForgeCapabilities.ENERGY, direction).isPresent()) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasFluidCapability(BlockEntity blockEntity) {
        // Uses the same side order as hasEnergyCapability, with FLUID_HANDLER.
        if (blockEntity.getCapability(ForgeCapabilities.FLUID_HANDLER, null).isPresent()) {
            return true;
        }

        for (Direction direction : Direction.values()) {
            if (blockEntity.getCapability(ForgeCapabilities.FLUID_HANDLER, direction).isPresent()) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasItemCapability(BlockEntity blockEntity) {
        // Uses the same side order as hasEnergyCapability, with ITEM_HANDLER.
        if (blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER, null).isPresent()) {
            return true;
        }

        for (Direction direction : Direction.values()) {
            if (blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER, direction).isPresent()) {
                return true;
            }
        }

        return false;
    }

    /**
     * color packs red, green, blue and alpha into one int, with red in the top byte. texU and texV
     * are the quad's averaged UV times 256, rounded. The bounds are relative to the collector
     * origin.
     */
    public record RecordedQuad(
            RenderType renderType,
            int color,
            int texU,
            int texV,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ
    ) {
    }

    /**
     * Holds the quads gathered during one wrap of one block entity, plus the level and m_46467_
     * value used to judge staleness.
     */
    private static final class QuadCollector {
        private final Level level;
        private final long tickTime;
        private final double originX;
        private final double originY;
        private final double originZ;
        private final List<RecordedQuad> quads = new ArrayList<>();
        /**
         * Counts every addQuad call, whether or not the quad is accepted.
         */
        private int quadCount;

        private QuadCollector(
                Level level,
                long tickTime,
                double originX,
                double originY,
                double originZ
        ) {
            this.level = level;
            this.tickTime = tickTime;
            this.originX = originX;
            this.originY = originY;
            this.originZ = originZ;
        }

        private void addQuad(
                RenderType renderType,
                int color,
                float texU,
                float texV,
                double minX,
                double minY,
                double minZ,
                double maxX,
                double maxY,
                double maxZ
        ) {
            // quadCount rises before any other check, so after 2048 calls every later quad is
            // dropped, even if earlier ones were rejected. A quad is also dropped if any bound or
            // UV is not finite, as happens when a group had no position call, or if its box leaves
            // -0.25 to 1.25 on any axis.
            if (++this.quadCount > MAX_QUADS
                    || !Double.isFinite(minX)
                    || !Double.isFinite(minY)
                    || !Double.isFinite(minZ)
                    || !Double.isFinite(maxX)
                    || !Double.isFinite(maxY)
                    || !Double.isFinite(maxZ)
                    || !Float.isFinite(texU)
                    || !Float.isFinite(texV)
                    || minX < -0.25D
                    || minY < -0.25D
                    || minZ < -0.25D
                    || maxX > 1.25D
                    || maxY > 1.25D
                    || maxZ > 1.25D) {
                return;
            }

            // UV is scaled by 256 and rounded, so an average U of 0.5 is stored as 128.
            this.quads.add(new RecordedQuad(
                    renderType,
                    color,
                    Math.round(texU * 256.0F),
                    Math.round(texV * 256.0F),
                    minX,
                    minY,
                    minZ,
                    maxX,
                    maxY,
                    maxZ
            ));
        }
    }

    /**
     * Forwards every call to the delegate first, then updates its own per-quad state. It relies on
     * vertices arriving in groups of four, each vertex ended by m_5752_.
     */
    private static final class BoundsTrackingConsumer implements VertexConsumer {
        private final VertexConsumer delegate;
        private final RenderType renderType;
        private final QuadCollector collector;
        private double minX;
        private double minY;
        private double minZ;
        private double maxX;
        private double maxY;
        private double maxZ;
        private float uSum;
        private float vSum;
        private int packedColor;
        private int vertexCount;
        /**
         * Colour defaults to opaque white until a colour call arrives, and resetBounds does not
         * clear it between quads.
         */
        private int red = 255;
        private int green = 255;
        private int blue = 255;
        private int alpha = 255;

        private BoundsTrackingConsumer(
                VertexConsumer delegate,
                RenderType renderType,
                QuadCollector collector
        ) {
            this.delegate = delegate;
            this.renderType = renderType;
            this.collector = collector;
            // Bounds start at the opposite infinities, so the first position sets them.
            this.resetBounds();
        }

        private void resetBounds() {
            this.minX = Double.POSITIVE_INFINITY;
            this.minY = Double.POSITIVE_INFINITY;
            this.minZ = Double.POSITIVE_INFINITY;
            this.maxX = Double.NEGATIVE_INFINITY;
            this.maxY = Double.NEGATIVE_INFINITY;
            this.maxZ = Double.NEGATIVE_INFINITY;
            this.uSum = 0.0F;
            this.vSum = 0.0F;
            this.vertexCount = 0;
            this.packedColor = 0;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            this.delegate.m_5483_(x, y, z);
            // The origin is subtracted only for tracking, and the delegate has already received
            // the unshifted values.
            x -= this.collector.originX;
            y -= this.collector.originY;
            z -= this.collector.originZ;
            this.minX = Math.min(this.minX, x);
            this.minY = Math.min(this.minY, y);
            this.minZ = Math.min(this.minZ, z);
            this.maxX = Math.max(this.maxX, x);
            this.maxY = Math.max(this.maxY, y);
            this.maxZ = Math.max(this.maxZ, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            // Keeps the values so m_5752_ can pack them at the quad's first vertex.
            this.delegate.m_6122_(red, green, blue, alpha);
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.delegate.m_7421_(u, v);
            // These sums cover the quad's vertices and are multiplied by 0.25 when the quad is
            // reported.
            this.uSum += u;
            this.vSum += v;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            // Values passed here are forwarded but not tracked.
            this.delegate.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            this.delegate.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            this.delegate.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            this.delegate.m_5752_();
            // Colour is captured at a quad's first vertex, so red 255, green 128, blue 0, alpha
            // 255 packs to 0xFF8000FF. Colours set for later vertices of the same quad do not
            // change it.
            if (this.vertexCount == 0) {
                this.packedColor = ((this.red & 0xFF) << 24)
                        | ((this.green & 0xFF) << 16)
                        | ((this.blue & 0xFF) << 8)
                        | (this.alpha & 0xFF);
            }
            ++this.vertexCount;
            // The fourth vertex closes the quad: the UV sums are averaged, the quad is reported,
            // and the bounds, sums, count and packed colour are cleared for the next quad.
            if (this.vertexCount == 4) {
                this.collector.addQuad(
                        this.renderType,
                        this.packedColor,
                        this.uSum * 0.25F,
                        this.vSum * 0.25F,
                        this.minX,
                        this.minY,
                        this.minZ,
                        this.maxX,
                        this.maxY,
                        this.maxZ
                );
                this.resetBounds();
            }
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
            // Writes the same colour fields as m_6122_, so it also affects the next packed colour.
            this.delegate.m_7404_(red, green, blue, alpha);
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.alpha = alpha;
        }

        @Override
        public void m_141991_() {
            this.delegate.m_141991_();
            // Restores the white default for the quads that follow.
            this.red = this.green = this.blue = this.alpha = 255;
        }
    }
}
