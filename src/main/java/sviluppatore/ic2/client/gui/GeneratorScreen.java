/*
 * Client screen for the generator menu. It draws a fuel gauge that rises from the bottom and a
 * horizontal energy bar from GeneratorMu's scaled values, and shows the energy buffer as a tooltip
 * over the bar area. The setup handler registers the screen for GENERATOR_MENU, and m_88315_ adds
 * the tooltip after super has drawn the screen, with slot tooltips coming last.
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

import sviluppatore.ic2.core.block.generator.GeneratorMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class GeneratorScreen extends JeiScreen<GeneratorMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guigenerator.png");
    private static final int TITLE_COLOR = 0x404040;

    public GeneratorScreen(GeneratorMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(
                IC2Registries.GENERATOR_MENU.get(),
                (menu, playerInventory, title) -> new GeneratorScreen(menu, playerInventory, title)));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            this.m_280072_(graphics, mouseX, mouseY);
            int x = mouseX - this.f_97735_;
            int y = mouseY - this.f_97736_;
            // The hover box 90..121 by 35..51 surrounds the energy bar drawn from x 94, y 35.
            if (x >= 90 && x <= 121 && y >= 35 && y <= 51) {
                graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.generic.text.bufferFE", this.f_97732_.getEnergy()), mouseX, mouseY);
            }
        }
        renderSlotTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TITLE_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
        // The fuel gauge is skipped when getFuel is zero; otherwise gaugeFuelScaled(12) sets its
        // height.
        if (this.f_97732_.getFuel() > 0) {
            int fuel = this.f_97732_.gaugeFuelScaled(12);
            // A fuel value of 5 draws from y 43 using source row 7 with height 7, so the gauge
            // grows upward while its bottom edge stays put; 2 extra pixels of height are added at
            // every size.
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 66, this.f_97736_ + 36 + 12 - fuel, 176, 12 - fuel, 14, fuel + 2);
        }
        // The storage bar is drawn on every frame, with a width of up to 24 pixels taken from
        // source row 14.
        int storage = this.f_97732_.gaugeStorageScaled(24);
        graphics.m_280218_(BACKGROUND, this.f_97735_ + 94, this.f_97736_ + 35, 176, 14, storage, 17);
    }
}
