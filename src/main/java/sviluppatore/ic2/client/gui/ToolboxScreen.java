/*
 * Draws the toolbox container screen: a fixed 176 by 166 background image with the title at a
 * fixed spot. It has no registration of its own, because ToolboxCt builds it for the toolbox menu
 * type. m_88315_ wraps the inherited drawing between m_280273_ and m_280072_.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

import sviluppatore.ic2.core.item.tool.ToolboxMu;

public class ToolboxScreen extends AbstractContainerScreen<ToolboxMu> {
    private static final ResourceLocation BACKGROUND =
        new ResourceLocation("ic2", "textures/gui/guitoolbox.png");

    public ToolboxScreen(ToolboxMu containerMenu, Inventory playerInventory, Component title) {
        super(containerMenu, playerInventory, title);
        // These two sizes are also the extent of the background copied in m_7286_, so they must
        // match the texture layout.
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @Override
    public void m_88315_(GuiGraphics matrixStack, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(matrixStack);
        super.m_88315_(matrixStack, mouseX, mouseY, partialTicks);
        this.m_280072_(matrixStack, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics matrixStack, int mouseX, int mouseY) {
        // The title goes at offset 65, 11 in colour 0, rather than being centred as in the
        // generator screens.
        matrixStack.m_280614_(this.f_96547_, this.f_96539_, 65, 11, 0, false);
    }

    @Override
    protected void m_7286_(GuiGraphics matrixStack, float partialTicks, int mouseX, int mouseY) {
        matrixStack.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
    }
}
