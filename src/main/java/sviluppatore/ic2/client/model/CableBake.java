/*
 * Wraps the baked block models of registered cable blocks in CableBakedModel when model baking
 * finishes, on the client only. Block IDs are kept in a concurrent set, and class initialisation
 * adds IC2Registries.CABLE_ID to it. The ModifyBakingResult handler then scans the baked model map
 * and replaces each matching non-inventory ModelResourceLocation entry with a wrapper. All
 * wrappers made in one event share a single CableSprites, which looks its sprites up from the
 * atlas lazily, when they are first resolved.
 */
package sviluppatore.ic2.client.model;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class CableBake {
    private static final String INVENTORY_VARIANT = "inventory";
    private static final Set<ResourceLocation> CABLE_BLOCK_MODELS = ConcurrentHashMap.newKeySet();

    static {
        registerCableBlockModel(IC2Registries.CABLE_ID);
    }

    protected CableBake() {
    }

    /**
     * The set is read only inside the baking event, so an ID added later takes effect at the next
     * bake.
     */
    public static void registerCableBlockModel(ResourceLocation blockId) {
        CABLE_BLOCK_MODELS.add(blockId);
    }

    @SubscribeEvent
    public static void onModifyBakingResult(ModelEvent.ModifyBakingResult event) {
        // Returning early avoids building a CableSprites when no block is registered.
        if (CABLE_BLOCK_MODELS.isEmpty()) {
            return;
        }

        CableSprites sprites = new CableSprites(CableBake::lookupBlockSprite);

        for (Map.Entry<ResourceLocation, BakedModel> entry : event.getModels().entrySet()) {
            ResourceLocation modelId = entry.getKey();

            if (!(modelId instanceof ModelResourceLocation modelLocation)) {
                continue;
            }

            // Entries whose m_119448_ value is "inventory" keep their original model, so only the
            // other variants of a matching block are wrapped.
            if (INVENTORY_VARIANT.equals(modelLocation.m_119448_()) || !isCableBlockModel(modelLocation)) {
                continue;
            }

            BakedModel model = entry.getValue();
            // Skipping existing wrappers keeps CableBakedModel instances from nesting inside each
            // other.
            if (model instanceof CableBakedModel) {
                continue;
            }

            entry.setValue(new CableBakedModel(model, sprites));
        }
    }

    /**
     * A location matches when both its m_135827_ and m_135815_ equal those of some registered ID,
     * so any other part of the location is ignored.
     */
    protected static boolean isCableBlockModel(ModelResourceLocation modelLocation) {
        for (ResourceLocation blockId : CABLE_BLOCK_MODELS) {
            if (blockId.m_135827_().equals(modelLocation.m_135827_())
                    && blockId.m_135815_().equals(modelLocation.m_135815_())) {
                return true;
            }
        }

        return false;
    }

    /**
     * CableSprites calls this on demand, and the sprite comes from the atlas selected by
     * InventoryMenu.f_39692_.
     */
    protected static TextureAtlasSprite lookupBlockSprite(ResourceLocation location) {
        return Minecraft.m_91087_()
                .m_91258_(InventoryMenu.f_39692_)
                .apply(location);
    }
}
