/*
 * Overlays an info icon on every container screen whose menu is an UpgradeMu. When the cursor is
 * over the icon corner, it shows a tooltip naming each registered upgrade that the menu's upgrade
 * host accepts. It listens on the game bus after the screen has drawn, so the icon and tooltip are
 * painted over the finished screen. The accepted list is rebuilt on every hovered frame from
 * UpgradeRegistry.getUpgrades() and the host's upgradable properties.
 */
package sviluppatore.ic2.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradeHost;
import sviluppatore.ic2.core.upgrade.UpgradeMu;
import sviluppatore.ic2.core.upgrade.UpgradeRegistry;

@Mod.EventBusSubscriber(modid = "ic2", value = Dist.CLIENT)
public class UpgradeInfo {
    private static final ResourceLocation ICON =
        new ResourceLocation("ic2", "textures/gui/infobutton.png");

    protected UpgradeInfo() {
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        // Any other screen, or a container screen with a different menu type, is left untouched.
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen) ||
            !(screen.m_6262_() instanceof UpgradeMu upgradeMu)) {
            return;
        }

        int guiLeft = screen.getGuiLeft();
        int guiTop = screen.getGuiTop();
        GuiGraphics matrixStack = event.getGuiGraphics();

        // The icon is 10 by 10 and starts 3 pixels in from the top-left corner of the container
        // image.
        matrixStack.m_280218_(ICON, guiLeft + 3, guiTop + 3, 0, 0, 10, 10);

        int mouseX = event.getMouseX();
        int mouseY = event.getMouseY();

        // The hover box is inclusive and 13 pixels square from guiLeft, guiTop; e.g. with guiLeft
        // 100 the cursor counts from x 100 to 112, which covers the icon at 103 to 112 plus a
        // 3-pixel margin.
        if (mouseX < guiLeft || mouseX > guiLeft + 12 || mouseY < guiTop || mouseY > guiTop + 12) {
            return;
        }

        // List every upgrade the hovered machine accepts
        UpgradeHost upgradable = upgradeMu.getUpgradeHost();
        List<Component> lines = new ArrayList<>();
        // The header line is always added, so the tooltip shows even when no upgrade matches.
        lines.add(Component.m_237115_("ic2.generic.text.upgrade"));

        for (ItemStack stack : UpgradeRegistry.getUpgrades()) {
            // Stacks whose item is not a MachineUpgrade are skipped, as are upgrades whose
            // supports check fails for this host's properties.
            if (!(stack.m_41720_() instanceof MachineUpgrade upgrade) ||
                !upgrade.supports(stack, upgradable.getUpgradableProperties())) {
                continue;
            }

            lines.add(stack.m_41786_());
        }

        matrixStack.m_280666_(
            Minecraft.m_91087_().f_91062_,
            lines,
            mouseX,
            mouseY
        );
    }
}
