/*
 * Client screen for the RT heat generator menu. During client setup it is tied to the menu type by
 * handing MenuScreens a factory that builds it. Each frame it draws the background texture, a
 * centred title and a centred "transmitted / max" heat readout read from the menu. When
 * suppressSlotTooltip returns false, it also shows a heat tooltip over a fixed band of the panel.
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

import sviluppatore.ic2.core.block.heatgenerator.RTHeatMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class RTHeatScreen extends JeiScreen<RTHeatMu> {

    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("ic2", "textures/gui/guirtheatgenerator.png");
    private static final int TITLE_COLOR = 0x404040;
    private static final int INFO_COLOR = 0x57C4DA;

    public RTHeatScreen(RTHeatMu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // These 176 by 166 values are both the size of the texture region copied in m_7286_ and
        // the width the title and heat text are centred against.
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the call onto the main thread, because Forge setup events can run in
        // parallel.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(
                    IC2Registries.RT_HEAT_GENERATOR_MENU.get(),
                    (menu, inv, title) -> new RTHeatScreen(menu, inv, title)
            );
        });
    }

    @Override
    public void m_88315_(GuiGraphics gui, int mx, int my, float pt) {
        this.m_280273_(gui);
        super.m_88315_(gui, mx, my, pt);
        // m_280072_ and the heat tooltip run only when suppressSlotTooltip returns false, but
        // renderSlotTooltip runs afterwards either way.
        boolean hoveringSlot = suppressSlotTooltip(mx, my);
        if (!hoveringSlot) {
            this.m_280072_(gui, mx, my);
            // Subtracting the panel origin gives panel-relative coordinates, and the bounds are
            // inclusive. With the panel at x=100, the tooltip shows for mouse x 148 through 228.
            int localX = mx - this.f_97735_;
            int localY = my - this.f_97736_;
            if (localX >= 48 && localX <= 128 && localY >= 65 && localY <= 79) {
                gui.m_280557_(this.f_96547_,
                        Component.m_237115_("ic2.RTHeatGenerator.gui.tooltipheat"), mx, my);
            }
        }
        renderSlotTooltip(gui, mx, my);
    }

    @Override
    protected void m_280003_(GuiGraphics gui, int mouseX, int mouseY) {
        // Centring uses integer division, so a 50-pixel title starts at (176 - 50) / 2 = 63.
        gui.m_280614_(this.f_96547_, this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 4, TITLE_COLOR, false);
        // Both values are read from the menu on every frame, so the readout follows whatever the
        // menu holds at draw time.
        String heatText = this.f_97732_.getTransmitHeat() + " / " + this.f_97732_.getMaxHeat();
        gui.m_280056_(this.f_96547_, heatText,
                (this.f_97726_ - this.f_96547_.m_92895_(heatText)) / 2, 70, INFO_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics gui, float pt, int mx, int my) {
        gui.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
    }
}
