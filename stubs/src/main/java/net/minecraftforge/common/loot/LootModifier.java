// Stand-in for the host's (Forge) class net.minecraftforge.common.loot.LootModifier: only what the mod calls.
package net.minecraftforge.common.loot;

import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.mojang.datafixers.Products;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** A loot modifier that applies only when all its conditions hold. */
public abstract class LootModifier implements IGlobalLootModifier {
    protected final LootItemCondition[] conditions;

    protected LootModifier(LootItemCondition[] conditionsIn) {
        this.conditions = conditionsIn;
    }

    /** The "conditions" field every loot modifier codec starts with; the stand-in knows no loot condition types, so only an empty list reads. */
    protected static <T extends LootModifier> Products.P1<RecordCodecBuilder.Mu<T>, LootItemCondition[]> codecStart(RecordCodecBuilder.Instance<T> instance) {
        return new Products.P1<>(new RecordCodecBuilder.Built<RecordCodecBuilder.Mu<T>, LootItemCondition[]>(json -> {
            JsonArray conditions = json.getAsJsonArray("conditions");
            if (conditions == null || conditions.size() > 0) throw new IllegalArgumentException("Loot modifier conditions not readable here: " + conditions);
            return new LootItemCondition[0];
        }));
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public final ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        for (LootItemCondition condition : conditions) {
            if ((Object) condition instanceof Predicate p && !p.test(context)) return generatedLoot;
        }
        return doApply(generatedLoot, context);
    }

    protected abstract ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);
}
