/*
 * Draws the pattern storage's container screen and turns four buttons into menu button clicks that
 * carry PatternStoreBE event ids. The selected pattern, its index, the count and the costs are
 * read from the PatternStoreMu on every frame, so the screen keeps no state beyond its buttons.
 * Rendering runs the backdrop, then super's pass, then the pattern's item icon, then the standard
 * tooltip unless suppressSlotTooltip stops it, and last renderSlotTooltip.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.machine.PatternStoreBE;
import sviluppatore.ic2.core.block.machine.PatternStoreMu;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Shows the selected pattern of a pattern storage with its position in the list and its UU and
 * EU cost. The buttons send the previous, next, export and import events to the server.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class PatternStoreScreen extends JeiScreen<PatternStoreMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guipatternstorage.png");
    private static final int TEXT_COLOR = 0x404040;

    public PatternStoreScreen(PatternStoreMu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.PATTERN_STORAGE_MENU.get(), PatternStoreScreen::new));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The 16 px arrows at x 64 and x 104 leave x 80 to 104 free for the pattern icon drawn at
        // x 84.
        this.addEventButton(Component.m_237113_("<"), PatternStoreBE.EVENT_PREVIOUS, 64, 18, 16);
        this.addEventButton(Component.m_237113_(">"), PatternStoreBE.EVENT_NEXT, 104, 18, 16);
        // Export and import are stacked at x 7, at y 42 and y 60, and both are 40 px wide.
        this.addEventButton(Component.m_237115_("ic2.PatternStorage.gui.export"), PatternStoreBE.EVENT_EXPORT, 7, 42, 40);
        this.addEventButton(Component.m_237115_("ic2.PatternStorage.gui.import"), PatternStoreBE.EVENT_IMPORT, 7, 60, 40);
    }

    /**
     * A button at (x, y) of the panel that sends the event id as a menu button click.
     */
    protected void addEventButton(Component message, int event, int x, int y, int width) {
        // Every event button is 18 px tall, and its position is fixed from the panel origin when
        // the screen is initialised.
        this.m_142416_(Button.m_253074_(message, button -> {
            // Without a client or its f_91072_, the click is dropped instead of failing.
            if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
                // The event id travels as the button id together with the menu's container id, so
                // PatternStoreBE's event constants are what the click reports.
                this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, event);
            }
        }).m_252987_(this.f_97735_ + x, this.f_97736_ + y, width, 18).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // An empty stack means there is nothing selected, and the icon and the cost lines are then
        // skipped.
        ItemStack pattern = this.f_97732_.getSelectedPattern();

        if (!pattern.m_41619_()) {
            // Drawn after super's pass so the icon lies over the panel, with the panel origin
            // added because this pass is not offset.
            graphics.m_280480_(pattern, this.f_97735_ + 84, this.f_97736_ + 19);
        }

        // suppressSlotTooltip decides only whether the standard tooltip is drawn;
        // renderSlotTooltip runs either way.
        if (!this.suppressSlotTooltip(mouseX, mouseY)) {
            this.m_280072_(graphics, mouseX, mouseY);
        }

        this.renderSlotTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
        // max is the number of stored patterns; for example, index 2 with max 5 shows "3/5".
        int max = this.f_97732_.getMaxIndex();

        // Positions count from 1 for the player; an empty storage shows 0/0.
        graphics.m_280056_(this.f_96547_, (max == 0 ? 0 : this.f_97732_.getIndex() + 1) + "/" + max, 128, 23, TEXT_COLOR, false);

        // The same empty check as the icon, so a cost only appears next to a visible pattern.
        if (!this.f_97732_.getSelectedPattern().m_41619_()) {
            // The cost is formatted by ReplicatorScreen.toSiString with 4 as its second argument,
            // and the unit comes from a translation key.
            graphics.m_280056_(this.f_96547_, "UU: " + ReplicatorScreen.toSiString(this.f_97732_.getPatternUu(), 4) + Component.m_237115_("ic2.generic.text.bucketUnit").getString(), 54, 46, TEXT_COLOR, false);
            graphics.m_280056_(this.f_96547_, "EU: " + ReplicatorScreen.toSiString(this.f_97732_.getPatternEu(), 4) + Component.m_237115_("ic2.generic.text.EU").getString(), 54, 60, TEXT_COLOR, false);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
    }
}
