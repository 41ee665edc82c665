/*
 * Checks what reaches the client side after actions on the server side: scanner results on the
 * client menu, meter readings matched by menu id, and UU values rebuilt from a received recipe
 * set. Each test sets up blocks or items, advances ticks, then inspects the client player's open
 * menu or the UU table. The UU test restores the server's own recipes in a finally block, so later
 * tests see the default values even after a failed assertion.
 */
package sviluppatore.ic2.client;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.event.RecipesUpdatedEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.client.network.MeterCt;
import sviluppatore.ic2.core.block.wiring.BatBoxBE;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.tool.MeterMu;
import sviluppatore.ic2.core.item.tool.ToolScannerMu;
import sviluppatore.ic2.core.uu.UU;

/** Client packet handlers (scan results, meter values; block entity events are in SoundsTest), UU values on the client. */
class PacketsTest {
    @Test
    void scanResultsReachTheClientScannerMenu() {
        ModLoader h = Cl.h();
        // The ore sits four down and two along from the test position, and the scan must find this
        // block and nothing else.
        BlockPos ore = Cl.pos(70).m_7918_(0, -4, 2);
        Cl.place(70, new ItemStack(Items.f_42451_)); // resets the player; redstone places nothing
        h.level.m_7731_(ore, IC2Registries.TIN_ORE.get().m_49966_(), Block.UPDATE_ALL);
        ItemStack scanner = new ItemStack(IC2Registries.SCANNER.get());
        scanner.m_41784_().m_128347_("charge", 100_000);
        h.player.m_21008_(InteractionHand.MAIN_HAND, scanner);
        // With a charge of 100 000 the scan runs; the result comes back as one entry: the ore's
        // block item with a count of 1.
        h.use();
        ToolScannerMu menu = assertInstanceOf(ToolScannerMu.class, h.client.f_91074_.f_36096_);
        assertEquals(1, menu.scanResults.size());
        assertSame(IC2Registries.TIN_ORE.get().m_5456_(), menu.scanResults.get(0).a.m_41720_());
        assertEquals(1, menu.scanResults.get(0).b);
        h.player.m_6915_();
    }

    @Test
    void meterValuesReachOnlyTheMenuTheyAreFor() {
        ModLoader h = Cl.h();
        BatBoxBE box = Cl.place(72, new ItemStack(IC2Registries.BLOCK_ELECTRIC_ITEM.get()));
        h.tick(2);
        h.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.METER.get()));
        h.useOn(box.m_58899_(), Direction.UP);
        h.tick(3);
        MeterMu server = (MeterMu) h.player.f_36096_, client = assertInstanceOf(MeterMu.class, h.client.f_91074_.f_36096_);
        // A positive count equal to the server's shows the readings were sent across.
        assertTrue(client.getResultCount() > 0);
        assertEquals(server.getResultCount(), client.getResultCount());
        // An update for the next menu id must be ignored, so the count does not become 99.
        MeterCt.update(client.f_38840_ + 1, 5, 5, 5, 99);
        assertNotEquals(99, client.getResultCount());
        // An update for the open menu's id replaces average, minimum, maximum and count with the
        // values sent, in that order.
        MeterCt.update(client.f_38840_, 5, 4, 6, 99);
        assertEquals(List.of(5.0, 4.0, 6.0, 99.0), List.of(client.getResultAvg(), client.getResultMin(), client.getResultMax(), (double) client.getResultCount()));
        h.player.m_6915_();
    }

    @Test
    void clientRebuildsUuValuesFromTheRecipesItReceives() {
        ModLoader h = Cl.h();
        RecipeManager received = new RecipeManager();
        List<Recipe<?>> recipes = new ArrayList<>(h.server.m_129894_().m_44051_());
        recipes.add(RecipeManager.m_44045_(new ResourceLocation("ic2", "uu/client_test"),
                JsonParser.parseString("{\"type\":\"ic2:mass_fabricator_values\",\"values\":{\"minecraft:redstone\":700}}").getAsJsonObject()));
        received.m_44024_(recipes);
        try {
            // The lower value received wins; with no client level yet (not joined) nothing is rebuilt.
            ClientLevel joined = h.client.f_91073_;
            // The level is cleared only for the first post and restored before the second, so the
            // second post rebuilds.
            h.client.f_91073_ = null;
            MinecraftForge.EVENT_BUS.post(new RecipesUpdatedEvent(received));
            h.client.f_91073_ = joined;
            // Redstone keeps its default of 5000 because the first post was ignored.
            assertEquals(5000, UU.instance.get(new ItemStack(Items.f_42451_)));
            MinecraftForge.EVENT_BUS.post(new RecipesUpdatedEvent(received));
            // Rebuilt from the received list, the added 700 undercuts 5000 and wins.
            assertEquals(700, UU.instance.get(new ItemStack(Items.f_42451_)));
        } finally {
            // Posting the server's own recipes rebuilds the table back to 5000 even when an
            // assertion above failed.
            MinecraftForge.EVENT_BUS.post(new RecipesUpdatedEvent(h.server.m_129894_()));
        }
        assertEquals(5000, UU.instance.get(new ItemStack(Items.f_42451_)));
    }
}
