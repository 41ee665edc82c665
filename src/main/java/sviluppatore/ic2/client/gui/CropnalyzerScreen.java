/*
 * Draws the cropnalyzer's container screen from the CropnalyzerHand its menu holds. The background
 * pass blits the panel texture, and the labels pass draws the title and then more seed details as
 * the scan level rises. The level checks are cumulative `>=` tests, so each level adds its lines
 * below the lines of the lower levels rather than replacing them.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import sviluppatore.ic2.core.item.tool.CropnalyzerHand;
import sviluppatore.ic2.core.item.tool.CropnalyzerMu;

/**
 * Shows what the cropnalyzer has learnt of the seed in its output slot; each scan level shows
 * more: 1 the name, 2 tier and discoverer, 3 the attributes, 4 the stats.
 */
public class CropnalyzerScreen extends AbstractContainerScreen<CropnalyzerMu> {
    /**
     * Blitted whole from the texture origin at the panel size, so the texture must hold at least a
     * 176 by 223 region.
     */
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guicropnalyzer.png");

    /**
     * The panel size is set after super, and every pass that reads it runs only once the screen is
     * in use.
     */
    public CropnalyzerScreen(CropnalyzerMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Player inventory at y 141 and hotbar at 199 leave a 223 high panel.
        this.f_97726_ = 176;
        this.f_97727_ = 223;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // m_280273_ runs before super's pass and m_280072_ after it, so what they draw sits under
        // and over the panel respectively.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title sits at a fixed x of 74 rather than being centred by its width, so a long
        // translation can run past the panel.
        graphics.m_280614_(this.f_96547_, this.f_96539_, 74, 11, 0x404040, false);
        // The hand and its level are read again every frame, so the text follows the menu as its
        // values change.
        CropnalyzerHand cropnalyzer = this.f_97732_.getCropnalyzer();
        int level = cropnalyzer.getScannedLevel();
        // -1 (no seed) and 0 (unscanned) show nothing.
        if (level < 1)
            return;
        // Level 1 and up shows the seed name at y 37.
        graphics.m_280614_(this.f_96547_, cropnalyzer.getSeedName(), 8, 37, 0xFFFFFF, false);
        if (level >= 2) {
            // Level 2 passes tier and discoverer as arguments to their translation keys, on rows
            // 50 and 61.
            graphics.m_280614_(this.f_96547_, Component.m_237110_("ic2.cropnalyzer.tier", cropnalyzer.getSeedTier()), 8, 50, 0xFFFFFF, false);
            graphics.m_280614_(this.f_96547_, Component.m_237110_("ic2.cropnalyzer.discovered", cropnalyzer.getSeedDiscovered()), 8, 61, 0xFFFFFF, false);
        }
        if (level >= 3)
            for (int i = 0, y = 74; i < 3; i++, y += 11)
                graphics.m_280056_(this.f_96547_, cropnalyzer.getSeedDesc(i), 8, y, 0xFFFFFF, false);
        // Level 4 fills a second column at x 108 on the same three rows as the description, each
        // stat in its own colour.
        if (level >= 4) {
            graphics.m_280614_(this.f_96547_, Component.m_237110_("ic2.cropnalyzer.growth", cropnalyzer.getSeedGrowth()), 108, 74, 0xAAFFAA, false);
            graphics.m_280614_(this.f_96547_, Component.m_237110_("ic2.cropnalyzer.gain", cropnalyzer.getSeedGain()), 108, 85, 0xFFFFAA, false);
            graphics.m_280614_(this.f_96547_, Component.m_237110_("ic2.cropnalyzer.resistance", cropnalyzer.getSeedResistance()), 108, 96, 0xAAAAFF, false);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
    }
}
