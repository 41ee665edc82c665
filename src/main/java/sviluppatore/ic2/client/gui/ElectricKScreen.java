/*
 * Client-side screen for the electric kinetic generator menu, built on JeiScreen. It shows the
 * title and a line filled from getMaxKU and getMaxKUForGUI, and it fills a 14 pixel charge gauge
 * from gaugeChargeScaled. renderAreaTooltips adds hover text for the readout strip and the motor
 * box, using the inside helper for its bounds. onClientSetup binds the menu type to the
 * constructor.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.kineticgenerator.ElectricKMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ElectricKScreen extends JeiScreen<ElectricKMu> {

    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("ic2", "textures/gui/guielectrickineticgenerator.png");

    private static final int TITLE_COLOR = 0x404040;
    private static final int INFO_COLOR = 0x57C4DA;

    public ElectricKScreen(ElectricKMu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.ELECTRIC_KINETIC_GENERATOR_MENU.get(),
                (menu, inv, title) -> new ElectricKScreen(menu, inv, title)));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            m_280072_(g, mouseX, mouseY);
            // Area tooltips and the normal hover text are skipped together when
            // suppressSlotTooltip returns true, while renderSlotTooltip runs every frame.
            renderAreaTooltips(g, mouseX, mouseY);
        }
        renderSlotTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280614_(this.f_96547_, this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2,
                4, TITLE_COLOR, false);
        // The two menu values fill the translation's placeholders in order, and the line is drawn
        // at x 33, y 70 inside the panel.
        g.m_280614_(this.f_96547_,
                Component.m_237110_(
                        "ic2.ElectricKineticGenerator.gui.kUmax",
                        this.f_97732_.getMaxKU(),
                        this.f_97732_.getMaxKUForGUI()),
                33, 70, INFO_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.m_280218_(BACKGROUND, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);
        // Clamping to 0..14 keeps the fill inside the 14 pixel sprite even if gaugeChargeScaled
        // returns more than 14 or a negative value.
        int charge = Math.max(0, Math.min(14, this.f_97732_.gaugeChargeScaled(14)));
        if (charge > 0) {
            // The fill rises from a fixed bottom at y 57. For charge 10 it draws from y 47,
            // copying the lowest 10 rows of the column at u 176, starting at v 4.
            g.m_280218_(BACKGROUND, f_97735_ + 9, f_97736_ + 57 - charge,
                    176, 14 - charge, 14, charge);
        }
    }

    protected void renderAreaTooltips(GuiGraphics g, int mouseX, int mouseY) {
        int relX = mouseX - f_97735_;
        int relY = mouseY - f_97736_;
        // Each rectangle is given as left, top, right, bottom. The two rectangles are disjoint in
        // y (65 to 79 against 26 to 62), so the order of the checks does not matter.
        if (inside(relX, relY, 48, 65, 128, 79)) {
            g.m_280557_(this.f_96547_,
                    Component.m_237115_("ic2.ElectricKineticGenerator.gui.tooltipkin"),
                    mouseX, mouseY);
        } else if (inside(relX, relY, 61, 26, 114, 62)) {
            // The motor tooltip is drawn 15 pixels left of the cursor.
            g.m_280557_(this.f_96547_,
                    Component.m_237115_("ic2.ElectricKineticGenerator.gui.motors"),
                    mouseX - 15, mouseY);
        }
    }

    protected static boolean inside(int x, int y, int x0, int y0, int x1, int y1) {
        // Every edge is inclusive: inside(48, 79, 48, 65, 128, 79) is true, while x 129 with the
        // same box is false.
        return x >= x0 && x <= x1 && y >= y0 && y <= y1;
    }
}
