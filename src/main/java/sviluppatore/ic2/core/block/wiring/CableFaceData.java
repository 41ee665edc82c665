/*
 * Builds one textured quad for a single face of an axis-aligned box. create shifts the box bounds
 * by an optional texture offset and turns them into U and V values in 0-16 texture pixels, using
 * the two axes that lie in the face. It picks a fixed light factor by direction, then
 * buildVertices lays out four corners on the face's plane with matching UV corners. The
 * constructor stores these with a copy of the vertex array, and the getters only read the result
 * back.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.Direction;

public class CableFaceData {
    private static final float TEXTURE_SIZE = 16.0F;
    
    protected Direction direction;
    protected float minU;
    protected float maxU;
    protected float minV;
    protected float maxV;
    protected float lightFactor;
    /**
     * Holds four entries when built through create, one per quad corner, in the order
     * buildVertices lists them.
     */
    protected CableVertexData[] vertices;
    
    protected CableFaceData(
    Direction direction,
    float minU,
    float maxU,
    float minV,
    float maxV,
    float lightFactor,
    CableVertexData[] vertices
    ) {
        this.direction = direction;
        this.minU = requireTextureCoordinate(minU);
        this.maxU = requireTextureCoordinate(maxU);
        this.minV = requireTextureCoordinate(minV);
        this.maxV = requireTextureCoordinate(maxV);
        this.lightFactor = lightFactor;
        // clone copies the array, so later writes to the caller's array do not change this face;
        // the CableVertexData objects themselves are shared.
        this.vertices = vertices.clone();
        for (CableVertexData vertex : this.vertices) {
        }
    }
    
    public static CableFaceData create(Direction direction, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // No offset, so the box coordinates are used directly for UV.
        return create(direction, minX, minY, minZ, maxX, maxY, maxZ, 0.0D, 0.0D, 0.0D);
    }
    
    public static CableFaceData create(
    Direction direction,
    double minX,
    double minY,
    double minZ,
    double maxX,
    double maxY,
    double maxZ,
    double textureOffsetX,
    double textureOffsetY,
    double textureOffsetZ
    ) {
        // Only the UV calculation sees the offset; buildVertices still gets the unshifted bounds.
        // Example: minX 1.25 with textureOffsetX 1.0 gives local 0.25, so U is 4.0.
        double localMinX = minX - textureOffsetX;
        double localMinY = minY - textureOffsetY;
        double localMinZ = minZ - textureOffsetZ;
        double localMaxX = maxX - textureOffsetX;
        double localMaxY = maxY - textureOffsetY;
        double localMaxZ = maxZ - textureOffsetZ;
        
        float minU;
        float maxU;
        float minV;
        float maxV;
        float lightFactor;
        // DOWN and UP map X to U and Z to V. NORTH and SOUTH use X and flipped Y; WEST and EAST
        // use Z and flipped Y. The flip makes V grow downward: for y from 0.375 to 0.625, minV is
        // (1 - 0.625) * 16 = 6 and maxV is (1 - 0.375) * 16 = 10.
        switch (direction) {
            case DOWN:
                minU = textureCoordinate(localMinX);
                maxU = textureCoordinate(localMaxX);
                minV = textureCoordinate(localMinZ);
                maxV = textureCoordinate(localMaxZ);
                // Fixed shading per face: 0.5 below, 1.0 above, 0.8 for north and south, 0.6 for
                // west and east.
                lightFactor = 0.5F;
                break;
            case UP:
                minU = textureCoordinate(localMinX);
                maxU = textureCoordinate(localMaxX);
                minV = textureCoordinate(localMinZ);
                maxV = textureCoordinate(localMaxZ);
                lightFactor = 1.0F;
                break;
            case NORTH:
            case SOUTH:
                minU = textureCoordinate(localMinX);
                maxU = textureCoordinate(localMaxX);
                minV = textureCoordinate(1.0D - localMaxY);
                maxV = textureCoordinate(1.0D - localMinY);
                lightFactor = 0.8F;
                break;
            case WEST:
            case EAST:
                minU = textureCoordinate(localMinZ);
                maxU = textureCoordinate(localMaxZ);
                minV = textureCoordinate(1.0D - localMaxY);
                maxV = textureCoordinate(1.0D - localMinY);
                lightFactor = 0.6F;
                break;
            default:
                minU = textureCoordinate(localMinX);
                maxU = textureCoordinate(localMaxX);
                minV = textureCoordinate(1.0D - localMaxY);
                maxV = textureCoordinate(1.0D - localMinY);
                lightFactor = 0.8F;
                break;
        }
        
        CableVertexData[] vertices = buildVertices(direction, minX, minY, minZ, maxX, maxY, maxZ, minU, maxU, minV, maxV);
        
        return new CableFaceData(direction, minU, maxU, minV, maxV, lightFactor, vertices);
    }
    
    public Direction getDirection() {
        return this.direction;
    }
    
    public float getMinU() {
        return this.minU;
    }
    
    public float getMaxU() {
        return this.maxU;
    }
    
    public float getMinV() {
        return this.minV;
    }
    
    public float getMaxV() {
        return this.maxV;
    }
    
    public float getLightFactor() {
        return this.lightFactor;
    }
    
    public int getVertexCount() {
        return this.vertices.length;
    }
    
    public CableVertexData getVertex(int index) {
        // Valid indices are 0 to getVertexCount() - 1; any other index throws
        // ArrayIndexOutOfBoundsException.
        return this.vertices[index];
    }
    
    protected static CableVertexData[] buildVertices(
    Direction direction,
    double minX,
    double minY,
    double minZ,
    double maxX,
    double maxY,
    double maxZ,
    float minU,
    float maxU,
    float minV,
    float maxV
    ) {
        // Each quad lies on the face's bounding plane: DOWN at minY, UP at maxY, NORTH at minZ,
        // SOUTH at maxZ, WEST at minX, EAST at maxX. U runs against the axis on NORTH, where minX
        // takes maxU, and on EAST, where maxZ takes minU. It runs with the axis on SOUTH and WEST.
        return switch (direction) {
            case DOWN -> new CableVertexData[]{
                vertex(minX, minY, maxZ, minU, maxV),
                vertex(minX, minY, minZ, minU, minV),
                vertex(maxX, minY, minZ, maxU, minV),
                vertex(maxX, minY, maxZ, maxU, maxV)
            };
            case UP -> new CableVertexData[]{
                vertex(maxX, maxY, maxZ, maxU, maxV),
                vertex(maxX, maxY, minZ, maxU, minV),
                vertex(minX, maxY, minZ, minU, minV),
                vertex(minX, maxY, maxZ, minU, maxV)
            };
            case NORTH -> new CableVertexData[]{
                vertex(minX, maxY, minZ, maxU, minV),
                vertex(maxX, maxY, minZ, minU, minV),
                vertex(maxX, minY, minZ, minU, maxV),
                vertex(minX, minY, minZ, maxU, maxV)
            };
            case SOUTH -> new CableVertexData[]{
                vertex(minX, maxY, maxZ, minU, minV),
                vertex(minX, minY, maxZ, minU, maxV),
                vertex(maxX, minY, maxZ, maxU, maxV),
                vertex(maxX, maxY, maxZ, maxU, minV)
            };
            case WEST -> new CableVertexData[]{
                vertex(minX, maxY, maxZ, maxU, minV),
                vertex(minX, maxY, minZ, minU, minV),
                vertex(minX, minY, minZ, minU, maxV),
                vertex(minX, minY, maxZ, maxU, maxV)
            };
            case EAST -> new CableVertexData[]{
                vertex(maxX, minY, maxZ, minU, maxV),
                vertex(maxX, minY, minZ, maxU, maxV),
                vertex(maxX, maxY, minZ, maxU, minV),
                vertex(maxX, maxY, maxZ, minU, minV)
            };
            default -> new CableVertexData[]{
                vertex(minX, maxY, minZ, maxU, minV),
                vertex(maxX, maxY, minZ, minU, minV),
                vertex(maxX, minY, minZ, minU, maxV),
                vertex(minX, minY, minZ, maxU, maxV)
            };
        };
    }
    
    protected static CableVertexData vertex(double x, double y, double z, float u, float v) {
        return new CableVertexData(x, y, z, u, v);
    }
    
    protected static float requireTextureCoordinate(float coordinate) {
        // Returns the value unchanged; the constructor passes each of its four UV values through
        // it.
        return coordinate;
    }
    
    // Clamps a block-relative coordinate to [0, 1] and scales it to texture pixels.
    protected static float textureCoordinate(double coordinate) {
        // Example: -0.25 clamps to 0 and gives 0, 0.5 gives 8, and 1.5 clamps to 1 and gives 16.
        double clamped = Math.max(0.0D, Math.min(1.0D, coordinate));
        return (float) (clamped * TEXTURE_SIZE);
    }
}
