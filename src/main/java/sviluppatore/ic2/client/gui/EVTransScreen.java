/*
 * Client-side screen for the EV transformer menu. It lets the player pick one of three modes or
 * ask for a refresh, and it shows the menu's input and output flow. onClientSetup binds the menu
 * type to this screen's constructor. m_7856_ adds three mode buttons, and m_6375_ watches a fixed
 * square for the refresh click; all four actions reach the server through sendEvent as ids 0 to 3.
 * Each frame, m_88315_ draws the superclass content, then the wrench marker from
 * renderModeIndicator, then hover text.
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

import sviluppatore.ic2.core.block.wiring.EVTransformerMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class EVTransScreen extends AbstractContainerScreen<EVTransformerMu> {

    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("ic2", "textures/gui/guitransfomer.png");

    private static final int TEXT_COLOR = 0x404040;
    private static final int FLOW_TEXT_COLOR = 0x20EB3E;

    public EVTransScreen(EVTransformerMu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.f_97726_ = 176;
        this.f_97727_ = 219;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Registration is queued through enqueueWork so that it runs on the main thread, not on
        // the thread delivering the setup event.
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.EV_TRANSFORMER_MENU.get(),
                (menu, playerInv, title) -> new EVTransScreen(menu, playerInv, title)));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Button ids 0-2 select the transformer mode on the server side
        m_142416_(Button.m_253074_(Component.m_237115_("ic2.Transformer.gui.switch.mode1"),
                        button -> sendEvent(0))
                .m_252987_(this.f_97735_ + 7, this.f_97736_ + 65, 144, 20)
                .m_253136_());
        // The buttons sit 20 pixels apart, at offsets 65, 85 and 105. renderModeIndicator adds the
        // same 20 pixel step per mode, so the wrench lands beside the matching button.
        m_142416_(Button.m_253074_(Component.m_237115_("ic2.Transformer.gui.switch.mode2"),
                        button -> sendEvent(1))
                .m_252987_(this.f_97735_ + 7, this.f_97736_ + 85, 144, 20)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("ic2.Transformer.gui.switch.mode3"),
                        button -> sendEvent(2))
                .m_252987_(this.f_97735_ + 7, this.f_97736_ + 105, 144, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        renderModeIndicator(g);
        m_280072_(g, mouseX, mouseY);
        // Hover area of the refresh icon
        if (mouseX >= f_97735_ + 150 && mouseX <= f_97735_ + 167
                && mouseY >= f_97736_ + 32 && mouseY <= f_97736_ + 49) {
            // The bounds tested above are inclusive on both sides, giving an 18 by 18 pixel
            // square. m_6375_ tests the identical square, so the hover area and the clickable area
            // must be changed together.
            g.m_280557_(this.f_96547_,
                    Component.m_237115_("ic2.Transformer.gui.refresh"), mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Clicking the refresh icon sends button id 3
        if (mouseX >= f_97735_ + 150 && mouseX <= f_97735_ + 167
                && mouseY >= f_97736_ + 32 && mouseY <= f_97736_ + 49) {
            // Returning true here means super.m_6375_ never sees the click, so no widget under the
            // square reacts to it.
            sendEvent(3);
            m_7522_(null);
            return true;
        }
        boolean flag = super.m_6375_(mouseX, mouseY, button);
        // m_7522_(null) runs only when the superclass reports that it handled the click, which is
        // the same call the refresh branch makes.
        if (flag) {
            m_7522_(null);
        }
        return flag;
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        Component title = Component.m_237113_("EV - ")
                .m_7220_(Component.m_237115_("ic2.blockTransformer"));
        // The title is centred by halving the leftover width. With f_97726_ at 176 and a title 80
        // pixels wide, the text starts at x 48.
        g.m_280614_(this.f_96547_, title, (this.f_97726_ - this.f_96547_.m_92852_(title)) / 2, 6, TEXT_COLOR, false);
        g.m_280614_(this.f_96547_, Component.m_237115_("ic2.Transformer.gui.Output"), 6, 30, TEXT_COLOR, false);
        g.m_280614_(this.f_96547_, Component.m_237115_("ic2.Transformer.gui.Input"), 6, 43, TEXT_COLOR, false);
        g.m_280056_(this.f_96547_, formatFlow(this.f_97732_.getOutputFlow()), 52, 30, FLOW_TEXT_COLOR, false);
        g.m_280056_(this.f_96547_, formatFlow(this.f_97732_.getInputFlow()), 52, 45, FLOW_TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.m_280218_(BACKGROUND, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);
    }

    protected void renderModeIndicator(GuiGraphics g) {
        int mode = this.f_97732_.getMode();
        // Mode 1 shifts the marker down 20 pixels and mode 2 shifts it 40. Mode 0 and any value
        // outside 0 to 2 fall to the default, so an unexpected mode shows the wrench on the first
        // button. At offset 0 the wrench draws at y 67, two pixels below the first button's top,
        // and x 152 is just right of the 144 pixel buttons that start at x 7.
        int offset = switch (mode) {
            case 1 -> 20;
            case 2 -> 40;
            default -> 0;
        };
        // A wrench icon marks the button of the active mode
        ItemStack wrench = new ItemStack(IC2Registries.WRENCH.get());
        g.m_280480_(wrench, f_97735_ + 152, f_97736_ + 67 + offset);
    }

    protected static String formatFlow(int flow) {
        // Any negative flow is shown as unlimited. Zero and positive values print as a number, so
        // 512 becomes "512 FE/t".
        return flow < 0 ? "Infinity FE/t" : flow + " FE/t";
    }

    protected void sendEvent(int event) {
        // If either reference is null, the event is dropped without any message, so a click can do
        // nothing. The id is sent together with the menu's f_38840_ value.
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, event);
        }
    }
}
