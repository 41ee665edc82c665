/*
 * Client-side screen for the electrolyzer menu, built on JeiScreen. The background gets a
 * horizontal energy bar whose width comes from gaugeEnergyScaled, drawn only while getBufferEnergy
 * is positive. Hovering the bar shows the buffered amount. onClientSetup binds the menu type to
 * the constructor.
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

import sviluppatore.ic2.core.block.machine.ElectrolyzerMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ElectrolyzerScreen extends JeiScreen<ElectrolyzerMu> {

    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("ic2", "textures/gui/guielectrolyzer.png");
    private static final int TEXT_COLOR = 0x404040;

    public ElectrolyzerScreen(ElectrolyzerMu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // Unlike the generator screens, this one draws the buffer tooltip before m_280072_. Both
        // are skipped when suppressSlotTooltip returns true, while renderSlotTooltip always runs.
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            renderBufferTooltip(g, mouseX, mouseY);
            m_280072_(g, mouseX, mouseY);
        }
        renderSlotTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280614_(this.f_96547_, this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.m_280218_(BACKGROUND, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);
        int buf = this.f_97732_.getBufferEnergy();
        if (buf > 0) {
            // The width is the scaled value plus one, capped at 25. A scaled value of 0 gives a 1
            // pixel sliver, 24 gives 25, and anything above 24 still gives 25. Because of the
            // check above, nothing is drawn while the buffer is 0 or negative.
            int w = Math.min(25, this.f_97732_.gaugeEnergyScaled(24) + 1);
            g.m_280218_(BACKGROUND, f_97735_ + 79, f_97736_ + 34, 176, 14, w, 16);
        }
    }

    protected void renderBufferTooltip(GuiGraphics g, int mouseX, int mouseY) {
        int relX = mouseX - f_97735_;
        int relY = mouseY - f_97736_;
        // The inclusive hover box (x 75 to 106, y 34 to 50) is a little larger than the bar, which
        // spans x 79 to 103 and y 34 to 49 at full width.
        if (relX < 75 || relX > 106 || relY < 34 || relY > 50) {
            return;
        }
        Component text = Component.m_237110_("ic2.gui.tooltip.buffer_fe", this.f_97732_.getBufferEnergy());
        g.m_280557_(this.f_96547_, text, mouseX, mouseY);
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Binds the electrolyzer menu type to this screen on the main thread through enqueueWork.
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.ELECTROLYZER_MENU.get(),
                (menu, inv, title) -> new ElectrolyzerScreen(menu, inv, title)));
    }
}
