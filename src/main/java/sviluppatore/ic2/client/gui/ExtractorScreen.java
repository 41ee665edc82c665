/*
 * Draws the extractor's container screen from one background texture plus two gauges cut from its
 * spare columns, and links itself to EXTRACTOR_MENU during client setup. The constructor fixes
 * f_97726_ by f_97727_ at 176 by 166, and both the background draw and the title position read
 * those values.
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

import sviluppatore.ic2.core.block.machine.ExtractorMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ExtractorScreen extends AbstractContainerScreen<ExtractorMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guiextractor.png");
    private static final int TEXT_COLOR = 0x404040;

    public ExtractorScreen(ExtractorMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        f_97726_ = 176;
        f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
            // enqueueWork defers the MenuScreens.m_96206_ call to the main thread instead of
            // running it on the parallel setup worker. The constructor reference matches the
            // three-argument constructor above.
            event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.EXTRACTOR_MENU.get(), ExtractorScreen::new));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
        // The value is clamped to 0..14. The draw below keeps the bottom edge at y 50 and moves
        // the top up, so burn 5 gives y offset 45 and texture row 9 with height 5.
        int burn = Math.max(0, Math.min(14, this.f_97732_.gaugeChargeScaled(14)));
        if (burn > 0) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 56, this.f_97736_ + 36 + 14 - burn, 176, 14 - burn, 14, burn);
        }
        // The value is clamped to 0..24 and drawn one column wider, so a full 24 shows 25 columns
        // starting at texture column 176.
        int progress = Math.max(0, Math.min(24, this.f_97732_.gaugeProgressScaled(24)));
        if (progress > 0) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 79, this.f_97736_ + 34, 176, 14, progress + 1, 16);
        }
    }
}
