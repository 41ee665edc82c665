// Stand-in for the host's (Forge) class net.minecraftforge.common.PlantType: only what the mod calls.
package net.minecraftforge.common;

/** The kind of ground a plant needs. */
public final class PlantType {
    public static final PlantType PLAINS = new PlantType("plains");
    public static final PlantType CROP = new PlantType("crop");

    private final String name;

    private PlantType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
