/*
 * Supplies atlas sprites for cable faces, choosing by the state's sync data alone. Depending on
 * the foam state, it returns the wet-foam sprite, a coloured wall sprite, or a cable sprite chosen
 * by type and colour. The constructor precomputes the resource location for every type and colour
 * pair and for the 16 wall colours. Sprites are fetched through the supplied lookup only on first
 * use and are kept in atomic slots. When two threads race for the same slot, compareAndSet settles
 * it, and every caller gets whichever sprite landed first.
 */
package sviluppatore.ic2.client.model;

import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import sviluppatore.ic2.core.block.wiring.CableFaceData;
import sviluppatore.ic2.core.block.wiring.CableModelState;
import sviluppatore.ic2.core.block.wiring.CableSyncState;
import sviluppatore.ic2.core.block.wiring.CableType;

public class CableSprites implements CableBakedModel.FaceSprites {
    /**
     * There are slots for 15 type ids times 16 colours, 240 sprites in all, so getIndex must stay
     * below that.
     */
    private static final int TYPE_COUNT = 15;
    private static final int COLOR_COUNT = 16;
    private static final int SPRITE_COUNT = TYPE_COUNT * COLOR_COUNT;
    private static final String TEXTURE_PREFIX = "block/wiring/cable/";
    private static final String WALL_TEXTURE_PREFIX = "block/cf/blockwall.";
    /**
     * Indexed by colour. getColoredSpriteLocation reads only entries 1 to 15, because colour 0
     * goes to the base name.
     */
    private static final String[] COLOR_SUFFIXES = {
            "",
            "red",
            "green",
            "brown",
            "blue",
            "purple",
            "cyan",
            "lightgray",
            "gray",
            "pink",
            "lime",
            "yellow",
            "lightblue",
            "magenta",
            "orange",
            "white"
    };
    /**
     * Wall colours map one to one onto these entries, with colour 0 giving "black".
     */
    private static final String[] WALL_COLOR_SUFFIXES = {
            "black",
            "red",
            "green",
            "brown",
            "blue",
            "purple",
            "cyan",
            "lightgray",
            "gray",
            "pink",
            "lime",
            "yellow",
            "lightblue",
            "magenta",
            "orange",
            "white"
    };
    private static final ResourceLocation WET_FOAM_LOCATION = new ResourceLocation("ic2", "block/blockfoam");

    protected Function<ResourceLocation, TextureAtlasSprite> spriteLookup;
    protected ResourceLocation[] locations = new ResourceLocation[SPRITE_COUNT];
    protected ResourceLocation[] wallLocations = new ResourceLocation[COLOR_COUNT];
    protected AtomicReferenceArray<TextureAtlasSprite> sprites = new AtomicReferenceArray<>(SPRITE_COUNT);
    protected AtomicReferenceArray<TextureAtlasSprite> wallSprites = new AtomicReferenceArray<>(COLOR_COUNT);
    protected AtomicReference<TextureAtlasSprite> wetFoamSprite = new AtomicReference<>();

    public CableSprites(Function<ResourceLocation, TextureAtlasSprite> spriteLookup) {
        this.spriteLookup = spriteLookup;

        // Colours 0 to 15 are filled for every type, so a type that is not colourable repeats its
        // base location in all 16 slots.
        for (CableType type : CableType.values()) {
            for (int color = 0; color < COLOR_COUNT; color++) {
                this.locations[getIndex(type, color)] = getSpriteLocation(type, color);
            }
        }

        for (int color = 0; color < COLOR_COUNT; color++) {
            this.wallLocations[color] = new ResourceLocation("ic2", WALL_TEXTURE_PREFIX + WALL_COLOR_SUFFIXES[color]);
        }
    }

