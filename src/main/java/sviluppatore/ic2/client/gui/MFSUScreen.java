/*
 * Client screen for the MFSUMu menu. onClientSetup binds it to IC2Registries.MFSU_MENU. m_7286_
 * draws the panel and an arrow scaled from the menu's getEnergy and getMaxStorage, and m_280003_
 * writes the title, labels, stored energy and output. One unlabeled 20x20 button at panel offset
 * (153, 3) sends event 0 through f_96541_.f_91072_.m_105208_ with the menu's f_38840_. m_88315_
 * paints REDSTONE_ICON over that button and, while isRedstoneButton reports the mouse inside it,
 * shows the name of the current getRedstoneMode as a tooltip.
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
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.wiring.MFSUBE;
import sviluppatore.ic2.core.block.wiring.MFSUMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class MFSUScreen extends AbstractContainerScreen<MFSUMu> {

    /**
     * The panel and the energy arrow both come from this texture; the arrow is sampled at u=176,
     * v=14, right of the 176-wide panel area.
     */
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guielectricblock.png");
    private static final int TEXT_COLOR = 0x404040;
    /**
     * Built once in a static field and shared by every instance of this screen; it is only drawn
     * here.
     */
    private static final ItemStack REDSTONE_ICON = new ItemStack(Items.f_42451_);

    public MFSUScreen(MFSUMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // 176 and 196 are reused as the size of the background blit in m_7286_, and 176 is the
        // width the title is centred against.
        this.f_97726_ = 176;
        this.f_97727_ = 196;
    }

    /**
     * Registra lo screen per il tipo mfsuMenu ({@code MFSU_MENU}).
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork queues the registration to run after the event handler returns instead of
        // running it inside the handler.
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.MFSU_MENU.get(), MFSUScreen::new));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Redstone mode toggle button at top-right of panel
        this.m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
            // The null checks turn a click with no client or no game-mode object into a no-op
            // instead of an exception.
            if (f_96541_ != null && f_96541_.f_91072_ != null) {
                f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 0);
            }
        }).m_252987_(f_97735_ + 153, f_97736_ + 3, 20, 20).m_253136_());
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        boolean result = super.m_6375_(mx, my, button);
        // Applies only when super handled a left click and m_7222_ returns a Button. Passing null
        // to m_7522_ keeps that button from staying the value m_7222_ returns.
        if (result && button == 0 && this.m_7222_() instanceof Button) {
            this.m_7522_(null);
        }
        return result;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(graphics);
        // The order sets the layering: m_280273_ first, then super, then the icon over the button,
        // then m_280072_, and the redstone tooltip last so it sits on top.
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
        this.renderRedstoneIcon(graphics);
        this.m_280072_(graphics, mouseX, mouseY);
        if (this.isRedstoneButton(mouseX, mouseY)) {
            graphics.m_280557_(this.f_96547_,
                    Component.m_237115_(MFSUBE.redstoneModeTranslationKey(f_97732_.getRedstoneMode())),
                    mouseX, mouseY);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Title centered
        graphics.m_280614_(this.f_96547_, this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);

        // Static labels
        graphics.m_280614_(this.f_96547_, Component.m_237115_("ic2.EUStorage.gui.info.armor"), 8, 73, TEXT_COLOR, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("ic2.EUStorage.gui.info.level"), 79, 25, TEXT_COLOR, false);

        // Energy values
        graphics.m_280056_(this.f_96547_, " " + Math.min(f_97732_.getEnergy(), f_97732_.getMaxStorage()), 110, 35, TEXT_COLOR, false);
        graphics.m_280056_(this.f_96547_, "/" + f_97732_.getMaxStorage(), 110, 45, TEXT_COLOR, false);

        // Output
        graphics.m_280614_(this.f_96547_,
                Component.m_237110_("ic2.EUStorage.gui.info.output", f_97732_.getOutput()),
                85, 60, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        // Background texture
        graphics.m_280218_(BACKGROUND, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);

        // Energy arrow
        if (f_97732_.getEnergy() > 0) {
            // Clamped so that an overfull reading cannot make the arrow wider than its 24-pixel
            // range.
            int energy = Math.min(f_97732_.getEnergy(), f_97732_.getMaxStorage());
            // The arrow width is proportional to the fill: 20000 of 40000 gives 24 * 0.5 = 12, and
            // the blit below draws 13 pixels. The float math avoids integer division truncating to
            // zero before the multiply.
            int arrowWidth = (int) (24.0F * energy / f_97732_.getMaxStorage());
            graphics.m_280218_(BACKGROUND,
                    f_97735_ + 79, f_97736_ + 34,
                    176, 14, arrowWidth + 1, 16);
        }
    }

    /**
     * Renderizza l'icona redstone sopra il pulsante redstone.
     */
    protected void renderRedstoneIcon(GuiGraphics graphics) {
        // The +1 on each axis insets the 16x16 item icon inside the 20x20 button.
        graphics.m_280480_(REDSTONE_ICON, f_97735_ + 153 + 1, f_97736_ + 3 + 1);
    }

    /**
     * @return {@code true} se il mouse è sopra il pulsante redstone
     */
    protected boolean isRedstoneButton(double mouseX, double mouseY) {
        // Mouse coordinates are made panel-relative. The upper bounds are exclusive, so x 153..172
        // and y 3..22 cover exactly the button's 20x20 pixels.
        double x = mouseX - f_97735_;
        double y = mouseY - f_97736_;
        return x >= 153 && x < 173 && y >= 3 && y < 23;
    }
}
