/*
 * Screen for ContainmentMu that copies the full 176x166 region of its background texture at the
 * panel origin, then a title centred over the panel width. m_280072_ runs after super in m_88315_.
 * There are no gauges or state here. ContainmentCt performs the MenuScreens registration.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import sviluppatore.ic2.core.item.tool.ContainmentMu;

public class ContainmentScreen extends AbstractContainerScreen<ContainmentMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guicontainmentbox.png");

    public ContainmentScreen(ContainmentMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        f_97726_ = 176;
        f_97727_ = 166;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Centring: (176 - text width) / 2, so a 60-pixel title starts at panel x 58.
        graphics.m_280614_(this.f_96547_, this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, 0x404040, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);
    }
}
