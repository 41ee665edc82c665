// Stand-in for the host's (Minecraft) class net.minecraft.client.resources.model.ModelManager: only what the mod calls.
package net.minecraft.client.resources.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/** Baked models by location; a location with no model gets the empty missing model. */
public class ModelManager {
    private final BakedModel missing = new BakedModel() {
    };
    private final Map<ResourceLocation, BakedModel> models = new ConcurrentHashMap<>();

    public BakedModel getModel(ResourceLocation location) {
        return models.getOrDefault(location, missing);
    }

    public BakedModel m_119409_() {
        return missing;
    }
}
