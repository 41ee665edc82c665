/*
 * Global loot modifier that adds extra items to a fixed set of built-in loot tables. doApply maps
 * the queried table id to one of eight static categories. When one matches, it appends rolled
 * stacks to the loot already generated, using the context's random source. Each category rolls a
 * random number of times between its bounds, and each roll picks one weighted entry or nothing. A
 * chosen entry makes a stack whose count lies within its own inclusive range. Tables with no
 * category pass through unchanged.
 */
package sviluppatore.ic2.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.common.loot.LootModifier;

import sviluppatore.ic2.core.init.IC2Registries;

public class IC2Loot extends LootModifier {

    /**
     * Decodes only the common loot-modifier conditions. All loot data lives in the static
     * categories below and is not serialized.
     */
    public static final Codec<IC2Loot> CODEC = RecordCodecBuilder.create(instance ->
            codecStart(instance).apply(instance, IC2Loot::new)
    );

    /**
     * Shared entries reused by several categories. The arguments are item, minimum count, maximum
     * count and weight, in that order.
     */
    private static final LootEntry COPPER_INGOT_2_6 = entry(IC2Registries.COPPER_INGOT, 2, 6, 9);
    private static final LootEntry TIN_INGOT_1_5 = entry(IC2Registries.TIN_INGOT, 1, 5, 8);

    private static final LootEntry BRONZE_PICKAXE_1 = entry(IC2Registries.BRONZE_PICKAXE, 1, 1, 3);
    private static final LootEntry BRONZE_SWORD_1 = entry(IC2Registries.BRONZE_SWORD, 1, 1, 3);
    private static final LootEntry BRONZE_HELMET_1 = entry(IC2Registries.BRONZE_HELMET, 1, 1, 3);
    private static final LootEntry BRONZE_CHESTPLATE_1 = entry(IC2Registries.BRONZE_CHESTPLATE, 1, 1, 3);
    private static final LootEntry BRONZE_LEGGINGS_1 = entry(IC2Registries.BRONZE_LEGGINGS, 1, 1, 3);
    private static final LootEntry BRONZE_BOOTS_1 = entry(IC2Registries.BRONZE_BOOTS, 1, 1, 3);

    /**
     * The arguments are empty weight, minimum rolls and maximum rolls, followed by the entries.
     * The total weight here is 80+1+8+8+9+8 = 114, so each of the 3 to 7 rolls adds nothing with
     * chance 80/114.
     */
    private static final LootCategory MINESHAFT_CORRIDOR = category(
            80, 3, 7,
            entry(IC2Registries.BRONZE_PICKAXE, 1, 1, 1),
            entry(IC2Registries.FILLED_TIN_CAN, 4, 16, 8),
            entry(IC2Registries.IRIDIUM_SHARD, 2, 5, 8),
            COPPER_INGOT_2_6,
            TIN_INGOT_1_5);

    private static final LootCategory DESERT_PYRAMID = category(
            73, 2, 7,
            BRONZE_PICKAXE_1,
            BRONZE_SWORD_1,
            BRONZE_HELMET_1,
            BRONZE_CHESTPLATE_1,
            BRONZE_LEGGINGS_1,
            BRONZE_BOOTS_1,
            COPPER_INGOT_2_6,
            TIN_INGOT_1_5);

    private static final LootCategory JUNGLE_TEMPLE = category(
            73, 2, 7,
            BRONZE_PICKAXE_1,
            BRONZE_SWORD_1,
            BRONZE_HELMET_1,
            BRONZE_CHESTPLATE_1,
            BRONZE_LEGGINGS_1,
            BRONZE_BOOTS_1,
            COPPER_INGOT_2_6,
            TIN_INGOT_1_5);

    private static final LootCategory STRONGHOLD_CORRIDOR = category(
            99, 2, 4,
            entry(IC2Registries.IRIDIUM_ORE, 1, 4, 1),
            entry(IC2Registries.IRIDIUM_SHARD, 4, 14, 8),
            BRONZE_PICKAXE_1,
            BRONZE_SWORD_1,
            BRONZE_HELMET_1,
            BRONZE_CHESTPLATE_1,
            BRONZE_LEGGINGS_1,
            BRONZE_BOOTS_1,
            COPPER_INGOT_2_6,
            TIN_INGOT_1_5);

