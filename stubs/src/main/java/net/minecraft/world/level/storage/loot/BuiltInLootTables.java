// Stand-in for the host's (Minecraft) class net.minecraft.world.level.storage.loot.BuiltInLootTables: only what the mod calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;

/** Ids of the vanilla chest loot tables the mod adds to. */
public class BuiltInLootTables {
    public static final ResourceLocation f_78740_ = new ResourceLocation("minecraft", "chests/spawn_bonus_chest");
    public static final ResourceLocation f_78742_ = new ResourceLocation("minecraft", "chests/simple_dungeon");
    public static final ResourceLocation f_78743_ = new ResourceLocation("minecraft", "chests/village/village_weaponsmith");
    public static final ResourceLocation f_78759_ = new ResourceLocation("minecraft", "chests/abandoned_mineshaft");
    public static final ResourceLocation f_78762_ = new ResourceLocation("minecraft", "chests/stronghold_crossing");
    public static final ResourceLocation f_78763_ = new ResourceLocation("minecraft", "chests/stronghold_corridor");
    public static final ResourceLocation f_78764_ = new ResourceLocation("minecraft", "chests/desert_pyramid");
    public static final ResourceLocation f_78686_ = new ResourceLocation("minecraft", "chests/jungle_temple");
}
