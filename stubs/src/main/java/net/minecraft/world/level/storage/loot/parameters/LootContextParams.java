// Stand-in for the host's (Minecraft) class net.minecraft.world.level.storage.loot.parameters.LootContextParams: only what the mod calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Loot parameter keys. */
public class LootContextParams {
    /** block_entity */
    public static final LootContextParam<BlockEntity> f_81462_ = new LootContextParam<>("block_entity");
}
