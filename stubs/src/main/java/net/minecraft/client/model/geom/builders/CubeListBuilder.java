// Stand-in for the host's (Minecraft) class net.minecraft.client.model.geom.builders.CubeListBuilder: only what the mod calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

/** Collects the boxes of a model part with their texture offsets. */
public class CubeListBuilder {
    private final List<Cube> cubes = new ArrayList<>();
    private int u, v;
    private boolean mirror;

    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    public CubeListBuilder m_171514_(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public CubeListBuilder m_171480_() {
        this.mirror = true;
        return this;
    }

    public CubeListBuilder m_171481_(float x, float y, float z, float width, float height, float depth) {
        cubes.add(new Cube(u, v, x, y, z, width, height, depth, mirror));
        return this;
    }

    public List<Cube> m_171557_() {
        return List.copyOf(cubes);
    }

    public record Cube(int u, int v, float x, float y, float z, float width, float height, float depth, boolean mirror) {
    }
}