    /**
     * The pickaxe appears in two entries, with weights 1 and 3, so its chance per roll is their
     * sum, 4, over the total of 103.
     */
    private static final LootCategory STRONGHOLD_CROSSING = category(
            62, 1, 5,
            entry(IC2Registries.BRONZE_PICKAXE, 1, 1, 1),
            entry(IC2Registries.IRIDIUM_ORE, 1, 1, 1),
            entry(IC2Registries.IRIDIUM_SHARD, 3, 7, 4),
            BRONZE_PICKAXE_1,
            BRONZE_SWORD_1,
            BRONZE_HELMET_1,
            BRONZE_CHESTPLATE_1,
            BRONZE_LEGGINGS_1,
            BRONZE_BOOTS_1,
            COPPER_INGOT_2_6,
            TIN_INGOT_1_5);

    private static final LootCategory VILLAGE_WEAPONSMITH = category(
            94, 3, 9,
            entry(IC2Registries.BRONZE_INGOT, 2, 4, 5),
            entry(IC2Registries.IRIDIUM_SHARD, 3, 7, 4),
            BRONZE_PICKAXE_1,
            BRONZE_SWORD_1,
            BRONZE_HELMET_1,
            BRONZE_CHESTPLATE_1,
            BRONZE_LEGGINGS_1,
            BRONZE_BOOTS_1,
            COPPER_INGOT_2_6,
            TIN_INGOT_1_5,
            entry(IC2Registries.RUBBER_SAPLING_ITEM, 1, 4, 4));

    /**
     * Equal roll bounds mean exactly 10 rolls every time. The total weight is 64+2 = 66, so each
     * roll adds a treetap with chance 2/66.
     */
    private static final LootCategory BONUS_CHEST = category(
            64, 10, 10,
            entry(IC2Registries.TREETAP, 1, 1, 2));

    /**
     * Exactly 8 rolls over a total weight of 490 (120 empty, 320 from the four large entries, 50
     * from the ten weight-5 entries), so each single-item entry has a 5/490 chance per roll.
     */
    private static final LootCategory DUNGEON_CHEST = category(
            120, 8, 8,
            entry(IC2Registries.COPPER_INGOT, 2, 5, 100),
            entry(IC2Registries.TIN_INGOT, 2, 5, 100),
            entry(IC2Registries.IRIDIUM_ORE, 1, 2, 20),
            entry(IC2Registries.IRIDIUM_SHARD, 6, 14, 100),
            entry(() -> Items.f_42702_, 1, 1, 5),
            entry(() -> Items.f_42703_, 1, 1, 5),
            entry(() -> Items.f_42704_, 1, 1, 5),
            entry(() -> Items.f_42705_, 1, 1, 5),
            entry(() -> Items.f_42706_, 1, 1, 5),
            entry(() -> Items.f_42707_, 1, 1, 5),
            entry(() -> Items.f_42708_, 1, 1, 5),
            entry(() -> Items.f_42709_, 1, 1, 5),
            entry(() -> Items.f_42710_, 1, 1, 5),
            entry(() -> Items.f_42711_, 1, 1, 5));

    /**
     * LootModifier tests these conditions before it calls doApply.
     */
    protected IC2Loot(LootItemCondition[] conditionsIn) {
        super(conditionsIn);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(
            ObjectArrayList<ItemStack> generatedLoot,
            LootContext context) {
        // The category is chosen by table id alone, and the list passed in is extended in place
        // and then returned.
        LootCategory category = getCategory(context.getQueriedLootTableId());

        if (category != null) {
            category.generate(generatedLoot, context.m_230907_());
        }

        return generatedLoot;
    }

    public Codec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }

    /**
     * Exact id comparisons against eight built-in tables. Any other id, null included, returns
     * null.
     */
    protected static LootCategory getCategory(ResourceLocation id) {
        if (BuiltInLootTables.f_78759_.equals(id)) {
            return MINESHAFT_CORRIDOR;
        } else if (BuiltInLootTables.f_78764_.equals(id)) {
            return DESERT_PYRAMID;
        } else if (BuiltInLootTables.f_78686_.equals(id)) {
            return JUNGLE_TEMPLE;
        } else if (BuiltInLootTables.f_78763_.equals(id)) {
            return STRONGHOLD_CORRIDOR;
        } else if (BuiltInLootTables.f_78762_.equals(id)) {
            return STRONGHOLD_CROSSING;
        } else if (BuiltInLootTables.f_78743_.equals(id)) {
            return VILLAGE_WEAPONSMITH;
        } else if (BuiltInLootTables.f_78740_.equals(id)) {
            return BONUS_CHEST;
        } else if (BuiltInLootTables.f_78742_.equals(id)) {
            return DUNGEON_CHEST;
        } else {
            return null;
        }
    }

