// Stand-in for the host's (Minecraft) class net.minecraft.world.level.storage.loot.parameters.LootContextParam: only what the mod calls.
package net.minecraft.world.level.storage.loot.parameters;

/** A typed key of a loot parameter. */
public class LootContextParam<T> {
    private final String name;

    public LootContextParam(String name) { this.name = name; }

    @Override
    public String toString() { return "<parameter " + name + ">"; }
}
