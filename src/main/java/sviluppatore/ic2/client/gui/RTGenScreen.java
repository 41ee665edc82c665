/*
 * Client-side screen for RTGenMu showing one horizontal energy gauge, with a tooltip that formats
 * the menu's getEnergy value through the ic2.generic.text.bufferFE key. m_7286_ draws BACKGROUND,
 * then a strip whose width comes from gaugeStorageScaled(31). m_88315_ shows the slot and energy
 * tooltips only when suppressSlotTooltip returns false, and then always calls renderSlotTooltip.
 * onClientSetup binds the screen to IC2Registries.RT_GENERATOR_MENU.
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

import sviluppatore.ic2.core.block.generator.RTGenMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class RTGenScreen extends JeiScreen<RTGenMu> {

    private static final ResourceLocation BACKGROUND
            = new ResourceLocation("ic2", "textures/gui/guirtgenerator.png");

    private static final int TITLE_COLOR = 0x404040;

    public RTGenScreen(RTGenMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Registration is deferred with enqueueWork to the main thread, and the factory runs for
        // each opened menu.
        event.enqueueWork(() -> MenuScreens.m_96206_(
                IC2Registries.RT_GENERATOR_MENU.get(),
                (menu, playerInventory, title) -> new RTGenScreen(menu, playerInventory, title)));
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            this.m_280072_(guiGraphics, mouseX, mouseY);
            int rx = mouseX - this.f_97735_;
            int ry = mouseY - this.f_97736_;
            // The hover box is x 117–150, y 38–48, inclusive and relative to the screen origin,
            // which frames the gauge drawn at x 119–149, y 40–47.
            if (rx >= 117 && rx <= 150 && ry >= 38 && ry <= 48) {
                guiGraphics.m_280557_(this.f_96547_,
                        Component.m_237110_("ic2.generic.text.bufferFE",
                                this.f_97732_.getEnergy()),
                        mouseX, mouseY);
            }
        }
        // This call is outside the suppression check, so it runs on every frame.
        renderSlotTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // The title is centred like the pump's but drawn at y 4: if m_92852_ returns 80, x is (176
        // - 80) / 2 = 48.
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 4, TITLE_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // 31 is the full width of the strip, and the returned value is used directly as the number
        // of columns copied from u 179, v 3, eight rows tall.
        int storage = this.f_97732_.gaugeStorageScaled(31);
        guiGraphics.m_280218_(BACKGROUND,
                this.f_97735_ + 119, this.f_97736_ + 40,
                179, 3, storage, 8);
    }
}
