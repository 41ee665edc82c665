/*
 * Checks the container screens: that each ic2 menu type has a screen, that a screen button
 * round-trips through the server menu, that an installed JEI handler sees input and close events
 * before the screen does, and that the upgrade info icon draws and lists upgrades. Screens are
 * opened on placed blocks, driven by direct mouse and render calls, and their tooltips and blits
 * are captured by a recording draw object. The JEI handler is static, so it is cleared in a
 * finally block.
 */
package sviluppatore.ic2.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.client.gui.BatBoxScreen;
import sviluppatore.ic2.client.gui.JeiScreen;
import sviluppatore.ic2.client.gui.ElectricHeatScreen;
import sviluppatore.ic2.core.block.wiring.BatBoxBE;
import sviluppatore.ic2.core.init.IC2Registries;

/** Screens for menus, JEI hooks of JeiScreen, upgrade info icon. */
class ScreensTest {
    @Test
    void everyMenuTypeGetsAScreenAndItsButtonReachesTheServerMenu() {
        ModLoader h = Cl.h();
        // Lists the ic2 menu types with no screen factory; an empty list means each one can open a
        // screen.
        List<String> missing = ForgeRegistries.MENU_TYPES.getKeys().stream().filter(id -> id.m_135827_().equals("ic2"))
                .filter(id -> MenuScreens.m_96199_(ForgeRegistries.MENU_TYPES.getValue(id)) == null).map(Object::toString).collect(Collectors.toList());
        assertEquals(List.of(), missing);

        BatBoxBE batBox = Cl.place(0, new ItemStack(IC2Registries.BLOCK_ELECTRIC_ITEM.get()));
        Cl.open(batBox);
        BatBoxScreen screen = assertInstanceOf(BatBoxScreen.class, h.client.f_91080_);
        // The redstone button at panel (152, 4) sends button 0: the server block cycles its mode, the client menu learns it.
        assertTrue(screen.m_6375_(screen.getGuiLeft() + 160, screen.getGuiTop() + 10, 0));
        // The server block already reports mode 1 right after the click, before any tick.
        assertEquals(1, batBox.getRedstoneMode());
        h.tick(1);
        // One tick carries the new mode to the client menu.
        assertEquals(1, screen.m_6262_().getRedstoneMode());
        Cl.Draw draw = new Cl.Draw();
        // Rendering with the mouse over the button queues its tooltip, whose first line is the key
        // for mode 1.
        screen.m_88315_(draw, screen.getGuiLeft() + 160, screen.getGuiTop() + 10, 0);
        assertEquals(BatBoxBE.redstoneModeTranslationKey(1), draw.tooltips.get(0).get(0).getString());
    }

    @Test
    void jeiHandlerTakesClicksFirstAndHearsTheScreenClose() {
        ModLoader h = Cl.h();
        Cl.open(Cl.place(1, new ItemStack(IC2Registries.ELECTRIC_HEAT_GENERATOR_ITEM.get())));
        ElectricHeatScreen screen = assertInstanceOf(ElectricHeatScreen.class, h.client.f_91080_);
        List<String> calls = new ArrayList<>();
        // Stub handler that logs each call, claims right clicks (button 1) and every scroll, and
        // hides the container tooltip.
        JeiScreen.setHandler(new JeiScreen.Handler() {
            public boolean suppressContainerTooltip(JeiScreen<?> s, double x, double y) { return true; }
            public void render(JeiScreen<?> s, GuiGraphics g, int x, int y) { calls.add("render"); }
            public boolean mouseClicked(JeiScreen<?> s, double x, double y, int b) { calls.add("click " + b); return b == 1; }
            public boolean mouseDragged(JeiScreen<?> s, double x, double y, int b, double dx, double dy) { return false; }
            public boolean mouseReleased(JeiScreen<?> s, double x, double y, int b) { return false; }
            public boolean mouseScrolled(JeiScreen<?> s, double x, double y, double d) { calls.add("scroll"); return true; }
            public void removed(JeiScreen<?> s) { calls.add("removed " + (h.client.f_91080_ == s)); }
        });
        try {
            assertTrue(screen.m_6375_(0, 0, 1));
            assertFalse(screen.m_6375_(0, 0, 0)); // not taken: falls to the screen, nothing there
            // The scroll is claimed by the handler, so it reports true.
            assertTrue(screen.m_6050_(0, 0, 1));
            Cl.Draw draw = new Cl.Draw(); // the handler draws its hints and hides the screen's tooltips
            screen.m_88315_(draw, screen.getGuiLeft() + 10, screen.getGuiTop() + 10, 0);
            assertTrue(draw.tooltips.isEmpty());
            // Closing the screen calls removed while the screen is still current, hence "removed
            // true".
            h.client.m_91152_(null);
            assertEquals(List.of("click 1", "click 0", "scroll", "render", "removed true"), calls);
        } finally {
            JeiScreen.setHandler(null);
        }
        // With the handler cleared, the same scroll is no longer claimed.
        assertFalse(screen.m_6050_(0, 0, 1));
    }

    @Test
    void upgradeInfoListsTheUpgradesTheMachineTakesOnHover() {
        ModLoader h = Cl.h();
        Cl.open(Cl.place(2, new ItemStack(IC2Registries.MACERATOR_ITEM.get())));
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) h.client.f_91080_;
        Cl.Draw away = new Cl.Draw(), over = new Cl.Draw();
        // The render event is posted directly for a pointer at 13,0 and at 12,12 from the panel
        // corner, one away from the info icon and one over it.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, away, screen.getGuiLeft() + 13, screen.getGuiTop(), 0));
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, over, screen.getGuiLeft() + 12, screen.getGuiTop() + 12, 0));
        // The icon is drawn at panel offset 3,3 from texture origin 0,0 even when the pointer is
        // away.
        assertTrue(away.blits.contains("textures/gui/infobutton.png " + (screen.getGuiLeft() + 3) + "," + (screen.getGuiTop() + 3) + " 0,0"));
        assertTrue(away.tooltips.isEmpty());
        List<Component> lines = over.tooltips.get(0);
        assertEquals("ic2.generic.text.upgrade", lines.get(0).getString());
        // The heading is followed by the upgrades the macerator takes, in this order.
        assertEquals(List.of("ic2.generic.text.upgrade", "item.ic2.upgrade_module.overclocker", "item.ic2.upgrade_module.transformer",
                "item.ic2.upgrade_module.energy_storage", "item.ic2.upgrade_module.ejector", "item.ic2.upgrade_module.pulling"),
                lines.stream().map(Component::getString).toList());
    }
}
