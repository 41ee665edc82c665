// Stand-in for the host's (Forge) class net.minecraftforge.client.model.IQuadTransformer: only what the mod calls.
package net.minecraftforge.client.model;

/** Offsets (in ints) of the vertex elements in baked quad data. */
public interface IQuadTransformer {
    int STRIDE = 8;
    int POSITION = 0;
    int COLOR = 3;
    int UV0 = 4;
    int UV2 = 6;
    int NORMAL = 7;
}