    @Override
    public TextureAtlasSprite resolve(CableModelState modelState, CableFaceData face) {
        CableSyncState state = modelState.getSyncState();
        // Foam states 1 and 2 replace the cable texture entirely. No branch reads the face
        // argument.
        if (state.getFoamState() == 1) {
            return resolveWetFoamSprite();
        }
        if (state.getFoamState() == 2) {
            return resolveWallSprite(state.getFoamColor());
        }

        // Both type and colour come from the sync state, so every face of a plain cable gets the
        // same sprite.
        int index = getIndex(state.getCableType(), state.getColor());
        TextureAtlasSprite sprite = this.sprites.get(index);
        if (sprite != null) {
            return sprite;
        }

        TextureAtlasSprite loaded = requireSprite(this.spriteLookup, this.locations[index]);
        // If another thread filled the slot first, compareAndSet fails and the stored sprite is
        // returned instead, so a slot never changes once set.
        if (this.sprites.compareAndSet(index, null, loaded)) {
            return loaded;
        }

        return this.sprites.get(index);
    }

    /**
     * Uses the same set-once caching as resolve for the single sprite at ic2:block/blockfoam.
     */
    protected TextureAtlasSprite resolveWetFoamSprite() {
        TextureAtlasSprite sprite = this.wetFoamSprite.get();
        if (sprite != null) {
            return sprite;
        }

        TextureAtlasSprite loaded = requireSprite(this.spriteLookup, WET_FOAM_LOCATION);
        if (this.wetFoamSprite.compareAndSet(null, loaded)) {
            return loaded;
        }

        return this.wetFoamSprite.get();
    }

    /**
     * color indexes arrays of length 16, and it comes straight from getFoamColor.
     */
    protected TextureAtlasSprite resolveWallSprite(int color) {
        TextureAtlasSprite sprite = this.wallSprites.get(color);
        if (sprite != null) {
            return sprite;
        }

        TextureAtlasSprite loaded = requireSprite(this.spriteLookup, this.wallLocations[color]);
        if (this.wallSprites.compareAndSet(color, null, loaded)) {
            return loaded;
        }

        return this.wallSprites.get(color);
    }

    protected static int getIndex(CableType type, int color) {
        // For example, type id 2 with colour 5 gives index 2 * 16 + 5 = 37.
        return type.getId() * COLOR_COUNT + color;
    }

    protected static TextureAtlasSprite requireSprite(
            Function<ResourceLocation, TextureAtlasSprite> spriteLookup,
            ResourceLocation location
    ) {
        // The lookup's result is returned unchanged.
        return spriteLookup.apply(location);
    }

    protected static ResourceLocation getSpriteLocation(CableType type, int color) {
        // TIN with colour 0 resolves to ic2:block/wiring/cable/blocktincable. A colourable type
        // with colour 1 gets ".red" appended to its base name.
        if (color == 0 || !type.isColorable()) {
            return spriteLocation(getBaseTextureName(type));
        }

        return getColoredSpriteLocation(type, color);
    }

    protected static ResourceLocation getColoredSpriteLocation(CableType type, int color) {
        return spriteLocation(getBaseTextureName(type) + "." + COLOR_SUFFIXES[color]);
    }

    protected static String getBaseTextureName(CableType type) {
        // INSULATED_TIN and RESERVED_13 share one texture. Because the switch expression has no
        // default, a new CableType constant won't compile until it gets a case here.
        return switch (type) {
            case COPPER -> "cableo";
            case TIN -> "blocktincable";
            case GOLD -> "blockgoldcable";
            case IRON -> "blockironcable";
            case GLASS_FIBER -> "blockglasscable";
            case INSULATED_COPPER -> "cable";
            case INSULATED_GOLD -> "blockgoldcablei";
            case DOUBLE_INSULATED_GOLD -> "blockgoldcableii";
            case INSULATED_IRON -> "blockironcablei";
            case DOUBLE_INSULATED_IRON -> "blockironcableii";
            case TRIPLE_INSULATED_IRON -> "blockironcableiiii";
            case INSULATED_TIN, RESERVED_13 -> "blocktincablei";
            case DETECTOR -> "blockdetectorcable";
            case SPLITTER -> "blocksplittercable";
        };
    }

    /**
     * Every cable texture lives under the ic2 namespace and the TEXTURE_PREFIX path.
     */
    protected static ResourceLocation spriteLocation(String textureName) {
        return new ResourceLocation("ic2", TEXTURE_PREFIX + textureName);
    }
}
