/*
 * Rates items by an integer value where 0 means not valuable. getValue takes the largest of three
 * sources: the built-in tag table filled by the constructor, tripled for items also tagged
 * ORE_RATES_DENSE; values registered for exact items; and values registered for tags. Registration
 * and lookup are synchronized on the instance.
 */
package sviluppatore.ic2.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.Tags;

public class ValuableOres {

    /**
     * Identity keys: an item matches only by the Item instance returned from m_5456_ or m_41720_.
     */
    protected Map<Item, Integer> itemValues = new IdentityHashMap<>();
    protected Map<TagKey<Item>, Integer> tagValues = new LinkedHashMap<>();
    protected Map<TagKey<Item>, Integer> standardValues = new LinkedHashMap<>();

    public ValuableOres() {
        // The general ores tag gives any ore-tagged item at least 1; a more specific tag such as
        // iron at 3 wins because matches combine by maximum.
        addStandard(Tags.Items.ORES, 1);
        addStandard(Tags.Items.ORES_COAL, 1);
        addStandard(Tags.Items.ORES_COPPER, 2);
        addStandard(oreTag("tin"), 2);
        addStandard(oreTag("lead"), 2);
        addStandard(Tags.Items.ORES_QUARTZ, 2);
        addStandard(Tags.Items.ORES_IRON, 3);
        addStandard(Tags.Items.ORES_GOLD, 3);
        addStandard(Tags.Items.ORES_REDSTONE, 3);
        addStandard(Tags.Items.ORES_LAPIS, 3);
        addStandard(oreTag("silver"), 3);
        addStandard(oreTag("uranium"), 4);
        addStandard(oreTag("ruby"), 4);
        addStandard(oreTag("green_sapphire"), 4);
        addStandard(oreTag("sapphire"), 4);
        addStandard(Tags.Items.ORES_DIAMOND, 5);
        addStandard(Tags.Items.ORES_EMERALD, 5);
        addStandard(oreTag("tungsten"), 5);
    }

    public synchronized void register(ItemLike item, int value) {
        validateValue(value);
        // Merging with Math::max means re-registering never lowers a value: registering 3 then 2
        // keeps 3.
        itemValues.merge(item.m_5456_(), value, Math::max);
    }

    public synchronized void register(TagKey<Item> tag, int value) {
        validateValue(value);
        tagValues.merge(tag, value, Math::max);
    }

    public synchronized int getValue(ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }

        // Starting from the standard value means a registration can raise but never lower it; a
        // dense iron ore at 9 stays 9 even if its item is registered at 4.
        int max = getStandardValue(stack);

        Integer itemValue = itemValues.get(stack.m_41720_());
        if (itemValue != null) {
            max = Math.max(max, itemValue);
        }

        for (Map.Entry<TagKey<Item>, Integer> entry : tagValues.entrySet()) {
            if (stack.m_204117_(entry.getKey())) {
                max = Math.max(max, entry.getValue());
            }
        }

        return max;
    }

    public synchronized boolean isValuable(ItemStack stack) {
        return getValue(stack) > 0;
    }

    protected int getStandardValue(ItemStack stack) {
        int max = 0;

        for (Map.Entry<TagKey<Item>, Integer> entry : standardValues.entrySet()) {
            if (stack.m_204117_(entry.getKey())) {
                max = Math.max(max, entry.getValue());
            }
        }

        // Only the built-in table is tripled and only when one of its tags matched, so a dense
        // item with no standard tag stays 0 here; iron at 3 becomes 9.
        if (max > 0 && stack.m_204117_(Tags.Items.ORE_RATES_DENSE)) {
            max *= 3;
        }

        return max;
    }

    protected void addStandard(TagKey<Item> tag, int value) {
        standardValues.put(tag, value);
    }

    protected static TagKey<Item> oreTag(String material) {
        // Builds the item tag forge:ores/<material>.
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", "ores/" + material));
    }

    /**
     * 0 means not valuable, so only positive values can be registered.
     */
    protected static void validateValue(int value) {
        if (value <= 0) {
            throw new IllegalArgumentException("valuable ore value must be positive: " + value);
        }
    }

}
