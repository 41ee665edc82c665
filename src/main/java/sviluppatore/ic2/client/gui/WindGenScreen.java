/*
 * Screen for the wind generator menu: draws a centred title, the background image and two 14-pixel
 * gauges at the same spot, one from gaugeFuelScaled(14) and one from getOverheatScaled(14). Both
 * gauges share the x position and bottom edge, so the overheat gauge, drawn second, paints over
 * the lower rows of the first. onClientSetup registers this screen for the wind generator menu
 * type on the main thread.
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

import sviluppatore.ic2.core.block.generator.WindGenMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class WindGenScreen extends AbstractContainerScreen<WindGenMu> {
    private static final ResourceLocation BACKGROUND =
        new ResourceLocation("ic2", "textures/gui/guiwindgenerator.png");

    private static final int TITLE_COLOR = 0x404040;

    public WindGenScreen(WindGenMu containerMenu, Inventory playerInventory, Component title) {
        super(containerMenu, playerInventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() ->
            MenuScreens.m_96206_(
                IC2Registries.WIND_GENERATOR_MENU.get(),
                (menu, playerInventory, title) -> new WindGenScreen(menu, playerInventory, title)
            ));
    }

    @Override
    public void m_88315_(GuiGraphics matrixStack, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(matrixStack);
        super.m_88315_(matrixStack, mouseX, mouseY, partialTicks);
        // Unlike WaterGenScreen, the inherited tooltip is always drawn here.
        this.m_280072_(matrixStack, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics matrixStack, int mouseX, int mouseY) {
        // The title is centred on the image width: (176 - title width) / 2.
        matrixStack.m_280614_(
            this.f_96547_,
            this.f_96539_,
            (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2,
            6,
            TITLE_COLOR,
            false
        );
    }

    @Override
    protected void m_7286_(GuiGraphics matrixStack, float partialTicks, int mouseX, int mouseY) {
        matrixStack.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // This gauge is anchored at the bottom like the water gauge but lower: at gaugeSize 14 it
        // copies texture rows 0 to 13 from column 176 to y offsets 45 to 58.
        int gaugeSize = this.f_97732_.gaugeFuelScaled(14);
        matrixStack.m_280218_(
            BACKGROUND,
            this.f_97735_ + 80,
            this.f_97736_ + 45 + 14 - gaugeSize,
            176,
            14 - gaugeSize,
            14,
            gaugeSize
        );

        // Overheat gauge sits in the texture row below the production gauge
        gaugeSize = this.f_97732_.getOverheatScaled(14);
        if (gaugeSize > 0) {
            // The source rows come from the band 14 to 27; e.g. overheat 4 copies rows 24 to 27 to
            // y offsets 55 to 58, the same bottom edge as the first gauge, so it overwrites that
            // gauge's lowest rows.
            matrixStack.m_280218_(
                BACKGROUND,
                this.f_97735_ + 80,
                this.f_97736_ + 45 + 14 - gaugeSize,
                176,
                (14 * 2) - gaugeSize,
                14,
                gaugeSize
            );
        }
    }
}
