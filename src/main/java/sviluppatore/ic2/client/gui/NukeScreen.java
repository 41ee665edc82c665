/*
 * Client screen for the nuke container; it draws one 176x219 background texture and no text
 * labels. onClientSetup binds the registered nuke menu type to this screen's constructor, so
 * opening that menu builds this screen.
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

import sviluppatore.ic2.core.block.NukeMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class NukeScreen extends AbstractContainerScreen<NukeMu> {

    private static final ResourceLocation BACKGROUND = 
        new ResourceLocation("ic2", "textures/gui/guinuke.png");

    public NukeScreen(NukeMu container, Inventory playerInventory, Component title) {
        super(container, playerInventory, title);
        // The panel size matches the 176x219 region copied from the texture in the background
        // pass.
        this.f_97726_ = 176;
        this.f_97727_ = 219;
        this.f_97731_ = 125;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the binding on the main thread after parallel setup, not on the event's
        // worker thread.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(
                IC2Registries.NUKE_MENU.get(),
                NukeScreen::new
            );
        });
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Dims the world first, then draws the container and slots, then hovered-item tooltips on
        // top.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
        m_280072_(graphics, mouseX, mouseY);
    }

    /**
     * Left empty, so neither the title nor the inventory label is drawn over the texture.
     */
    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);
    }
}
