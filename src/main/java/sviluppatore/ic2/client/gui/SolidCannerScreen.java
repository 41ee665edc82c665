/*
 * Client-side screen for the solid canner menu. It draws a 176 by 166 background, a centred title,
 * a charge gauge that fills from the bottom, and a progress arrow that grows rightwards, both
 * sized from the menu in f_97732_. onClientSetup binds the screen to its menu type once during
 * client setup.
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

import sviluppatore.ic2.core.block.machine.SolidCannerMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class SolidCannerScreen extends AbstractContainerScreen<SolidCannerMu> {
    private static final ResourceLocation BACKGROUND =
        new ResourceLocation("ic2", "textures/gui/guisolidcanner.png");
    private static final int TEXT_COLOR = 0x404040;

    public SolidCannerScreen(SolidCannerMu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the m_96206_ binding on the main thread, creating a new screen for each
        // SOLID_CANNER_MENU.
        event.enqueueWork(() -> MenuScreens.m_96206_(
            IC2Registries.SOLID_CANNER_MENU.get(),
            (menu, inv, title) -> new SolidCannerScreen(menu, inv, title)));
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mx, int my, float pt) {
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
            TEXT_COLOR,
            false
        );
    }

    @Override
    protected void m_7286_(GuiGraphics gfx, float pt, int mx, int my) {
        gfx.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // The value is clamped to 0 to 14 and drawn from the bottom up, so a chargePx of 5 draws
        // at y offset 54 from texture row 9, five rows high, which is the bottom five rows of the
        // icon.
        int chargePx = Math.max(0, Math.min(14, this.f_97732_.gaugeChargeScaled(14)));
        if (chargePx > 0) {
            gfx.m_280218_(BACKGROUND, this.f_97735_ + 8, this.f_97736_ + 45 + (14 - chargePx), 176, 14 - chargePx, 14, chargePx);
        }

        // The value is clamped to 0 to 24, and the drawn width is progPx + 1, so 24 gives 25
        // pixels and 1 gives 2, taken from texture row 14 below the charge icon.
        int progPx = Math.max(0, Math.min(24, this.f_97732_.gaugeProgressScaled(24)));
        if (progPx > 0) {
            gfx.m_280218_(BACKGROUND, this.f_97735_ + 88, this.f_97736_ + 35, 176, 14, progPx + 1, 16);
        }
    }
}
