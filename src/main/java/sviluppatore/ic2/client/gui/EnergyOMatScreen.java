/*
 * Client-side screen for a personal energy trading block, whose layout is chosen by the menu's
 * isEditable. The editable view uses the open texture, eight offer adjustment buttons and the
 * current offer. Otherwise the view uses the closed texture and shows want, offer and paid-for
 * lines. Button presses send ids 0 to 7 to the server through addOfferButton, and onClientSetup
 * binds the menu type to the constructor.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.personal.EnergyOMatMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class EnergyOMatScreen extends AbstractContainerScreen<EnergyOMatMu> {

    private static final ResourceLocation CLOSED_BACKGROUND =
            new ResourceLocation("ic2", "textures/gui/guienergyomatclosed.png");
    private static final ResourceLocation OPEN_BACKGROUND =
            new ResourceLocation("ic2", "textures/gui/guienergyomatopen.png");
    private static final int TEXT_COLOR = 0x404040;

    public EnergyOMatScreen(EnergyOMatMu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
        // f_97731_ is set to 72, which m_280003_ passes as the y position of the f_169604_ label.
        this.f_97731_ = 72;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean flag = super.m_6375_(mouseX, mouseY, button);
        // Only after the superclass handles a left click (button 0) whose m_7222_ result is a
        // Button is m_7522_ given null. Other clicks leave it unchanged.
        if (flag && button == 0 && this.m_7222_() instanceof Button) {
            this.m_7522_(null);
        }
        return flag;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.ENERGY_O_MAT_MENU.get(),
                (menu, inv, title) -> new EnergyOMatScreen(menu, inv, title)));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Offer adjustment buttons are only shown to the owner
        if (!this.f_97732_.isEditable()) {
            // isEditable is checked only here for buttons, while m_280003_ and m_7286_ re-read it
            // every frame. If it changes while the screen is open, the buttons do not appear or
            // disappear until m_7856_ runs again.
            return;
        }
        // Ids 0 to 3 are the decreasing steps in the left column at x 102, and ids 4 to 7 are the
        // increasing ones at x 134. With 32 pixel widths the columns touch, and rows step by 10,
        // each button's height, so the grid has no gaps. Labels are literal text, not translation
        // keys.
        addOfferButton(0, 102, 16, "-100k");
        addOfferButton(1, 102, 26, "-10k");
        addOfferButton(2, 102, 36, "-1k");
        addOfferButton(3, 102, 46, "-100");
        addOfferButton(4, 134, 16, "+100k");
        addOfferButton(5, 134, 26, "+10k");
        addOfferButton(6, 134, 36, "+1k");
        addOfferButton(7, 134, 46, "+100");
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        m_280072_(g, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        Component title = Component.m_237115_("ic2.blockPersonalTraderEnergy");
        g.m_280614_(this.f_96547_, title, (this.f_97726_ - this.f_96547_.m_92852_(title)) / 2, 6, TEXT_COLOR, false);
        g.m_280614_(this.f_96547_, this.f_169604_, 8, this.f_97731_, TEXT_COLOR, false);
        // The two branches place their text at different spots to match the open and closed
        // textures chosen in m_7286_.
        if (this.f_97732_.isEditable()) {
            g.m_280614_(this.f_96547_,
                    Component.m_237115_("ic2.container.personalTrader.offer"),
                    100, 60, TEXT_COLOR, false);
            // The offer is joined to a literal " FE" suffix, so 5000 prints as "5000 FE".
            g.m_280056_(this.f_96547_, this.f_97732_.getEuOffer() + " FE", 100, 68, TEXT_COLOR, false);
        } else {
            g.m_280614_(this.f_96547_,
                    Component.m_237115_("ic2.container.personalTrader.want"),
                    12, 21, TEXT_COLOR, false);
            g.m_280614_(this.f_96547_,
                    Component.m_237115_("ic2.container.personalTrader.offer"),
                    12, 39, TEXT_COLOR, false);
            g.m_280056_(this.f_96547_, this.f_97732_.getEuOffer() + " FE", 50, 39, TEXT_COLOR, false);
            g.m_280614_(this.f_96547_,
                    Component.m_237110_("ic2.container.personalTraderEnergy.paidFor", this.f_97732_.getPaidFor()),
                    12, 57, TEXT_COLOR, false);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // The texture choice reads isEditable every frame, the same test m_280003_ uses, so
        // background and text always agree.
        ResourceLocation texture = this.f_97732_.isEditable() ? OPEN_BACKGROUND : CLOSED_BACKGROUND;
        g.m_280218_(texture, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);
    }

    protected void addOfferButton(int id, int x, int y, String label) {
        // The lambda captures this button's id. Like sendEvent in the transformer screen, it sends
        // nothing when either reference is null, and otherwise passes the id with the menu's
        // f_38840_.
        this.m_142416_(Button.m_253074_(Component.m_237113_(label), button -> {
            if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
                this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, id);
            }
        }).m_252987_(this.f_97735_ + x, this.f_97736_ + y, 32, 10).m_253136_());
    }
}
