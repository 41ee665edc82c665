/*
 * Client screen for the LV transformer menu, with three mode buttons, a refresh hotspot, and input
 * and output flow readouts. The buttons and the hotspot all route through sendEvent, which passes
 * a small integer to m_105208_ along with the menu's f_38840_: 0 to 2 for the modes and 3 for
 * refresh. What each id does is decided on the receiving side. After the base rendering, m_88315_
 * places a wrench item beside the row that matches getMode. m_280003_ writes the labels and the
 * formatFlow strings.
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

import sviluppatore.ic2.core.block.wiring.LVTransformerMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class LVTransScreen extends AbstractContainerScreen<LVTransformerMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guitransfomer.png");
    private static final int TEXT_COLOR = 0x404040;
    private static final int FLOW_TEXT_COLOR = 0x20EB3E;

    public LVTransScreen(LVTransformerMu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 219;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.LV_TRANSFORMER_MENU.get(), (menu, inventory, title) -> new LVTransScreen(menu, inventory, title)));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The buttons sit 20 pixels apart at y offsets 65, 85 and 105. The 67, 87 and 107 in
        // renderModeIndicator are these values plus 2, so the wrench lines up with the active row.
        this.m_142416_(Button.m_253074_(Component.m_237115_("ic2.Transformer.gui.switch.mode1"), b -> this.sendEvent(0)).m_252987_(this.f_97735_ + 7, this.f_97736_ + 65, 144, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("ic2.Transformer.gui.switch.mode2"), b -> this.sendEvent(1)).m_252987_(this.f_97735_ + 7, this.f_97736_ + 85, 144, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237115_("ic2.Transformer.gui.switch.mode3"), b -> this.sendEvent(2)).m_252987_(this.f_97735_ + 7, this.f_97736_ + 105, 144, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.renderModeIndicator(graphics);
        this.m_280072_(graphics, mouseX, mouseY);

        // This is the same inclusive 150..167 by 32..49 window as the click check in m_6375_, so
        // the two must be changed together.
        if (mouseX >= this.f_97735_ + 150 && mouseX <= this.f_97735_ + 167 && mouseY >= this.f_97736_ + 32 && mouseY <= this.f_97736_ + 49) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_("ic2.Transformer.gui.refresh"), mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The hotspot is tested before super.m_6375_, so a widget overlapping it never receives
        // the click.
        if (mouseX >= this.f_97735_ + 150 && mouseX <= this.f_97735_ + 167 && mouseY >= this.f_97736_ + 32 && mouseY <= this.f_97736_ + 49) {
            this.sendEvent(3);
            // Both paths pass null to m_7522_ after a handled click; an unhandled click leaves it
            // untouched.
            this.m_7522_(null);
            return true;
        }
        boolean handled = super.m_6375_(mouseX, mouseY, button);
        if (handled) {
            this.m_7522_(null);
        }
        return handled;
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // f_96539_ is not used here. The heading is "LV - " followed by the blockTransformer
        // component, centred by subtracting its measured width from f_97726_ and halving the
        // result.
        Component title = Component.m_237113_("LV - ").m_7220_(Component.m_237115_("ic2.blockTransformer"));
        graphics.m_280614_(this.f_96547_, title, (this.f_97726_ - this.f_96547_.m_92852_(title)) / 2, 6, TEXT_COLOR, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("ic2.Transformer.gui.Output"), 6, 30, TEXT_COLOR, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("ic2.Transformer.gui.Input"), 6, 43, TEXT_COLOR, false);

        graphics.m_280056_(this.f_96547_, formatFlow(this.f_97732_.getOutputFlow()), 52, 30, FLOW_TEXT_COLOR, false);
        graphics.m_280056_(this.f_96547_, formatFlow(this.f_97732_.getInputFlow()), 52, 45, FLOW_TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
    }

    protected void renderModeIndicator(GuiGraphics graphics) {
        // A mode outside 0..2 falls back to the first row's offset, so an unexpected value still
        // places the wrench somewhere valid.
        int y = switch (this.f_97732_.getMode()) {
            case 0 -> 67;
            case 1 -> 87;
            case 2 -> 107;
            default -> 67;
        };
        ItemStack wrench = new ItemStack(IC2Registries.WRENCH.get());
        graphics.m_280480_(wrench, this.f_97735_ + 152, this.f_97736_ + y);
    }

    /**
     * Negative values are treated as unlimited flow: -1 gives "Infinity FE/t" and 0 gives "0
     * FE/t".
     */
    protected static String formatFlow(int value) {
        return value < 0 ? "Infinity FE/t" : (value + " FE/t");
    }

    protected void sendEvent(int event) {
        // Both f_96541_ and its f_91072_ are checked; if either is null, the event is dropped
        // without any feedback.
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, event);
        }
    }
}
