/*
 * Client screen for the MVTransformerMu menu. It has three full-width buttons that send mode
 * events 0, 1 and 2, plus an unbuttoned hot area at (150..167, 32..49) that sends event 3 on click
 * and shows a tooltip on hover. All four events go through sendEvent to
 * f_96541_.f_91072_.m_105208_ with the menu's f_38840_. Each frame m_280003_ prints the menu's
 * output and input flow, and renderModeIndicator draws a wrench beside the row that matches
 * getMode.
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

import sviluppatore.ic2.core.block.wiring.MVTransformerMu;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Schermata GUI per il MVTransformerMu (Transformer MV IC2).
 * Mostra input/output flow e 3 pulsanti di selezione modalità.
 *
 * <p>Pulsanti modalità (coordinate relative, {@code width=144, height=20}):<ol>
 *   <li>Modalità 0 — {@code x+7, y+65}</li>
 *   <li>Modalità 1 — {@code x+7, y+85}</li>
 *   <li>Modalità 2 — {@code x+7, y+105}</li>
 * </ol>
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class MVTransScreen extends AbstractContainerScreen<MVTransformerMu> {

    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("ic2", "textures/gui/guitransfomer.png");
    private static final int TEXT_COLOR = 0x404040;
    /**
     * Colour used only for the two flow values; labels and the title use TEXT_COLOR.
     */
    private static final int FLOW_TEXT_COLOR = 0x20EB3E;

    public MVTransScreen(MVTransformerMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 176;
        // 176 and 219 also size the background blit in m_7286_ and the title centring in
        // m_280003_.
        this.f_97727_ = 219;
    }

    /**
     * Registra lo screen per il tipo mvTransformerMenu ({@code MV_TRANSFORMER_MENU}).
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The registration runs as queued work of the setup event, not directly in the handler.
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.MV_TRANSFORMER_MENU.get(), MVTransScreen::new));
    }

    @Override
    protected void m_7856_() {
        // The three buttons share x offset 7 and width 144 and are stacked 20 pixels apart at y
        // 65, 85 and 105. renderModeIndicator repeats these y values, so the two must change
        // together.
        super.m_7856_();
        // Pulsante modalità 0
        this.m_142416_(Button.m_253074_(
                Component.m_237115_("ic2.Transformer.gui.switch.mode1"),
                b -> sendEvent(0))
                .m_252987_(f_97735_ + 7, f_97736_ + 65, 144, 20).m_253136_());
        // Pulsante modalità 1
        this.m_142416_(Button.m_253074_(
                Component.m_237115_("ic2.Transformer.gui.switch.mode2"),
                b -> sendEvent(1))
                .m_252987_(f_97735_ + 7, f_97736_ + 85, 144, 20).m_253136_());
        // Pulsante modalità 2
        this.m_142416_(Button.m_253074_(
                Component.m_237115_("ic2.Transformer.gui.switch.mode3"),
                b -> sendEvent(2))
                .m_252987_(f_97735_ + 7, f_97736_ + 105, 144, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);

        // Indicatore wrench sulla modalità attiva (appare sul bordo destro del pulsante, senza sovrapporsi al testo)
        this.renderModeIndicator(graphics);

        // The wrench is painted before m_280072_ runs and before the refresh tooltip, so both draw
        // over it.
        this.m_280072_(graphics, mouseX, mouseY);

        // Tooltip pulsante refresh
        if (mouseX >= f_97735_ + 150 && mouseX <= f_97735_ + 167
                && mouseY >= f_97736_ + 32 && mouseY <= f_97736_ + 49) {
            // This rectangle is the same inclusive one tested in m_6375_; change both together.
            graphics.m_280557_(this.f_96547_, Component.m_237115_("ic2.Transformer.gui.refresh"), mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Refresh: area x+150..x+167, y+32..y+49
        if (mouseX >= f_97735_ + 150 && mouseX <= f_97735_ + 167
                && mouseY >= f_97736_ + 32 && mouseY <= f_97736_ + 49) {
            // This is checked before super with any mouse button, so a click in the area is
            // consumed here and never reaches a widget beneath it. The inclusive bounds make an
            // 18x18 area.
            sendEvent(3);
            this.m_7522_(null);
            return true;
        }
        boolean result = super.m_6375_(mouseX, mouseY, button);
        // After any handled click, including the three mode buttons, m_7522_ is passed null.
        if (result) {
            this.m_7522_(null);
        }
        return result;
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Titolo centrato
        Component titleComp = Component.m_237113_("MV - ")
                .m_7220_(Component.m_237115_("ic2.blockTransformer"));
        // The title is a literal prefix joined to a translated block name, centred the same way as
        // the other screens' titles.
        graphics.m_280614_(this.f_96547_, titleComp,
                (f_97726_ - f_96547_.m_92852_(titleComp)) / 2, 6, TEXT_COLOR, false);

        // Labels input/output
        graphics.m_280614_(this.f_96547_, Component.m_237115_("ic2.Transformer.gui.Output"), 6, 30, TEXT_COLOR, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("ic2.Transformer.gui.Input"), 6, 43, TEXT_COLOR, false);

        // Valori flow
        graphics.m_280056_(this.f_96547_,
                formatFlow(f_97732_.getOutputFlow()), 52, 30, FLOW_TEXT_COLOR, false);
        // Both values go through formatFlow, so a negative flow prints as Infinity rather than as
        // a number.
        graphics.m_280056_(this.f_96547_,
                formatFlow(f_97732_.getInputFlow()), 52, 45, FLOW_TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);
    }

    /**
     * Renderizza l'indicatore della modalità attiva: disegna un wrench
     * item al bordo destro del pulsante corrispondente (x+152).
     */
    protected void renderModeIndicator(GuiGraphics graphics) {
        int mode = f_97732_.getMode();
        // Mode 1 gives f_97736_ + 87, two pixels below the second button's top edge. Any value
        // outside 0..2 falls back to the first row.
        int y = switch (mode) {
            case 0 -> f_97736_ + 65 + 2;
            case 1 -> f_97736_ + 85 + 2;
            case 2 -> f_97736_ + 105 + 2;
            default -> f_97736_ + 65 + 2;
        };
        // A new stack is built on every frame from the registered wrench item.
        ItemStack wrench = new ItemStack(IC2Registries.WRENCH.get());
        // x offset 152 is just right of the buttons, which end at 7 + 144 = 151, so the icon does
        // not cover button text.
        graphics.m_280480_(wrench, f_97735_ + 152, y);
    }

    protected static String formatFlow(int value) {
        // 128 becomes "128 FE/t", and any negative value becomes "Infinity FE/t".
        return value < 0 ? "Infinity FE/t" : value + " FE/t";
    }

    protected void sendEvent(int event) {
        // Without a client or game-mode object the event is silently dropped.
        if (f_96541_ != null && f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, event);
        }
    }
}
