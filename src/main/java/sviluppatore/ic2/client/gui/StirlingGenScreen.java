/*
 * Client-side screen for the StirlingGenMu menu, registered against STIRLING_GENERATOR_MENU at
 * client setup. The background pass draws the panel and then a bar whose width comes from
 * gaugeStorageScaled(58). The label pass centers the title and a heat/production line. The
 * per-frame method adds hover tooltips for the buffered energy and for production, with hit tests
 * done in coordinates relative to f_97735_ and f_97736_.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.generator.StirlingGenMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class StirlingGenScreen extends AbstractContainerScreen<StirlingGenMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guistirlinggenerator.png");

    private static final int TITLE_COLOR = 0x404040;
    private static final int TEXT_COLOR = 0x57C4DA;

    public StirlingGenScreen(StirlingGenMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.STIRLING_GENERATOR_MENU.get(),
                (menu, playerInventory, title) -> new StirlingGenScreen(menu, playerInventory, title)
        ));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);

        int px = mouseX - this.f_97735_;
        int py = mouseY - this.f_97736_;

        // The energy box (59..116 by 33..46) is tested first, and the else-if ensures at most one
        // tooltip. The production box (40..137 by 48..62) surrounds the text drawn at y 52.
        if (px >= 59 && px <= 116 && py >= 33 && py <= 46) {
            graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.generic.text.bufferFE", this.f_97732_.getEnergy()), mouseX, mouseY);
        } else if (px >= 40 && px <= 137 && py >= 48 && py <= 62) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_("ic2.StirlingGenerator.gui.productiontooltip"), mouseX, mouseY);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Centers the text: for a title 60 pixels wide, x = (176 - 60) / 2 = 58.
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 4, TITLE_COLOR, false);

        // The text is the translated label followed by the raw received heat, " / ", the
        // production and " FE". Double.toString always prints a decimal part, so 5 appears as
        // "5.0".
        MutableComponent c = Component.m_237115_("ic2.generic.text.hu")
                .m_130946_(Integer.toString(this.f_97732_.getReceivedHeat())).m_130946_(" / ")
                .m_130946_(Double.toString(this.f_97732_.getProduction())).m_130946_(" FE");
        graphics.m_280614_(this.f_96547_, c, (this.f_97726_ - this.f_96547_.m_92852_(c)) / 2, 52, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // The bar is copied from u 179, v 18 at offset (62, 36), 8 pixels tall, and its width in
        // pixels is whatever gaugeStorageScaled(58) returns.
        int i = this.f_97732_.gaugeStorageScaled(58);
        graphics.m_280218_(BACKGROUND, this.f_97735_ + 62, this.f_97736_ + 36, 179, 18, i, 8);
    }
}
