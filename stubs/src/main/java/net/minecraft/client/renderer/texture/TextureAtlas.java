// Stand-in for the host's (Minecraft) class net.minecraft.client.renderer.texture.TextureAtlas: only what the mod calls.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/** An atlas of sprites by name; sprites are made on first lookup. */
public class TextureAtlas {
    public static final ResourceLocation f_118259_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");
    private static final ResourceLocation MISSING = new ResourceLocation("minecraft", "missingno");
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    /** The sprite of that name; no name gives the missing sprite. */
    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        return sprites.computeIfAbsent(name == null ? MISSING : name, n -> new TextureAtlasSprite(n));
    }
}
