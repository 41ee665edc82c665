/*
 * Client screen for the BatBox menu. onClientSetup links BATBOX_MENU to it. m_7856_ adds a 20 by
 * 20 button whose press sends id 0 through f_91072_. The draw methods show the background, an
 * energy bar, the stored and maximum energy, the output value and REDSTONE_ICON over that button.
 * The hover tooltip for the button comes from isRedstoneButton, not from the widget, so that area
 * has to match the button position set in m_7856_. The tooltip text comes from
 * BatBoxBE.redstoneModeTranslationKey applied to the menu's current redstone mode.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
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

import sviluppatore.ic2.core.block.wiring.BatBoxBE;
import sviluppatore.ic2.core.block.wiring.BatBoxMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class BatBoxScreen extends AbstractContainerScreen<BatBoxMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guielectricblock.png");
    private static final int TEXT_COLOR = 0x404040;
    /**
     * This single stack is created once and drawn on every frame as the button's icon.
     */
    private static final ItemStack REDSTONE_ICON = new ItemStack(Items.f_42451_);

    public BatBoxScreen(BatBoxMu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 196;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.BATBOX_MENU.get(),
                (menu, inventory, title) -> new BatBoxScreen(menu, inventory, title)));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The position is fixed from the panel origin when m_7856_ runs. isRedstoneButton
        // recomputes the same area from the live origin on each frame.
        int buttonX = f_97735_ + 152;
        int buttonY = f_97736_ + 4;
        this.m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
            // Both references are checked first, so a press while either is null sends nothing.
            if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
                this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 0);
            }
        }).m_252987_(buttonX, buttonY, 20, 20).m_253136_());
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // super runs first, so the button receives the click. Only a handled left click is
        // inspected afterward.
        boolean handled = super.m_6375_(mouseX, mouseY, button);
        if (handled && button == 0) {
            GuiEventListener focused = this.m_7222_();
            // When m_7222_ returns a Button, m_7522_ is given null. The handled result from super
            // is returned unchanged in every case.
            if (focused instanceof Button) {
                this.m_7522_(null);
            }
        }
        return handled;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // The icon is drawn after super.m_88315_, so it lands above whatever that call drew at the
        // button's spot.
        renderRedstoneIcon(graphics);
        this.m_280072_(graphics, mouseX, mouseY);

        if (isRedstoneButton(mouseX, mouseY)) {
            int redstoneMode = this.f_97732_.getRedstoneMode();
            graphics.m_280557_(this.f_96547_, Component.m_237115_(BatBoxBE.redstoneModeTranslationKey(redstoneMode)), mouseX, mouseY);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);

        graphics.m_280614_(this.f_96547_, Component.m_237115_("ic2.EUStorage.gui.info.armor"),
                8, 73, TEXT_COLOR, false);

        graphics.m_280614_(this.f_96547_, Component.m_237115_("ic2.EUStorage.gui.info.level"),
                79, 25, TEXT_COLOR, false);

        // Energy is clamped to the maximum before it is printed. With 45000 stored and 40000 max,
        // the lines read " 40000" and "/40000".
        graphics.m_280056_(this.f_96547_, " " + Math.min(this.f_97732_.getEnergy(), this.f_97732_.getMaxStorage()),
                110, 35, TEXT_COLOR, false);
        graphics.m_280056_(this.f_96547_, "/" + this.f_97732_.getMaxStorage(),
                110, 45, TEXT_COLOR, false);

        // getOutput is passed as a format argument of the translated line.
        graphics.m_280614_(this.f_96547_,
                Component.m_237110_("ic2.EUStorage.gui.info.output", this.f_97732_.getOutput()),
                85, 60, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // With zero energy no bar is drawn at all. Any positive amount draws at least one pixel
        // because of the +1 below.
        if (this.f_97732_.getEnergy() > 0) {
            int energyWidth = Math.min(this.f_97732_.getEnergy(), this.f_97732_.getMaxStorage());
            // The width scales to 24 pixels. For 10000 of 40000 this is 24 * 0.25 = 6, drawn 7
            // wide. A full store draws 25.
            int barWidth = (int) (24.0F * energyWidth / this.f_97732_.getMaxStorage());

            // The bar sprite is 16 rows tall and sits at u 176, v 14. It is drawn at panel offset
            // 79,34.
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 79, this.f_97736_ + 34, 176, 14, barWidth + 1, 16);
        }
    }

    protected void renderRedstoneIcon(GuiGraphics graphics) {
        // The icon sits at 154,5, which is two pixels right of and one pixel below the button's
        // corner at 152,4.
        int iconX = f_97735_ + 154;
        int iconY = f_97736_ + 5;
        graphics.m_280480_(REDSTONE_ICON, iconX, iconY);
    }

    protected boolean isRedstoneButton(double mouseX, double mouseY) {
        // The (int) cast truncates toward zero. The accepted area is localX 152..171 and localY
        // 4..23.
        int localX = (int) (mouseX - f_97735_);
        int localY = (int) (mouseY - f_97736_);
        int buttonX = 153;
        int buttonY = 4;

        // buttonX - 1 puts the left edge at 152, the same offset m_7856_ uses, and the width test
        // keeps the 20-pixel span.
        return localX >= buttonX - 1 && localX < buttonX + 20 - 1 &&
               localY >= buttonY && localY < buttonY + 20;
    }
}
