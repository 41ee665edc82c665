/*
 * Client screen for the MaceratorMu menu. onClientSetup binds it to IC2Registries.MACERATOR_MENU.
 * m_7286_ draws the panel and two gauges from the menu's gaugeChargeScaled and
 * gaugeProgressScaled: a charge bar that fills upward and a progress arrow that grows rightward.
 * m_280003_ only centres the title.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.machine.MaceratorMu;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Schermata GUI per il MaceratorMu (Frantoio IC2).
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class MaceratorScreen extends AbstractContainerScreen<MaceratorMu> {

    /**
     * Both gauges are sampled from this texture at u=176, right of the 176-wide panel region.
     */
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guimacerator.png");
    private static final int TEXT_COLOR = 0x404040;

    public MaceratorScreen(MaceratorMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 176;
        // These sizes drive the background blit and the title centring.
        this.f_97727_ = 166;
    }

    /**
     * Registra lo screen per il tipo maceratorMenu ({@code MACERATOR_MENU}).
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.MACERATOR_MENU.get(), MaceratorScreen::new));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(graphics);
        // super runs between m_280273_ and m_280072_, so the panel and slots draw before
        // m_280072_.
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Centres the title by halving the leftover width; a 100-pixel title on 176 starts at x =
        // 38.
        graphics.m_280614_(this.f_96547_, this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);

        // Charge indicator
        int charge = Math.max(0, Math.min(14, f_97732_.gaugeChargeScaled(14)));
        if (charge > 0) {
            graphics.m_280218_(BACKGROUND,
                    f_97735_ + 56, f_97736_ + 36 + 14 - charge,
                    176, 14 - charge, 14, charge);
        }

        // Progress arrow
        int progress = Math.max(0, Math.min(24, f_97732_.gaugeProgressScaled(24)));
        if (progress > 0) {
            graphics.m_280218_(BACKGROUND,
                    f_97735_ + 79, f_97736_ + 34,
                    176, 14, progress + 1, 16);
        }
    }
}
