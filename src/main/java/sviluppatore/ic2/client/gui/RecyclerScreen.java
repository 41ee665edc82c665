/*
 * Client screen for the recycler menu, registered during client setup with a factory passed to
 * MenuScreens. Each frame it draws the background, then two gauges copied from the strip at
 * texture x 176. The left one is a charge gauge that fills upward, and the right one is a progress
 * bar that fills rightward. The menu's gaugeChargeScaled and gaugeProgressScaled supply the gauge
 * sizes, which are clamped before use. The title is centred at the top, and only the standard
 * tooltip call follows, with no custom hover regions.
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

import sviluppatore.ic2.core.block.machine.RecyclerMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class RecyclerScreen extends AbstractContainerScreen<RecyclerMu> {

    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("ic2", "textures/gui/guirecycler.png");
    private static final int TEXT_COLOR = 0x404040;

    public RecyclerScreen(RecyclerMu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        // Matches the 176 by 166 region copied from the texture; x 176 and beyond holds the gauge
        // sprites.
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Deferred to the main thread because setup events may run in parallel.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(
                    IC2Registries.RECYCLER_MENU.get(),
                    (menu, inv, title) -> new RecyclerScreen(menu, inv, title)
            );
        });
    }

    @Override
    public void m_88315_(GuiGraphics gui, int mx, int my, float pt) {
        this.m_280273_(gui);
        super.m_88315_(gui, mx, my, pt);
        this.m_280072_(gui, mx, my);
    }

    @Override
    protected void m_280003_(GuiGraphics gui, int mouseX, int mouseY) {
        gui.m_280614_(this.f_96547_, this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics gui, float pt, int mx, int my) {
        // The background must be drawn first so the gauges overlay it rather than being covered.
        gui.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // Charge gauge (left), drawn from the texture region at x=176.
        int rfHeight = Math.max(0, Math.min(14, this.f_97732_.gaugeChargeScaled(14)));
        // The height is clamped to 0..14, so 20 becomes 14 and -3 becomes 0, which draws nothing.
        // The gauge fills from the bottom: for a height of 5, five rows from texture v 9 are
        // copied to panel y 36 + 9 = 45.
        if (rfHeight > 0) {
            gui.m_280218_(BACKGROUND,
                    this.f_97735_ + 56,
                    this.f_97736_ + 36 + (14 - rfHeight),
                    176,
                    14 - rfHeight,
                    14,
                    rfHeight);
        }

        // Progress gauge (right)
        int progressWidth = Math.max(0, Math.min(24, this.f_97732_.gaugeProgressScaled(24)));
        // The width is clamped to 0..24, and one extra column is copied. Full progress copies 25
        // columns, 16 rows tall, from texture (176, 14) to panel (79, 34).
        if (progressWidth > 0) {
            gui.m_280218_(BACKGROUND,
                    this.f_97735_ + 79,
                    this.f_97736_ + 34,
                    176,
                    14,
                    progressWidth + 1,
                    16);
        }
    }
}
