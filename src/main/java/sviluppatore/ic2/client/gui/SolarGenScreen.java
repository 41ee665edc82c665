/*
 * Client-side screen for the solar generator menu. It draws a 176 by 166 background, centres the
 * title, and adds a 14 by 14 sun icon while the menu in f_97732_ reports the sun as visible.
 * onClientSetup binds the screen to its menu type during client setup.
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

import sviluppatore.ic2.core.block.generator.SolarGenMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class SolarGenScreen extends AbstractContainerScreen<SolarGenMu> {
    private static final ResourceLocation BACKGROUND =
        new ResourceLocation("ic2", "textures/gui/guisolargenerator.png");
    private static final int TITLE_COLOR = 0x404040;

    /**
     * The width and height fields match the BACKGROUND region copied in m_7286_ and the 176-pixel
     * span used to centre the title.
     */
    public SolarGenScreen(SolarGenMu menu, Inventory inv, Component name) {
        super(menu, inv, name);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The registration is deferred through enqueueWork so that it runs on the main thread.
        event.enqueueWork(() -> MenuScreens.m_96206_(
            IC2Registries.SOLAR_GENERATOR_MENU.get(),
            (menu, inv, name) -> new SolarGenScreen(menu, inv, name)));
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mx, int my, float pt) {
        // This screen has no extra hover text, only these three calls in this order.
        this.m_280273_(gfx);
        super.m_88315_(gfx, mx, my, pt);
        this.m_280072_(gfx, mx, my);
    }

    @Override
    protected void m_280003_(GuiGraphics gfx, int mx, int my) {
        gfx.m_280614_(
            this.f_96547_,
            this.f_96539_,
            (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2,
            6,
            TITLE_COLOR,
            false
        );
    }

    @Override
    protected void m_7286_(GuiGraphics gfx, float pt, int mx, int my) {
        gfx.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // The sun state is read again on every background pass, and when it is false only the
        // plain background is drawn.
        boolean sunVisible = this.f_97732_.isSunVisible();
        if (sunVisible) {
            gfx.m_280218_(BACKGROUND, this.f_97735_ + 80, this.f_97736_ + 45, 176, 0, 14, 14);
        }
    }
}
