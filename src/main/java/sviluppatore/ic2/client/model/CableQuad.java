/*
 * Builds one untinted BakedQuad from a cable face by packing four vertices into Forge's
 * IQuadTransformer int layout. Each vertex gets its position, a white colour, UV mapped through
 * the sprite, a UV2 of zero and a normal derived from the face direction. CableBakedModel calls
 * this once per face when it builds the quads for a state.
 */
package sviluppatore.ic2.client.model;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraftforge.client.model.IQuadTransformer;

import sviluppatore.ic2.core.block.wiring.CableFaceData;
import sviluppatore.ic2.core.block.wiring.CableVertexData;

public class CableQuad {
    private static final int VERTEX_COUNT = 4;
    private static final int TINT_INDEX = -1;
    private static final int WHITE_COLOR = 0xFFFFFFFF;

    protected CableQuad() {
    }

    public static BakedQuad build(CableFaceData face, TextureAtlasSprite sprite) {
        Direction direction = face.getDirection();
        int packedNormal = packNormal(direction);
        // The array holds STRIDE ints per vertex for four vertices, and any slot not written below
        // stays 0.
        int[] data = new int[IQuadTransformer.STRIDE * VERTEX_COUNT];

        for (int i = 0; i < VERTEX_COUNT; i++) {
            CableVertexData vertex = face.getVertex(i);
            int base = i * IQuadTransformer.STRIDE;

            // Positions are narrowed from double to float and stored as raw float bits in the int
            // array.
            data[base + IQuadTransformer.POSITION] = Float.floatToRawIntBits((float) vertex.getX());
            data[base + IQuadTransformer.POSITION + 1] = Float.floatToRawIntBits((float) vertex.getY());
            data[base + IQuadTransformer.POSITION + 2] = Float.floatToRawIntBits((float) vertex.getZ());
            data[base + IQuadTransformer.COLOR] = WHITE_COLOR;
            // The face's U and V pass through the sprite's m_118367_ and m_118393_ before they are
            // stored, so the final coordinates depend on the sprite.
            data[base + IQuadTransformer.UV0] = Float.floatToRawIntBits(sprite.m_118367_(vertex.getU()));
            data[base + IQuadTransformer.UV0 + 1] = Float.floatToRawIntBits(sprite.m_118393_(vertex.getV()));
            data[base + IQuadTransformer.UV2] = 0;
            data[base + IQuadTransformer.NORMAL] = packedNormal;
        }

        // A tint index of -1 applies no colour tint. The shade flag is true and the final flag is
        // false.
        return new BakedQuad(data, TINT_INDEX, direction, sprite, true, false);
    }

    protected static int packNormal(Direction direction) {
        // Each value is scaled by 127 and masked to one byte: 1 gives 0x7F, -1 gives -127, which
        // masks to 0x81, and 0 stays 0. So x=0, y=-1, z=0 packs to 0x00008100.
        int x = direction.m_122429_() * 127 & 0xFF;
        int y = direction.m_122430_() * 127 & 0xFF;
        int z = direction.m_122431_() * 127 & 0xFF;

        return x | (y << 8) | (z << 16);
    }
}
