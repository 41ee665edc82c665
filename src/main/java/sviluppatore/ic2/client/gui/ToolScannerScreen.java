/*
 * Client-side screen for the ToolScannerMu menu, registered from ToolScannerCt rather than from
 * itself. The label pass centers a title chosen from the scanner item's range and prints a fixed
 * heading. It then lists up to ten scan results, each as its count, an "x" and the item's name, 11
 * pixels apart. The background pass draws only the panel texture, and the per-frame method adds no
 * tooltips of its own.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.item.tool.Scanner;
import sviluppatore.ic2.core.item.tool.ToolScannerMu;
import sviluppatore.ic2.core.util.Tuple;

public class ToolScannerScreen extends AbstractContainerScreen<ToolScannerMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guitoolscanner.png");
    private static final Component FOUND = Component.m_237115_("ic2.itemScanner.found");
    private static final int MAX_RESULTS = 10;

    public ToolScannerScreen(ToolScannerMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 230;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        Component title = getScannerTitle();
        graphics.m_280614_(this.f_96547_, title, (this.f_97726_ - this.f_96547_.m_92852_(title)) / 2, 6, 0x404040, false);
        graphics.m_280614_(this.f_96547_, FOUND, 10, 20, 0x20EB3E, false);

        // While scanResults is null, only the title and the heading are drawn.
        if (this.f_97732_.scanResults == null) {
            return;
        }
        int i = 0;
        for (Tuple.T2<ItemStack, Integer> result : this.f_97732_.scanResults) {
            String resultString = result.a.m_41720_().m_7626_(result.a).getString();
            graphics.m_280056_(this.f_96547_, String.valueOf(result.b) + "x" + resultString, 10, 35 + i * 11, 0x57C4DA, false);
            i++;

            // Stops after ten results, so the rows run from y 35 to 35 + 9*11 = 134, and any
            // further results are not shown.
            if (i == MAX_RESULTS) {
                break;
            }
        }
    }

    protected Component getScannerTitle(){
        // The cast requires the container stack's item to be a Scanner; any other item throws
        // ClassCastException while drawing labels.
        Scanner scanner = (Scanner) this.f_97732_.getScanner().getContainerStack().m_41720_();
        // Only a range of exactly 6 selects the plain key; every other range selects the advanced
        // one.
        return Component.m_237115_(scanner.getScannrange() == 6 ? "ic2.itemScanner" : "ic2.itemScannerAdv");
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
    }
}
