/*
 * Client-side screen for the electric heat generator menu, built on JeiScreen. It shows the title
 * and a heat line filled from the menu's transmitted and maximum heat. It fills a 14 pixel charge
 * gauge from gaugeChargeScaled and adds hover text for the heat readout and the coil area.
 * onClientSetup binds the menu type to the constructor.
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

import sviluppatore.ic2.core.block.heatgenerator.ElectricHeatMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ElectricHeatScreen extends JeiScreen<ElectricHeatMu> {

    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("ic2", "textures/gui/guielectricheatgenerator.png");

    private static final int TITLE_COLOR = 0x404040;
    private static final int INFO_COLOR = 0x57C4DA;

    public ElectricHeatScreen(ElectricHeatMu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.ELECTRIC_HEAT_GENERATOR_MENU.get(),
                (menu, inv, title) -> new ElectricHeatScreen(menu, inv, title)));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // When suppressSlotTooltip returns true, both the normal hover text and the two area
        // tooltips are skipped. renderSlotTooltip at the end still runs on every frame.
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            m_280072_(g, mouseX, mouseY);
            int relX = mouseX - f_97735_;
            int relY = mouseY - f_97736_;
            // The heat strip (y 65 to 79) and the coil box (y 26 to 62) do not overlap, so the
            // else order never hides one behind the other. All bounds are inclusive and measured
            // from f_97735_ and f_97736_.
            if (relX >= 48 && relX <= 128 && relY >= 65 && relY <= 79) {
                g.m_280557_(this.f_96547_,
                        Component.m_237115_("ic2.ElectricHeatGenerator.gui.tooltipheat"), mouseX, mouseY);
            } else if (relX >= 61 && relX <= 114 && relY >= 26 && relY <= 62) {
                // This tooltip is drawn 15 pixels left of the cursor, unlike the heat one.
                g.m_280557_(this.f_96547_,
                        Component.m_237115_("ic2.ElectricHeatGenerator.gui.coils"), mouseX - 15, mouseY);
            }
        }
        renderSlotTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280614_(this.f_96547_, this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2,
                4, TITLE_COLOR, false);
        g.m_280614_(this.f_96547_,
                Component.m_237110_(
                        "ic2.ElectricHeatGenerator.gui.hUmax",
                        this.f_97732_.getTransmitHeat(),
                        this.f_97732_.getMaxHeat()),
                38, 70, INFO_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.m_280218_(BACKGROUND, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);
        // The scaled value is clamped to 0..14 so an out-of-range gauge cannot draw past the
        // sprite; for example, 20 becomes 14 and -3 becomes 0.
        int charge = Math.max(0, Math.min(14, this.f_97732_.gaugeChargeScaled(14)));
        if (charge > 0) {
            // The fill grows upward with its bottom fixed at y 57. For charge 5 it draws at y 52
            // and copies the lowest 5 rows of the 14 pixel column at u 176, starting at v 9.
            g.m_280218_(BACKGROUND, f_97735_ + 9, f_97736_ + 57 - charge,
                    176, 14 - charge, 14, charge);
        }
    }
}
