/*
 * Client screen for the item buffer menu. It draws its 176 by 232 background texture and a
 * centered title, and reads no values from the menu. m_88315_ calls m_280273_, super and m_280072_
 * in that order. onClientSetup links the menu type to the constructor.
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

import sviluppatore.ic2.core.block.machine.ItemBufferMu;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Client-side screen for the Item Buffer block. The assets live in
 * {@code assets/ic2/textures/gui/guiitembuffer.png}.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ItemBufferScreen extends AbstractContainerScreen<ItemBufferMu> {

    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("ic2", "textures/gui/guiitembuffer.png");

    private static final int TEXT_COLOR = 0x404040;

    public ItemBufferScreen(ItemBufferMu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        // This height sets the size of the background blit, so it has to match the taller texture.
        this.f_97727_ = 232;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(
                IC2Registries.ITEM_BUFFER_MENU.get(),
                ItemBufferScreen::new
        ));
    }

    @Override
    public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
        this.m_280273_(context);
        super.m_88315_(context, mouseX, mouseY, delta);
        this.m_280072_(context, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics context, int mouseX, int mouseY) {
        int titleWidth = this.f_96547_.m_92852_(this.f_96539_);
        // For example, a title 64 px wide starts at (176 - 64) / 2 = 56.
        int titleX = (this.f_97726_ - titleWidth) / 2;
        context.m_280614_(this.f_96547_, this.f_96539_, titleX, 6, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics context, float delta, int mouseX, int mouseY) {
        context.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
    }
}