    /**
     * No argument is checked. minCount must not exceed maxCount, or createStack gets a
     * non-positive random bound.
     */
    protected static LootEntry entry(
            Supplier<? extends Item> item,
            int minCount,
            int maxCount,
            int weight) {
        return new LootEntry(item, minCount, maxCount, weight);
    }

    protected static LootCategory category(
            int emptyWeight,
            int minRolls,
            int maxRolls,
            LootEntry... entries) {
        return new LootCategory(emptyWeight, minRolls, maxRolls, entries);
    }

    /**
     * One possible drop: an item resolved lazily, an inclusive count range and a selection weight.
     */
    protected static class LootEntry {

        /**
         * Kept as a Supplier so that get() is deferred until createStack runs.
         */
        protected Supplier<? extends Item> item;
        protected int minCount;
        protected int maxCount;
        protected int weight;

        protected LootEntry(
                Supplier<? extends Item> item,
                int minCount,
                int maxCount,
                int weight) {
            this.item = item;
            this.minCount = minCount;
            this.maxCount = maxCount;
            this.weight = weight;
        }

        protected ItemStack createStack(RandomSource random) {
            // Counts include both bounds. For 2..6 the bound is 6-2+1 = 5, so the result is 2 plus
            // 0..4, which is 2 to 6. Equal bounds skip the random call.
            int count = this.minCount == this.maxCount ?
                    this.minCount :
                    this.minCount + random.m_188503_(this.maxCount - this.minCount + 1);
            return new ItemStack(this.item.get(), count);
        }
    }

    /**
     * Weighted table with an implicit empty outcome. baseWeight is the share of draws that add
     * nothing, and totalWeight is that share plus every entry's weight.
     */
    protected static class LootCategory {

        protected int baseWeight;
        protected int totalWeight;
        protected int minRolls;
        protected int maxRolls;
        protected LootEntry[] entries;

        protected LootCategory(
                int emptyWeight,
                int minRolls,
                int maxRolls,
                LootEntry[] entries) {
            this.baseWeight = emptyWeight;
            this.minRolls = minRolls;
            this.maxRolls = maxRolls;
            this.entries = entries;
            // Summed once at construction, so totalWeight stays correct only while the entries'
            // weights are unchanged.
            int totalWeight = emptyWeight;

            for (LootEntry entry : entries) {
                totalWeight += entry.weight;
            }

            this.totalWeight = totalWeight;
        }

        protected void generate(
                ObjectArrayList<ItemStack> generatedLoot,
                RandomSource random) {
            // The roll count uses the same inclusive-range formula as LootEntry.createStack.
            int rolls = this.minRolls == this.maxRolls ?
                    this.minRolls :
                    this.minRolls + random.m_188503_(this.maxRolls - this.minRolls + 1);

            for (int i = 0; i < rolls; ++i) {
                // Draws 0..totalWeight-1. totalWeight must be positive, and each category above
                // meets this through its non-zero empty weight.
                int weight = random.m_188503_(this.totalWeight);

                // Rolls that fall within the base weight add nothing
                if (weight >= this.baseWeight) {
                    weight -= this.baseWeight;

                    // Subtracts each entry's weight in turn until the remainder falls inside one
                    // entry. Since totalWeight equals the base plus all entry weights, a draw at
                    // or above the base always lands on some entry. In BONUS_CHEST, a draw of 65
                    // leaves 1 after the base of 64, which is below the treetap's weight of 2, so
                    // a treetap is added. A draw of 63 adds nothing.
                    for (LootEntry entry : this.entries) {
                        if (weight < entry.weight) {
                            generatedLoot.add(entry.createStack(random));
                            break;
                        }

                        weight -= entry.weight;
                    }
                }
            }
        }
    }
}
