/*
 * Client screen for a trading block's menu, with two layouts chosen by the menu's isEditable flag:
 * an editable view with the total trade count and stock, and a closed view with want, offer and
 * stock labels. The same flag picks the background texture in m_7286_ and the label set in
 * m_280003_, so image and text always switch together. m_7856_ adds an extra button only when the
 * menu is both editable and admin. onClientSetup registers the screen for the menu type.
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

import sviluppatore.ic2.core.block.personal.TradeOMatMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class TradeOMatScreen extends AbstractContainerScreen<TradeOMatMu> {
    private static final ResourceLocation CLOSED_BACKGROUND =
        new ResourceLocation("ic2", "textures/gui/guitradeomatclosed.png");
    private static final ResourceLocation OPEN_BACKGROUND =
        new ResourceLocation("ic2", "textures/gui/guitradeomatopen.png");

    /**
     * This grey is shared by all label text; EMPTY_STOCK_COLOR replaces it only for a zero stock
     * figure in the closed view.
     */
    private static final int TEXT_COLOR = 0x404040;
    private static final int EMPTY_STOCK_COLOR = 0xFF5555;

    public TradeOMatScreen(TradeOMatMu containerMenu, Inventory playerInventory, Component title) {
        super(containerMenu, playerInventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
        // 166 - 94 = 72, the row at which m_280003_ draws f_169604_ at x 8.
        this.f_97731_ = this.f_97727_ - 94;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Deferred through enqueueWork so MenuScreens is given the lambda on the main thread.
        event.enqueueWork(() ->
            MenuScreens.m_96206_(
                IC2Registries.TRADE_O_MAT_MENU.get(),
                (menu, playerInventory, title) -> new TradeOMatScreen(menu, playerInventory, title)
            ));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int pButton) {
        // The inherited handler runs first and its result is returned unchanged; the focus reset
        // below only adds a side effect.
        boolean clicked = super.m_6375_(mouseX, mouseY, pButton);

        // Drop focus from a clicked button so it doesn't stay highlighted
        if (clicked && pButton == 0 && this.m_7222_() instanceof Button) {
            this.m_7522_(null);
        }

        return clicked;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Both flags are read only when m_7856_ runs, so the button is added only if both hold at
        // that moment.
        if (this.f_97732_.isEditable() && this.f_97732_.isAdmin()) {
            this.m_142416_(Button
                .m_253074_(Component.m_237113_("∞"), button -> {
                    // If f_96541_ or its f_91072_ is missing, the press does nothing.
                    if (this.f_96541_ == null || this.f_96541_.f_91072_ == null) {
                        return;
                    }

                    // Passes the menu's f_38840_ with button id 0; the screen itself changes no
                    // state on press.
                    this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 0);
                })
                .m_252987_(this.f_97735_ + 152, this.f_97736_ + 4, 20, 20)
                .m_253136_());
        }
    }

    @Override
    public void m_88315_(GuiGraphics matrixStack, int mouseX, int mouseY, float partialTicks) {
        // m_280273_ runs before super so what it paints lies beneath the container, and m_280072_
        // runs last so its output lands on top.
        this.m_280273_(matrixStack);
        super.m_88315_(matrixStack, mouseX, mouseY, partialTicks);
        this.m_280072_(matrixStack, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics matrixStack, int mouseX, int mouseY) {
        // The title text comes from a fixed key instead of f_96539_; centring uses the image
        // width, e.g. a 60-pixel title starts at (176 - 60) / 2 = 58.
        Component title = Component.m_237115_("ic2.blockPersonalTrader");
        matrixStack.m_280614_(
            this.f_96547_,
            title,
            (this.f_97726_ - this.f_96547_.m_92852_(title)) / 2,
            6,
            TEXT_COLOR,
            false
        );
        matrixStack.m_280614_(this.f_96547_, this.f_169604_, 8, this.f_97731_, TEXT_COLOR, false);

        // This is the same isEditable check as in m_7286_, which keeps the labels in step with the
        // chosen background.
        if (this.f_97732_.isEditable()) {
            this.renderOpenLabels(matrixStack);
        } else {
            this.renderClosedLabels(matrixStack);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics matrixStack, float partialTicks, int mouseX, int mouseY) {
        ResourceLocation background = this.f_97732_.isEditable() ? OPEN_BACKGROUND : CLOSED_BACKGROUND;
        matrixStack.m_280218_(background, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
    }

    /**
     * Closed layout: all labels sit in one column at x 12 on rows 23, 42 and 60, with the stock
     * figure on the stock row at x 50.
     */
    protected void renderClosedLabels(GuiGraphics matrixStack) {
        matrixStack.m_280614_(
            this.f_96547_,
            Component.m_237115_("ic2.container.personalTrader.want"),
            8 + 4,
            14 + 9,
            TEXT_COLOR,
            false
        );
        matrixStack.m_280614_(
            this.f_96547_,
            Component.m_237115_("ic2.container.personalTrader.offer"),
            8 + 4,
            14 + 28,
            TEXT_COLOR,
            false
        );
        matrixStack.m_280614_(
            this.f_96547_,
            Component.m_237115_("ic2.container.personalTrader.stock"),
            8 + 4,
            14 + 46,
            TEXT_COLOR,
            false
        );
        int stock = this.f_97732_.getStock();
        // Negative stock means unlimited
        String stockStr = stock < 0 ? "∞" : Integer.toString(stock);
        // Only zero stock draws in EMPTY_STOCK_COLOR; e.g. -1 shows ∞ in grey, 7 shows 7 in grey
        // and 0 shows 0 in the empty colour.
        matrixStack.m_280056_(this.f_96547_, stockStr, 8 + 4 + 38, 14 + 46, stock != 0 ? TEXT_COLOR : EMPTY_STOCK_COLOR, false);
    }

    /**
     * Editable layout: want and offer on the left at rows 23 and 57, and a right column at x 108
     * with the two-line total-trades caption at rows 28 and 36, the count indented to x 112 at row
     * 44, and stock at row 60.
     */
    protected void renderOpenLabels(GuiGraphics matrixStack) {
        matrixStack.m_280614_(
            this.f_96547_,
            Component.m_237115_("ic2.container.personalTrader.want"),
            8 + 4,
            14 + 9,
            TEXT_COLOR,
            false
        );
        matrixStack.m_280614_(
            this.f_96547_,
            Component.m_237115_("ic2.container.personalTrader.offer"),
            8 + 4,
            14 + 43,
            TEXT_COLOR,
            false
        );
        matrixStack.m_280614_(
            this.f_96547_,
            Component.m_237115_("ic2.container.personalTrader.totalTrades0"),
            100 + 8,
            14 + 14,
            TEXT_COLOR,
            false
        );
        matrixStack.m_280614_(
            this.f_96547_,
            Component.m_237115_("ic2.container.personalTrader.totalTrades1"),
            100 + 8,
            14 + 22,
            TEXT_COLOR,
            false
        );
        matrixStack.m_280056_(
            this.f_96547_,
            Integer.toString(this.f_97732_.getTotalTradeCount()),
            100 + 12,
            14 + 30,
            TEXT_COLOR,
            false
        );

        int stock = this.f_97732_.getStock();
        Component label = Component.m_237115_("ic2.container.personalTrader.stock");
        // Label and value are joined into one string with a space, e.g. the stock label followed
        // by " 12"; unlike the closed view the colour stays grey at zero, and a negative value
        // still shows ∞.
        matrixStack.m_280056_(
            this.f_96547_,
            label.getString() + ' ' + (stock < 0 ? "∞" : Integer.toString(stock)),
            100 + 8,
            14 + 46,
            TEXT_COLOR,
            false
        );
    }
}
