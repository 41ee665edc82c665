/*
 * Checks the data-driven parts: loot added to chest tables, renames of old registry ids, tag
 * defaults and the tag reload that strips one item, and UU values built from datapack recipes.
 * Loot is rolled over ranges of seeds and judged by counts and items rather than exact contents.
 * Tests that change shared state, such as the item tags or the server recipe list, check the
 * result and then restore the original recipes and rebuild the table in a finally block.
 */
package sviluppatore.ic2.core;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.uu.UU;

class DataTest {
    /** A chest of the table rolled in the level with the seed: the loot the global loot modifiers loaded from the data give it. */
    static ObjectArrayList<ItemStack> roll(ResourceLocation table, long seed) {
        return Host.get().rollChestLoot(table, seed);
    }

    @Test
    void chestLootAddsIc2ItemsToKnownTables() {
        // Ten bonus-chest rolls may give only treetaps; simple dungeon always rolls 8 times.
        int dungeon = 0, bonus = 0;
        // Over 200 seeds each bonus chest roll holds at most ten items, all treetaps, and at least
        // one roll adds some.
        for (long seed = 0; seed < 200; seed++) {
            List<ItemStack> bonusLoot = roll(BuiltInLootTables.f_78740_, seed);
            assertTrue(bonusLoot.size() <= 10);
            bonusLoot.forEach(s -> assertSame(IC2Registries.TREETAP.get(), s.m_41720_()));
            bonus += bonusLoot.size();
            // Only the largest dungeon roll is kept; it must lie in 1..8.
            dungeon = Math.max(dungeon, roll(BuiltInLootTables.f_78742_, seed).size());
        }
        assertTrue(bonus > 0);
        assertTrue(dungeon > 0 && dungeon <= 8);
        // Mineshaft rolls 3..7 times inclusive: seven finds appear in some chest.
        int most = 0;
        // Seeds are tried until some mineshaft chest shows seven items or 20 000 seeds run out, so
        // reaching 7 shows the top of the range occurs.
        for (long seed = 0; seed < 20000 && most < 7; seed++) most = Math.max(most, roll(BuiltInLootTables.f_78759_, seed).size());
        assertEquals(7, most);
        // Other tables are left unchanged.
        assertTrue(roll(new ResourceLocation("minecraft", "chests/other"), 1).isEmpty());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void oldIdsAreRemappedOnlyToRegisteredEntries() {
        Host.get();
        var bronzeBlock = new MissingMappingsEvent.Mapping<>(ForgeRegistries.BLOCKS, new ResourceLocation("ic2", "bronzeblock"));
        var iridiumBlock = new MissingMappingsEvent.Mapping<>(ForgeRegistries.BLOCKS, new ResourceLocation("ic2", "iridiumore"));
        var iridiumItem = new MissingMappingsEvent.Mapping<>(ForgeRegistries.ITEMS, new ResourceLocation("ic2", "iridiumore"));
        var steel = new MissingMappingsEvent.Mapping<>(ForgeRegistries.ITEMS, new ResourceLocation("ic2", "steelingot"));
        var unknown = new MissingMappingsEvent.Mapping<>(ForgeRegistries.ITEMS, new ResourceLocation("ic2", "nosuchthing"));
        // All five mappings are posted together, and each one's target is read back from the same
        // object afterwards.
        MinecraftForge.EVENT_BUS.post(new MissingMappingsEvent(new ArrayList<MissingMappingsEvent.Mapping<?>>(List.of(bronzeBlock, iridiumBlock, iridiumItem, steel, unknown))));
        // The old id bronzeblock resolves to the registered bronze_block, not to air.
        assertSame(ForgeRegistries.BLOCKS.getValue(new ResourceLocation("ic2", "bronze_block")), bronzeBlock.getTarget());
        assertNotSame(net.minecraft.world.level.block.Blocks.f_50016_, bronzeBlock.getTarget());
        // iridium_ore is only an item: the block mapping stays missing instead of turning into air.
        assertNull(iridiumBlock.getTarget());
        assertSame(IC2Registries.IRIDIUM_ORE.get(), iridiumItem.getTarget());
        // steelingot resolves to the item registered as steel_ingot.
        assertEquals(new ResourceLocation("ic2", "steel_ingot"), ForgeRegistries.ITEMS.getKey(steel.getTarget()));
        // An id with no known rename keeps a null target.
        assertNull(unknown.getTarget());
    }

    @Test
    void tagDefaultsAndMergedSharedTags() {
        Host.get();
        TagKey<Item> steelBlocks = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", "storage_blocks/steel"));
        // The shared forge tag for steel storage blocks includes the ic2 steel block item.
        assertTrue(new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("ic2", "steel_block"))).m_204117_(steelBlocks));
        assertTrue(new ItemStack(IC2Registries.URANIUM_235.get()).m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("ic2", "radioactive_items"))));
        TagKey<Block> pickaxe = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "mineable/pickaxe"));
        // The macerator's default block state is mineable with a pickaxe.
        assertTrue(IC2Registries.MACERATOR.get().m_49966_().m_204336_(pickaxe));
        TagKey<Item> saplings = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", "saplings"));
        assertTrue(new ItemStack(IC2Registries.RUBBER_SAPLING_ITEM.get()).m_204117_(saplings));
    }

    @Test
    void tagReloadStripsTheIndustrialDiamondFromEveryItemTag() {
        Host.get();
        var items = BuiltInRegistries.f_257033_;
        TagKey<Item> gems = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", "gems/diamond"));
        Map<TagKey<Item>, List<Holder<Item>>> reloaded = new HashMap<>();
        // Copies every current item tag into a mutable map, so the rebuild keeps all tags and
        // replaces just one.
        items.m_203612_().forEach(pair -> pair.getSecond().forEach(reloaded.computeIfAbsent(pair.getFirst(), t -> new ArrayList<>())::add));
        // The diamond gems tag becomes a list of the vanilla diamond and the industrial diamond.
        reloaded.put(gems, new ArrayList<>(List.of(items.m_263177_(Items.f_42415_), items.m_263177_(IC2Registries.INDUSTRIAL_DIAMOND.get()))));
        items.m_203652_(reloaded);
        // A client packet in the same process leaves the reloaded tags as they are.
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED, true));
        assertTrue(new ItemStack(IC2Registries.INDUSTRIAL_DIAMOND.get()).m_204117_(gems));
        // A server data load removes the industrial diamond but keeps the vanilla diamond and
        // unrelated tags such as ores/tin.
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD, true));
        assertFalse(new ItemStack(IC2Registries.INDUSTRIAL_DIAMOND.get()).m_204117_(gems));
        assertTrue(new ItemStack(Items.f_42415_).m_204117_(gems));
        assertTrue(new ItemStack(IC2Registries.TIN_ORE.get()).m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", "ores/tin"))));
    }

    @Test
    void uuValuesFromDatapacksLowestWins() {
        ModLoader host = Host.get();
        // Three diamonds still read 50 000, so the value is per item and count does not scale it;
        // 50 000 as 0.5 buckets means 100 000 per bucket.
        assertEquals(50000, UU.instance.get(new ItemStack(Items.f_42415_, 3)));
        assertEquals(0.5, UU.instance.getInBuckets(new ItemStack(Items.f_42415_)), 1e-9);
        // An item with no value reads as positive infinity.
        assertEquals(Double.POSITIVE_INFINITY, UU.instance.get(new ItemStack(IC2Registries.SCRAP.get())));
        RecipeManager manager = host.server.m_129894_();
        List<Recipe<?>> before = new ArrayList<>(manager.m_44051_());
        // Extra value list: diamond at 40 000 undercuts 50 000, plus an unknown id, a negative
        // value and an NBT-matched stack worth 7; the two items checked below stay at 500.
        Recipe<?> extra = RecipeManager.m_44045_(new ResourceLocation("ic2", "uu/test_extra"), JsonParser.parseString(
                "{\"type\":\"ic2:mass_fabricator_values\",\"values\":{\"minecraft:diamond\":40000,\"minecraft:sand\":900,\"ic2:nosuch\":1,\"minecraft:stick\":-1},\"stacks\":[{\"item\":\"ic2:re_battery\",\"nbt\":{\"mark\":1},\"value\":7}]}").getAsJsonObject());
        List<Recipe<?>> after = new ArrayList<>(before);
        after.add(extra);
        // The server now holds the extended list; the finally block puts back the original and
        // rebuilds.
        manager.m_44024_(after);
        try {
            // A sync aimed at one joining player leaves the table; a whole-list sync rebuilds it.
            MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(host.server.m_6846_(), host.player));
            assertEquals(50000, UU.instance.get(new ItemStack(Items.f_42415_)));
            MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(host.server.m_6846_(), null));
            assertEquals(40000, UU.instance.get(new ItemStack(Items.f_42415_)));
            assertEquals(500, UU.instance.get(new ItemStack(Items.f_41830_)));
            assertEquals(500, UU.instance.get(new ItemStack(Items.f_42398_)));
            // A stack entry is told apart by its NBT: the same item without it has no value.
            ItemStack marked = new ItemStack(IC2Registries.RE_BATTERY_DISCHARGED.get(), 4);
            marked.m_41784_().m_128405_("mark", 1);
            // The stack entry matches on item and tag, and a count of 4 still reads 7.
            assertEquals(7, UU.instance.get(marked));
            assertEquals(Double.POSITIVE_INFINITY, UU.instance.get(new ItemStack(IC2Registries.RE_BATTERY_DISCHARGED.get())));
        } finally {
            manager.m_44024_(before);
            MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(host.server.m_6846_(), null));
        }
        // After the restore the diamond is back to 50 000.
        assertEquals(50000, UU.instance.get(new ItemStack(Items.f_42415_)));
    }
}
