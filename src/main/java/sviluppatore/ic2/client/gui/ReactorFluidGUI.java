/*
 * Client screen for the reactor fluid port menu. It is tied to its menu type during client setup
 * through a factory passed to MenuScreens. Each frame it draws the background texture and a
 * centred title. It adds an info tooltip whenever the pointer is over a fixed square of the panel.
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

import sviluppatore.ic2.core.block.reactor.ReactorFluidMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ReactorFluidGUI extends AbstractContainerScreen<ReactorFluidMu> {

    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("ic2", "textures/gui/guireactorfluidport.png");
    private static final int TEXT_COLOR = 0x404040;

    public ReactorFluidGUI(ReactorFluidMu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Sets the same 176 by 166 size that is copied from the texture and used for centring the
        // title.
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Deferred to the main thread, since setup events may run off it.
        event.enqueueWork(() -> {
            net.minecraft.client.gui.screens.MenuScreens.m_96206_(
                    IC2Registries.REACTOR_FLUID_PORT_MENU.get(),
                    (menu, inv, title) -> new ReactorFluidGUI(menu, inv, title)
            );
        });
    }

    @Override
    public void m_88315_(GuiGraphics gui, int mx, int my, float pt) {
        this.m_280273_(gui);
        super.m_88315_(gui, mx, my, pt);
        this.m_280072_(gui, mx, my);
        // The region is a 16 by 16 square, x 80..95 and y 43..58 inclusive, relative to the panel
        // origin. No slot check is made here, so position alone decides whether the info tooltip
        // draws.
        int localX = mx - this.f_97735_;
        int localY = my - this.f_97736_;
        if (localX >= 80 && localX <= 95 && localY >= 43 && localY <= 58) {
            gui.m_280557_(this.f_96547_,
                    Component.m_237115_("ic2.ReactorFluidPort.gui.info"), mx, my);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics gui, int mouseX, int mouseY) {
        // Title sits at y 6, horizontally centred as (176 - text width) / 2.
        gui.m_280614_(this.f_96547_, this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics gui, float pt, int mx, int my) {
        gui.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
    }
}
