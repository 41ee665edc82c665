/*
 * Screen for CropHarvesterMu on JeiScreen, registered with MenuScreens during client setup, with a
 * taller panel of 176x191. It draws the background, a centred title, and an upward energy column
 * at panel x 153 whose bottom is y 56. m_280072_ is skipped while suppressSlotTooltip is true, and
 * renderSlotTooltip is called afterwards regardless.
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

import sviluppatore.ic2.core.block.machine.CropHarvesterMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class CropHarvestScreen extends JeiScreen<CropHarvesterMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guicrophavester.png");
    private static final int TEXT_COLOR = 0x404040;

    public CropHarvestScreen(CropHarvesterMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        f_97726_ = 176;
        f_97727_ = 191;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(
                IC2Registries.CROP_HAVESTER_MENU.get(),
                (menu, playerInventory, title) -> new CropHarvestScreen(menu, playerInventory, title)
        ));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            m_280072_(graphics, mouseX, mouseY);
        }
        // renderSlotTooltip runs even when the m_280072_ call above was skipped.
        renderSlotTooltip(graphics, mouseX, mouseY);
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
            graphics.m_280218_(BACKGROUND, f_97735_ + 153, f_97736_ + 56 - gaugeChargeScaled, 176, 14 - gaugeChargeScaled, 14, gaugeChargeScaled);
        }
    }
}
