/*
 * Checks the mod's key bindings, key-state packets and HUD overlays. keys collects the registered
 * key mappings by name, and charged writes a charge value into a stack's tag. One test holds the
 * alt and hud_expand keys and expects both the server and the client player to see alt down and
 * the worn nano helmet's HUD mode to become 1. The other renders the helmet HUD and the armour bar
 * overlays into Cl.Draw and compares the text and textures they draw.
 */
package sviluppatore.ic2.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.armor.NanoArmor;
import sviluppatore.ic2.core.item.tool.Wrench;

/** Helmet HUD and armour bar, key bindings and key-state packets. */
class HudKeysTest {
    static Map<String, KeyMapping> keys() {
        // toMap throws on two mappings with the same name, so every name must be unique.
        return ((RegisterKeyMappingsEvent) Cl.h().clientEvents.get(RegisterKeyMappingsEvent.class)).getMappings().stream()
                .collect(Collectors.toMap(KeyMapping::m_90860_, k -> k));
    }

    static ItemStack charged(ItemStack stack, double charge) {
        // The charge is stored as a double under "charge" in the stack's tag.
        stack.m_41784_().m_128347_("charge", charge);
        return stack;
    }

    @Test
    void altAndHudKeysReachTheServerAndCycleTheNanoHelmetHud() {
        ModLoader h = Cl.h();
        // Cl.place closes any menu or screen and resets the player before these keys are pressed.
        Cl.place(10, new ItemStack(IC2Registries.MACERATOR_ITEM.get()));
        Map<String, KeyMapping> keys = keys();
        assertEquals(List.of("key.ic2.alt", "key.ic2.boost", "key.ic2.hub_expand", "key.ic2.mode_switch"), keys.keySet().stream().sorted().toList());
        ItemStack helmet = charged(new ItemStack(IC2Registries.NANO_HELMET.get()), 500_000);
        h.player.m_8061_(EquipmentSlot.HEAD, helmet);
        keys.get("key.ic2.alt").m_7249_(true);
        keys.get("key.ic2.hub_expand").m_7249_(true);
        try {
            // Two ticks give the key-state packet time to reach the server.
            h.tick(2);
            assertTrue(Wrench.isAltKeyDown(h.player));
            assertTrue(Wrench.isAltKeyDown(h.client.f_91074_));
            assertEquals(1, ((NanoArmor) helmet.m_41720_()).getHudMode(helmet));
        } finally {
            // Every key is released in finally so later tests see them up, and the tick after it
            // carries the release to the server, checked after the block.
            keys.values().forEach(k -> k.m_7249_(false));
            h.tick(1);
            h.player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        }
        assertFalse(Wrench.isAltKeyDown(h.player));
    }

    @Test
    void hudShowsChargeOfWornPiecesAndArmourBarCountsCharged() {
        ModLoader h = Cl.h();
        var client = h.client.f_91074_;
        List<RegisterGuiOverlaysEvent.Entry> overlays = ((RegisterGuiOverlaysEvent) h.clientEvents.get(RegisterGuiOverlaysEvent.class)).getOverlays();
        var armourBar = overlays.stream().filter(e -> e.id().equals(new ResourceLocation("ic2", "special_armor_level"))).findFirst().get().overlay();
        var hud = overlays.stream().filter(e -> e.id().equals(new ResourceLocation("ic2", "nano_helmet_hud"))).findFirst().get().overlay();
        ItemStack helmet = charged(new ItemStack(IC2Registries.NANO_HELMET.get()), 500_000);
        helmet.m_41784_().m_128376_("HudMode", (short) 1);
        client.m_8061_(EquipmentSlot.HEAD, helmet);
        client.m_8061_(EquipmentSlot.CHEST, charged(new ItemStack(IC2Registries.NANO_CHESTPLATE.get()), 4_999)); // below one hit's energy
        try {
            Cl.Draw draw = new Cl.Draw();
            hud.render(new ForgeGui(h.client), draw, 0, 320, 240);
            // One text line per worn piece, the helmet first, then the chestplate.
            assertEquals(List.of("50%", "0%"), draw.text);
            // Helmet 20 * 0.15 * 0.9 rounds to 3 points; the chestplate below one hit's energy gives none.
            Cl.Draw bar = new Cl.Draw();
            armourBar.render(new ForgeGui(h.client), bar, 0, 320, 240);
            // Ten icons must be drawn; for the first three only the trailing texture coordinates
            // are compared.
            assertEquals(10, bar.blits.size());
            assertEquals(List.of("34,9", "25,9", "16,9"), bar.blits.subList(0, 3).stream().map(b -> b.substring(b.lastIndexOf(' ') + 1)).toList());
            // HUD mode 0 draws nothing.
            helmet.m_41784_().m_128376_("HudMode", (short) 0);
            Cl.Draw off = new Cl.Draw();
            hud.render(new ForgeGui(h.client), off, 0, 320, 240);
            assertTrue(off.blits.isEmpty() && off.text.isEmpty());
        } finally {
            // Both armour slots are emptied in finally so the client player carries no armour into
            // other tests.
            client.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            client.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        }
    }
}
