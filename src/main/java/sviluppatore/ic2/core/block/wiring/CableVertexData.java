/*
 * Holds one cable vertex as a block-space position plus a texture coordinate, set once through the
 * protected constructor and read back through getters. Each value passes through the require
 * helpers, which return it unchanged.
 */
package sviluppatore.ic2.core.block.wiring;

/**
 * Value holder for a cable vertex position and texture coordinate.
 */
public class CableVertexData {
    protected double x;
    protected double y;
    protected double z;
    protected float u;
    protected float v;

    protected CableVertexData(double x, double y, double z, float u, float v) {
        this.x = requireBlockCoordinate(x);
        this.y = requireBlockCoordinate(y);
        this.z = requireBlockCoordinate(z);
        this.u = requireTextureCoordinate(u);
        this.v = requireTextureCoordinate(v);
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public float getU() {
        return this.u;
    }

    public float getV() {
        return this.v;
    }

    protected static double requireBlockCoordinate(double coordinate) {
        return coordinate;
    }

    protected static float requireTextureCoordinate(float coordinate) {
        return coordinate;
    }
}
