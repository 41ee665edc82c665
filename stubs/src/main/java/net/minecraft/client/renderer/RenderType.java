// Stand-in for the host's (Minecraft) class net.minecraft.client.renderer.RenderType: only what the mod calls.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/** A named render type; one instance per name and texture, so identity comparisons work. */
public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType CUTOUT = new RenderType("cutout");
    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    /**
     * Each type here is only a name built as kind, colon and texture, with no shader, texture or
     * blending state, unlike Minecraft's render types, which carry that state for drawing.
     */
    private static RenderType named(String kind, ResourceLocation texture) {
        return TYPES.computeIfAbsent(kind + ":" + texture, RenderType::new);
    }

    public static RenderType m_110451_() {
        return SOLID;
    }

    public static RenderType m_110463_() {
        return CUTOUT;
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return named("entity_cutout_no_cull", texture);
    }

    public static RenderType m_110452_(ResourceLocation texture) {
        return named("entity_cutout", texture);
    }

    public static RenderType m_110488_(ResourceLocation texture) {
        return named("entity_translucent_emissive", texture);
    }

    @Override
    public String toString() {
        return name;
    }
}
