/*
 * Screen for the water generator menu: draws a centred title, the background image, and a fuel
 * gauge that fills upward in proportion to gaugeFuelScaled(14). It extends JeiScreen and uses its
 * suppressSlotTooltip and renderSlotTooltip alongside the inherited tooltip. onClientSetup
 * registers this screen for the water generator menu type on the main thread.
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

import sviluppatore.ic2.core.block.generator.WaterGenMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class WaterGenScreen extends JeiScreen<WaterGenMu> {
    private static final ResourceLocation BACKGROUND =
        new ResourceLocation("ic2", "textures/gui/guiwatergenerator.png");

    private static final int TITLE_COLOR = 0x404040;

    public WaterGenScreen(WaterGenMu containerMenu, Inventory playerInventory, Component title) {
        super(containerMenu, playerInventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() ->
            MenuScreens.m_96206_(
                IC2Registries.WATER_GENERATOR_MENU.get(),
                (menu, playerInventory, title) -> new WaterGenScreen(menu, playerInventory, title)
            ));
    }

    @Override
    public void m_88315_(GuiGraphics matrixStack, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(matrixStack);
        super.m_88315_(matrixStack, mouseX, mouseY, partialTicks);

        // When suppressSlotTooltip reports true for the cursor, the inherited tooltip from
        // m_280072_ is skipped; renderSlotTooltip is still called every frame either way, after
        // everything else.
        boolean suppressTooltip = this.suppressSlotTooltip(mouseX, mouseY);
        if (!suppressTooltip) {
            this.m_280072_(matrixStack, mouseX, mouseY);
        }

        this.renderSlotTooltip(matrixStack, mouseX, mouseY);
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

        // The gauge is at most 14 pixels tall; a result of zero skips the extra draw.
        int gaugeSize = this.f_97732_.gaugeFuelScaled(14);
        if (gaugeSize > 0) {
            // The gauge is anchored at the bottom: for gaugeSize 5 it copies texture rows 9 to 13
            // from column 176 to y offsets 45 to 49, so the bottom edge stays at 50 and the fill
            // grows upward.
            matrixStack.m_280218_(
                BACKGROUND,
                this.f_97735_ + 80,
                this.f_97736_ + 36 + 14 - gaugeSize,
                176,
                14 - gaugeSize,
                14,
                gaugeSize
            );
        }
    }
}
