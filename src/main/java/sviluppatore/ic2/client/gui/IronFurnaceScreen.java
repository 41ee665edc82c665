/*
 * Client screen for the iron furnace menu. The background pass draws the texture, a burn gauge
 * (only while getFuel is positive) and a progress arrow from the menu's scaled values. The
 * foreground pass centers the title. onClientSetup links the menu type to the constructor.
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

import sviluppatore.ic2.core.block.machine.IronFurnaceMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class IronFurnaceScreen extends AbstractContainerScreen<IronFurnaceMu> {
    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("ic2", "textures/gui/guifurnace.png");

    private static final int TITLE_COLOR = 0x404040;

    public IronFurnaceScreen(IronFurnaceMu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(
                IC2Registries.IRON_FURNACE_MENU.get(),
                IronFurnaceScreen::new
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
        int titleX = (this.f_97726_ - titleWidth) / 2;
        context.m_280614_(this.f_96547_, this.f_96539_, titleX, 6, TITLE_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics context, float delta, int mouseX, int mouseY) {
        context.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
        // The burn gauge is skipped entirely while fuel is zero or negative. Unlike the induction
        // screen, burn is not clamped here.
        if (f_97732_.getFuel() > 0) {
            int burn = f_97732_.gaugeFuelScaled(12);
            // The height is burn + 2 and the top is at 36 + 12 - burn, so the bottom always lands
            // at offset 50. Burn 12 draws 14 px from texture row 0 at offset 36. Burn 0 with fuel
            // left draws 2 px at offset 48.
            context.m_280218_(BACKGROUND,
                    this.f_97735_ + 56,
                    this.f_97736_ + 36 + 12 - burn,
                    176,
                    12 - burn,
                    14,
                    burn + 2);
        }

        int progress = f_97732_.gaugeProgressScaled(24);
        // There is no clamp here, and the width is progress + 1, so a value of 0 still draws a 1
        // px column.
        context.m_280218_(BACKGROUND,
                this.f_97735_ + 79,
                this.f_97736_ + 34,
                176,
                14,
                progress + 1,
                16);
    }
}
