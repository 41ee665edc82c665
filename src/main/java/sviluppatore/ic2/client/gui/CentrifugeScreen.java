/*
 * Client screen for the thermal centrifuge menu. The background pass draws an indicator while the
 * menu reports active, plus a heat bar, an upward-filling charge gauge and an upward progress bar,
 * each sized from CentrifugeMu's scaling getters. While the pointer is over the heat area the
 * screen shows current and working heat instead of the slot tooltip. A mod-bus client setup
 * listener pairs the menu type with this constructor.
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

import sviluppatore.ic2.core.block.machine.CentrifugeMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class CentrifugeScreen extends AbstractContainerScreen<CentrifugeMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guithermalcentrifuge.png");
    private static final int TEXT_COLOR = 4210752;

    public CentrifugeScreen(CentrifugeMu menu, Inventory inventory, Component component) {
        super(menu, inventory, component);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.THERMAL_CENTRIFUGE_MENU.get(), CentrifugeScreen::new));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Heat gauge area shows its own tooltip instead of the slot tooltip
        if (mouseX >= this.f_97735_ + 65 && mouseX <= this.f_97735_ + 91 && mouseY >= this.f_97736_ + 61 && mouseY <= this.f_97736_ + 76) {
            // The inclusive region 65..91 by 61..76 surrounds the heat bar, which is drawn 6 tall
            // at relative 67,67.
            graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.gui.tooltip.heat", this.f_97732_.getHeat(), this.f_97732_.getWorkHeat()), mouseX, mouseY);
        } else {
            this.m_280072_(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
        if (this.f_97732_.isActive()) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 93, this.f_97736_ + 62, 177, 36, 14, 14);
        }
        // Only the lower bound is clamped here, so any positive value from gaugeHeatScaled(22) is
        // used directly as the width.
        int heat = Math.max(0, this.f_97732_.gaugeHeatScaled(22));
        if (heat > 0) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 67, this.f_97736_ + 67, 176, 30, heat, 6);
        }
        int energy = Math.max(0, Math.min(14, this.f_97732_.gaugeChargeScaled(14)));
        if (energy > 0) {
            // A bottom-up gauge: a full 14 covers relative y 42..55 and reads source rows from 0,
            // while 7 starts at y 49 and row 7.
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 11, this.f_97736_ + 42 + 14 - energy, 176, 14 - energy, 14, energy);
        }
        // The clamp to 30 keeps the source row 50 + 30 - progress at or below 80 and the top edge
        // at or below relative y 24.
        int progress = Math.max(0, Math.min(30, this.f_97732_.gaugeProgressScaled(30)));
        if (progress > 0) {
            // Grows upward from relative y 54. Progress 10 starts at y 44 and reads the matching
            // bottom rows of the sprite at source row 50.
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 84, this.f_97736_ + 54 - progress, 177, 50 + 30 - progress, 5, progress);
        }
    }
}
