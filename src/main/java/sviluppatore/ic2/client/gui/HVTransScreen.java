/*
 * Client screen for the HV transformer menu. onClientSetup links the menu type to the constructor,
 * and m_7856_ adds three stacked mode buttons. The render and click overrides share one rectangle
 * that shows a refresh label on hover and sends an event on click. Every button and that rectangle
 * report to the menu through sendEvent, with ids 0 to 3. Each frame, the foreground pass reads the
 * output and input flow from the menu and prints them through formatFlow, and renderModeIndicator
 * places a wrench beside the row for the menu's current mode.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.wiring.HVTransformerMu;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Screen for the High Voltage Transformer.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class HVTransScreen extends AbstractContainerScreen<HVTransformerMu> {

    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("ic2", "textures/gui/guitransfomer.png");

    private static final int TEXT_COLOR = 0x404040;
    private static final int FLOW_TEXT_COLOR = 0x20EB3E;

    public HVTransScreen(HVTransformerMu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Both values size the background blit in m_7286_, and f_97726_ also centers the title in
        // m_280003_, so they have to match the texture layout.
        this.f_97726_ = 176;  // GUI width  (match texture)
        this.f_97727_ = 219;  // GUI height (match texture)
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The registration goes through enqueueWork instead of running directly inside the event
        // handler, so it is queued as setup work.
        event.enqueueWork(() -> MenuScreens.m_96206_(
                IC2Registries.HV_TRANSFORMER_MENU.get(),
                HVTransScreen::new
        ));
    }

    /**
     * Each button is 144 wide at x offset 7 and so ends at 151, which leaves offset 152 free for
     * the wrench marker. The rows start at y offsets 65, 85 and 105, 20 apart, and the buttons
     * send ids 0, 1 and 2.
     */
    @Override
    protected void m_7856_() { // init buttons
        super.m_7856_();

        // Mode 1
        this.m_142416_(
                Button.m_253074_(
                                Component.m_237115_("ic2.Transformer.gui.switch.mode1"),
                                btn -> sendEvent(0)
                        )
                        .m_252987_(this.f_97735_ + 7, this.f_97736_ + 65, 144, 20)
                        .m_253136_()
        );

        // Mode 2
        this.m_142416_(
                Button.m_253074_(
                                Component.m_237115_("ic2.Transformer.gui.switch.mode2"),
                                btn -> sendEvent(1)
                        )
                        .m_252987_(this.f_97735_ + 7, this.f_97736_ + 85, 144, 20)
                        .m_253136_()
        );

        // Mode 3
        this.m_142416_(
                Button.m_253074_(
                                Component.m_237115_("ic2.Transformer.gui.switch.mode3"),
                                btn -> sendEvent(2)
                        )
                        .m_252987_(this.f_97735_ + 7, this.f_97736_ + 105, 144, 20)
                        .m_253136_()
        );
    }

    @Override
    public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float partialTicks) {
        // Background is drawn first
        this.m_280273_(context);

        // renderModeIndicator runs after this super call, so the wrench is drawn after everything
        // the super call draws.
        super.m_88315_(context, mouseX, mouseY, partialTicks);

        // Draw mode indicator next to the selected mode row
        renderModeIndicator(context);

        // Tooltips
        this.m_280072_(context, mouseX, mouseY);

        // Extra tooltip for the refresh area
        if (mouseX >= this.f_97735_ + 150 && mouseX <= this.f_97735_ + 167 &&
                mouseY >= this.f_97736_ + 32 && mouseY <= this.f_97736_ + 49) {
            // The hover rectangle runs from 150 to 167 across and 32 to 49 down, all edges
            // inclusive. It must stay identical to the one in m_6375_ so the label and the
            // clickable area coincide.
            context.m_280557_(this.f_96547_,
                    Component.m_237115_("ic2.Transformer.gui.refresh"),
                    mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Check if clicked on the refresh area
        if (mouseX >= this.f_97735_ + 150 && mouseX <= this.f_97735_ + 167 &&
                mouseY >= this.f_97736_ + 32 && mouseY <= this.f_97736_ + 49) {
            // Id 3 lies outside the 0 to 2 range used by the mode buttons. The method returns true
            // without calling super, so any widget under this rectangle never sees the click.
            sendEvent(3);  // special marker event
            this.m_7522_(null);
            return true;
        }
        // m_7522_ is called with null only when a click was consumed, either here or in the branch
        // above. Unhandled clicks leave it untouched.
        boolean handled = super.m_6375_(mouseX, mouseY, button);
        if (handled) {
            this.m_7522_(null);
        }
        return handled;
    }

    @Override
    protected void m_280003_(GuiGraphics context, int mouseX, int mouseY) {
        // Title (HV - Transformer)
        Component title = Component.m_237113_("HV - ").m_7220_(Component.m_237115_("ic2.blockTransformer"));
        int titleWidth = this.f_96547_.m_92852_(title);
        // For example, a title 70 px wide gives (176 - 70) / 2 = 53.
        int centeredX = (this.f_97726_ - titleWidth) / 2;
        context.m_280614_(this.f_96547_, title, centeredX, 6, TEXT_COLOR, false);

        // Labels
        context.m_280614_(this.f_96547_, Component.m_237115_("ic2.Transformer.gui.Output"), 6, 30, TEXT_COLOR, false);
        context.m_280614_(this.f_96547_, Component.m_237115_("ic2.Transformer.gui.Input"), 6, 43, TEXT_COLOR, false);

        // Both values are read on every foreground pass, so the text follows whatever the menu
        // currently reports.
        String out = formatFlow(this.f_97732_.getOutputFlow());
        String in  = formatFlow(this.f_97732_.getInputFlow());

        context.m_280056_(this.f_96547_, out, 52, 30, FLOW_TEXT_COLOR, false);
        context.m_280056_(this.f_96547_, in, 52, 45, FLOW_TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics context, float partialTicks, int mouseX, int mouseY) {
        context.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
    }

    protected void renderModeIndicator(GuiGraphics context) {
        // Mode 1 maps to offset 87, mode 2 to 107, and any other value, including 0, to 67. Each
        // offset is 2 px below a button's top (65, 85, 105), so mode 2 puts the wrench beside the
        // third button.
        int mode = this.f_97732_.getMode();
        int offsetY;
        switch (mode) {
            case 1 -> offsetY = 87;
            case 2 -> offsetY = 107;
            default -> offsetY = 67;
        }
        // Draw a tiny indicator icon (wrench) next to the selected row
        ItemStack indicator = new ItemStack(IC2Registries.WRENCH.get());
        // A new ItemStack is created on every frame this method runs. It is drawn at x offset 152,
        // just past the right edge of the buttons.
        context.m_280480_(indicator, this.f_97735_ + 152, this.f_97736_ + offsetY);
    }

    protected static String formatFlow(int raw) {
        // Any negative value prints "Infinity FE/t", for example -1. 512 gives "512 FE/t" and 0
        // gives "0 FE/t".
        return (raw < 0) ? "Infinity FE/t" : (raw + " FE/t");
    }

    protected void sendEvent(int id) {
        // Nothing is sent while f_96541_ or its f_91072_ is null. Otherwise the menu's f_38840_
        // and the id are passed on.
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, id);
        }
    }
}
