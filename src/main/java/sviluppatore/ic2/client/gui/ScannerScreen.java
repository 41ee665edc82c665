/*
 * Draws the scanner's container screen from the ScannerMu state. The labels pass shows a
 * translated state line, then either the scan percentage while scanning or, once done, the
 * pattern's UU and EU cost. The background pass adds a charge gauge and two progress bars. Two
 * buttons send ScannerBE event ids as menu button clicks, and render runs the backdrop, super's
 * pass, the optional standard tooltip and then renderSlotTooltip.
 */
package sviluppatore.ic2.client.gui;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.machine.ScannerBE;
import sviluppatore.ic2.core.block.machine.ScannerMu;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Shows the scanner's state, the scan progress and its charge; a finished scan shows the UU and
 * EU cost of its pattern. The buttons discard (0) or store (1) the result.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ScannerScreen extends JeiScreen<ScannerMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guiscanner.png");
    private static final int TEXT_COLOR = 0x404040;
    /**
     * The full pixel width of both progress bars, also passed as the scale to
     * getSubPercentageDoneScaled.
     */
    private static final int PROGRESS_WIDTH = 66;

    public ScannerScreen(ScannerMu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.SCANNER_MENU.get(), ScannerScreen::new));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Discard sits at x 80 and store at x 124; both buttons are 40 wide, so a 4 px gap
        // separates them (80 + 40 = 120).
        this.addEventButton(Component.m_237115_("ic2.Scanner.gui.button.delete"), ScannerBE.EVENT_DISCARD, 80);
        this.addEventButton(Component.m_237115_("ic2.Scanner.gui.button.save"), ScannerBE.EVENT_STORE, 124);
    }

    protected void addEventButton(Component message, int event, int x) {
        this.m_142416_(Button.m_253074_(message, button -> {
            // Without a client or its f_91072_, the click is dropped instead of failing.
            if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
                this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, event);
            }
        }).m_252987_(this.f_97735_ + x, this.f_97736_ + 60, 40, 16).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        if (!this.suppressSlotTooltip(mouseX, mouseY)) {
            this.m_280072_(graphics, mouseX, mouseY);
        }

        this.renderSlotTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
        // The translation key is built from the enum name lowercased with Locale.ROOT, so the
        // player's locale cannot change the letters of the key.
        ScannerBE.State state = this.f_97732_.getState();
        // One line per state, e.g. "ic2.Scanner.gui.info.no_energy".
        graphics.m_280614_(this.f_96547_, Component.m_237115_("ic2.Scanner.gui.info." + state.name().toLowerCase(Locale.ROOT)), 80, 20, TEXT_COLOR, false);

        // SCANNING is tested first, so isDone is only consulted in the other states, and the two
        // branches never draw together.
        if (state == ScannerBE.State.SCANNING) {
            // The percentage uses row 44, the same row the EU cost takes once the scan is done.
            graphics.m_280056_(this.f_96547_, this.f_97732_.getPercentageDone() + "%", 80, 44, TEXT_COLOR, false);
        } else if (this.f_97732_.isDone()) {
            graphics.m_280056_(this.f_96547_, "UU: " + ReplicatorScreen.toSiString(this.f_97732_.getPatternUu(), 4) + Component.m_237115_("ic2.generic.text.bucketUnit").getString(), 80, 32, TEXT_COLOR, false);
            graphics.m_280056_(this.f_96547_, "EU: " + ReplicatorScreen.toSiString(this.f_97732_.getPatternEu(), 4) + Component.m_237115_("ic2.generic.text.EU").getString(), 80, 44, TEXT_COLOR, false);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // The charge gauge fills upward above the discharge slot.
        int charge = Math.max(0, Math.min(14, this.f_97732_.gaugeChargeScaled(14)));

        // The value is clamped to 0 to 14 first, so an empty or negative charge draws nothing.
        if (charge > 0) {
            // With charge 5 the blit starts at y 27 + 9 and at texture v 9 and is 5 rows tall, so
            // its bottom edge stays at y 41 and the gauge grows upward.
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 9, this.f_97736_ + 27 + 14 - charge, 176, 14 - charge, 14, charge);
        }

        // The bar fills once per percent, and the whole scan is drawn in the row below it.
        int sub = Math.max(0, Math.min(PROGRESS_WIDTH, this.f_97732_.getSubPercentageDoneScaled(PROGRESS_WIDTH)));
        // For example, 50 percent gives 50 * 66 / 100 = 33 px, clamped into 0 to 66.
        int done = Math.max(0, Math.min(PROGRESS_WIDTH, this.f_97732_.getPercentageDone() * PROGRESS_WIDTH / 100));
        // Both bars take 2 rows from texture (176, 14), just below the 14-row gauge sprite; the
        // sub bar is drawn at y 30 and the whole-scan bar at y 33.
        graphics.m_280218_(BACKGROUND, this.f_97735_ + 80, this.f_97736_ + 30, 176, 14, sub, 2);
        graphics.m_280218_(BACKGROUND, this.f_97735_ + 80, this.f_97736_ + 33, 176, 14, done, 2);
    }
}
