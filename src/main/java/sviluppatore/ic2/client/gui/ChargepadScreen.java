/*
 * Client screen for ChargepadMu that registers its own factory with MenuScreens during client
 * setup. It draws the background with a horizontal energy bar, a centred title, and an energy
 * readout of the form " level" over "/max". It also adds a 20x20 button near the top-right corner
 * with REDSTONE_ICON drawn on top of it. Pressing the button passes the menu's f_38840_ and 0 to
 * f_96541_.f_91072_.m_105208_. Hovering the same rectangle shows a tooltip built from
 * ChargepadBE.redstoneModeTranslationKey for the menu's getRedstoneMode.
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

import sviluppatore.ic2.core.block.wiring.ChargepadBE;
import sviluppatore.ic2.core.block.wiring.ChargepadMu;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Subscribed on the mod event bus for the client dist only, so onClientSetup is found without
 * manual registration and only on the client.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ChargepadScreen extends AbstractContainerScreen<ChargepadMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guichargepadblock.png");
    private static final int TEXT_COLOR = 0x404040;
    /**
     * Built once and shared by every instance; renderRedstoneIcon draws it over the button.
     */
    private static final ItemStack REDSTONE_ICON = new ItemStack(Items.f_42451_);

    public ChargepadScreen(ChargepadMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // The button offset (152,4), the icon at (154,5) and the hit box in isRedstoneButton are
        // all measured from the panel origin f_97735_/f_97736_, not from the window.
        f_97726_ = 176;
        f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread instead of doing it on the thread
        // that dispatches the setup event.
        event.enqueueWork(() -> MenuScreens.m_96206_(
                IC2Registries.CHARGEPAD_MENU.get(),
                (menu, playerInventory, title) -> new ChargepadScreen(menu, playerInventory, title)
        ));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The label is empty because the icon supplies the visual. The null checks skip the call
        // when f_96541_ or its f_91072_ is missing, so the click then does nothing.
        m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
            if (f_96541_ != null && f_96541_.f_91072_ != null) {
                f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, 0);
            }
        }).m_252987_(f_97735_ + 152, f_97736_ + 4, 20, 20).m_253136_());
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean clicked = super.m_6375_(mouseX, mouseY, button);
        // Only a left click (0) that super reports as handled and that leaves a Button in m_7222_
        // is cleared. The super result is returned unchanged either way.
        if (clicked && button == 0 && m_7222_() instanceof Button) {
            // Toglie il focus al pulsante dopo il click.
            m_7522_(null);
        }
        return clicked;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The icon comes after super so it sits on top of the button. The mode tooltip comes last
        // so it covers everything else drawn here.
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        renderRedstoneIcon(graphics);
        m_280072_(graphics, mouseX, mouseY);
        if (isRedstoneButton(mouseX, mouseY)) {
            graphics.m_280557_(this.f_96547_,
                    Component.m_237115_(ChargepadBE.redstoneModeTranslationKey(this.f_97732_.getRedstoneMode())),
                    mouseX, mouseY);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("ic2.EUStorage.gui.info.level"),
                79, 25, TEXT_COLOR, false);
        // Math.min caps the shown level at capacity; for example, energy 12000 with max 10000
        // prints " 10000" above "/10000".
        graphics.m_280056_(this.f_96547_, " " + Math.min(f_97732_.getEnergy(), f_97732_.getMaxStorage()),
                110, 35, TEXT_COLOR, false);
        graphics.m_280056_(this.f_96547_, "/" + f_97732_.getMaxStorage(),
                110, 45, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Disegna lo sfondo completo della macchina
        graphics.m_280218_(BACKGROUND, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);

        // Riempimento della barra di energia
        if (f_97732_.getEnergy() > 0) {
            int energy = Math.min(f_97732_.getEnergy(), f_97732_.getMaxStorage());
            // Width is 24 * energy / max, truncated, and the draw adds 1. For example, 5000 of
            // 10000 gives 12 and draws 13 pixels from u 176, while full energy draws 25.
            int scaled = (int) (24f * energy / f_97732_.getMaxStorage());
            graphics.m_280218_(BACKGROUND, f_97735_ + 79, f_97736_ + 34, 176, 14, scaled + 1, 16);
        }
    }

    protected void renderRedstoneIcon(GuiGraphics graphics) {
        // The 16-pixel item sits 2 pixels inside the button's corner, which centres it in the
        // 20x20 button.
        graphics.m_280480_(REDSTONE_ICON, this.f_97735_ + 154, this.f_97736_ + 5);
    }

    protected boolean isRedstoneButton(double mouseX, double mouseY) {
        // The test does not consult the Button object, so these bounds must move together with the
        // m_252987_ position in m_7856_.
        double localX = mouseX - this.f_97735_;
        double localY = mouseY - this.f_97736_;

        // The hit box is panel-relative and half-open, 20x20 from the button's (152,4).
        return localX >= 152.0D && localX < 172.0D
                && localY >= 4.0D && localY < 24.0D;
    }

}
