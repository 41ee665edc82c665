/*
 * Client-side screen for PersonalSafeMu, bound to IC2Registries.PERSONAL_SAFE_MENU during client
 * setup so that opening that menu builds this screen. The constructor sets three fields that the
 * overridden methods read later. m_7286_ passes the first two, with BACKGROUND at source offset
 * 0,0, to m_280218_, and m_280003_ uses the third as the y position of its second text. m_88315_
 * puts the superclass call between m_280273_ and m_280072_.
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

import sviluppatore.ic2.core.block.personal.PersonalSafeMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class PersonalSafeScreen extends AbstractContainerScreen<PersonalSafeMu> {

    private static final ResourceLocation BACKGROUND
            = new ResourceLocation("ic2", "textures/gui/guipersonalchest.png");

    private static final int TEXT_COLOR = 0x404040;

    public PersonalSafeScreen(PersonalSafeMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // 176 by 222 are the sizes m_7286_ copies from guipersonalchest.png, starting at its
        // top-left corner.
        this.f_97726_ = 176;
        this.f_97727_ = 222;
        // This sets the y of the f_169604_ text in m_280003_, so it sits at 128 while the title
        // sits at 6.
        this.f_97731_ = 128;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread instead of the parallel setup
        // worker, and the factory lambda runs for each opened menu.
        event.enqueueWork(() -> MenuScreens.m_96206_(
                IC2Registries.PERSONAL_SAFE_MENU.get(),
                (menu, playerInventory, title) -> new PersonalSafeScreen(menu, playerInventory, title)));
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        this.m_280072_(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Both texts share x 8, the colour 0x404040 and the false flag, and only their y differs.
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_, 8, 6, TEXT_COLOR, false);
        guiGraphics.m_280614_(this.f_96547_, this.f_169604_, 8, this.f_97731_, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
    }
}
