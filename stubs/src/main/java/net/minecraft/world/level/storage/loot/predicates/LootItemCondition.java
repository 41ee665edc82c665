// Stand-in for the host's (Minecraft) interface net.minecraft.world.level.storage.loot.predicates.LootItemCondition: only what the mod calls.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

/** A condition on a loot roll. */
public interface LootItemCondition extends Predicate<LootContext> {
}
