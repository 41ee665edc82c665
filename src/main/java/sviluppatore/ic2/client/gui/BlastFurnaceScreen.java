/*
 * Client screen for the blast furnace menu. onClientSetup links BLAST_FURNACE_MENU to it. The
 * background pass draws a heat bar, a hot marker, a progress sprite with a rising fill, and an
 * out-of-air warning, each from the menu's state. m_88315_ then adds at most one area tooltip.
 * Scaled gauge values are clamped to their sprite size before drawing, and every tooltip area is
 * tested through inside, relative to f_97735_/f_97736_.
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

import sviluppatore.ic2.core.block.machine.BlastFurnaceMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class BlastFurnaceScreen extends AbstractContainerScreen<BlastFurnaceMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guiblastfurnace.png");
    private static final int TEXT_COLOR = 0x404040;

    public BlastFurnaceScreen(BlastFurnaceMu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.BLAST_FURNACE_MENU.get(),
                (menu, inventory, title) -> new BlastFurnaceScreen(menu, inventory, title)));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
        renderAreaTooltips(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // The heat bar is clamped to 0..22 pixels wide and 8 rows tall from u 176, v 0. A scaled
        // value of 30 draws 22, and -1 draws nothing.
        int heatWidth = Math.max(0, Math.min(22, this.f_97732_.gaugeHeatScaled(22)));
        if (heatWidth > 0) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 70, this.f_97736_ + 69, 176, 0, heatWidth, 8);
        }

        // The 14 by 14 hot marker comes from sprite row 8 and is drawn whenever isHot is true.
        if (this.f_97732_.isHot()) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 95, this.f_97736_ + 66, 176, 8, 14, 14);
        }

        // Any positive progress draws the full 27 by 27 sprite from v 23 as a base. The fill from
        // v 51 is drawn over it afterward.
        if (this.f_97732_.getProgress() > 0) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 75, this.f_97736_ + 34, 176, 23, 27, 27);
        }

        // The 22 by 22 warning from v 79 has a tooltip area of 116..136 by 25..47, gated on the
        // same isOutOfAir check.
        if (this.f_97732_.isOutOfAir()) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 116, this.f_97736_ + 25, 176, 79, 22, 22);
        }

        // The fill height is clamped to 0..27, so it never exceeds the base sprite it covers.
        int progressHeight = Math.max(0, Math.min(27, this.f_97732_.gaugeProgress(27)));
        if (progressHeight > 0) {
            // The fill rises from the bottom edge at panel y 61. For progressHeight 10 it covers
            // rows 51..61, taken from the matching bottom rows of the sprite at texture row 51.
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 75, this.f_97736_ + 34 + 27 - progressHeight, 176, 51 + 27 - progressHeight, 27, progressHeight);
        }
    }

    protected void renderAreaTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = mouseX - this.f_97735_;
        int y = mouseY - this.f_97736_;

        // The heat area is tested first and shows getHeatPercent. Each branch draws at most one
        // tooltip.
        if (inside(x, y, 67, 65, 109, 80)) {
            graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.BlastFurnace.gui.heat.tooltip", this.f_97732_.getHeatPercent()), mouseX, mouseY);
        } else if (inside(x, y, 75, 35, 101, 60)) {
            graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.BlastFurnace.gui.progress.tooltip", this.f_97732_.getProgressPercent()), mouseX, mouseY);
        } else if (inside(x, y, 25, 55, 60, 72)) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_("ic2.BlastFurnace.gui.toolair"), mouseX, mouseY);
        } else if (this.f_97732_.isOutOfAir() && inside(x, y, 116, 25, 136, 47)) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_("ic2.BlastFurnace.gui.airmiss"), mouseX, mouseY);
        }
    }

    /**
     * Both bounds are inclusive. inside(x, y, 67, 65, 109, 80) accepts 43 columns by 16 rows.
     */
    protected static boolean inside(int x, int y, int minX, int minY, int maxX, int maxY) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }
}
