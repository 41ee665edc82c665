/*
 * Client screen for CompressorMu, registered with MenuScreens during client setup. Besides the
 * centred title, it draws two gauges over the background, both sized by the menu. The energy
 * column is up to 14 pixels tall and fills upward. The progress arrow grows rightward up to 24
 * pixels plus one. Each gauge value is clamped to its range first, so out-of-range menu values
 * cannot draw past the gauge area.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.machine.CompressorMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class CompressorScreen extends AbstractContainerScreen<CompressorMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guicompressor.png");
    private static final int TEXT_COLOR = 0x404040;

    public CompressorScreen(CompressorMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        f_97726_ = 176;
        f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(
                IC2Registries.COMPRESSOR_MENU.get(),
                (menu, playerInventory, title) -> new CompressorScreen(menu, playerInventory, title)
        ));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);
        
        // Gauge Energia (dal basso verso l'alto)
        int gaugeChargeScaled = Math.max(0, Math.min(14, f_97732_.gaugeChargeScaled(14)));
        if (gaugeChargeScaled > 0) {
            graphics.m_280218_(BACKGROUND, f_97735_ + 56, f_97736_ + 36 + 14 - gaugeChargeScaled, 176, 14 - gaugeChargeScaled, 14, gaugeChargeScaled);
        }

        // Freccia Progresso
        int gaugeProgressScaled = Math.max(0, Math.min(24, f_97732_.gaugeProgressScaled(24)));
        if (gaugeProgressScaled > 0) {
            graphics.m_280218_(BACKGROUND, f_97735_ + 79, f_97736_ + 34, 176, 14, gaugeProgressScaled + 1, 16);
        }
    }
}
