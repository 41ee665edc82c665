/*
 * Client screen for the CESU storage menu. It draws a background with a 24-pixel charge bar and
 * text for stored energy, capacity and output, all read from the CESUMu menu. A button sends id 0
 * with the container id through m_105208_. The button, the item icon drawn on it and the tooltip
 * hit test share one 20-by-20 square at offset 152,4 from f_97735_/f_97736_, so moving one means
 * moving all three. A mod-bus client setup listener pairs the menu type with this constructor.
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

import sviluppatore.ic2.core.block.wiring.CESUBE;
import sviluppatore.ic2.core.block.wiring.CESUMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class CESUScreen extends AbstractContainerScreen<CESUMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guielectricblock.png");
    private static final int TEXT_COLOR = 4210752;
    private static final ItemStack REDSTONE_ICON = new ItemStack(Items.f_42451_);

    public CESUScreen(CESUMu menu, Inventory inventory, Component component) {
        super(menu, inventory, component);
        // The values 176 and 196 are read back as f_97726_ and f_97727_ by the full background
        // draw and by the title centering in the label pass.
        this.f_97726_ = 176;
        this.f_97727_ = 196;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The registration runs through enqueueWork rather than directly in the handler, and pairs
        // IC2Registries.CESU_MENU with this constructor so that opening that menu builds this
        // screen.
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.CESU_MENU.get(), CESUScreen::new));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Redstone mode toggle button
        this.m_142416_(Button.m_253074_(Component.m_237119_(), button -> {
            if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
                // Sends button id 0 with the menu's container id; the null checks skip the send
                // when either object is absent.
                this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 0);
            }
        }).m_252987_(this.f_97735_ + 152, this.f_97736_ + 4, 20, 20).m_253136_());
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        boolean clicked = super.m_6375_(x, y, button);
        // Focus is set back to null only after a left click that the superclass handled and only
        // when the focused element is a Button; the superclass result is returned unchanged.
        if (clicked && button == 0 && this.m_7222_() instanceof Button) {
            this.m_7522_(null);
        }
        return clicked;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // The icon is drawn after the superclass pass so it sits over the button, and the mode
        // tooltip comes after the slot tooltip so it is drawn on top.
        this.renderRedstoneIcon(graphics);
        this.m_280072_(graphics, mouseX, mouseY);
        if (this.isRedstoneButton(mouseX, mouseY)) {
            // The tooltip text is the translation key CESUBE builds from the menu's current
            // redstone mode.
            graphics.m_280557_(this.f_96547_, Component.m_237115_(CESUBE.redstoneModeTranslationKey(this.f_97732_.getRedstoneMode())), mouseX, mouseY);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Centers the title: a title 40 pixels wide gives x = (176 - 40) / 2 = 68.
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("ic2.EUStorage.gui.info.armor"), 8, 73, TEXT_COLOR, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("ic2.EUStorage.gui.info.level"), 79, 25, TEXT_COLOR, false);
        // Stored energy is clamped to capacity, so 320000 stored with a 300000 maximum shows
        // 300000 above /300000.
        graphics.m_280056_(this.f_96547_, " " + Math.min(this.f_97732_.getEnergy(), this.f_97732_.getMaxStorage()), 110, 35, TEXT_COLOR, false);
        graphics.m_280056_(this.f_96547_, "/" + this.f_97732_.getMaxStorage(), 110, 45, TEXT_COLOR, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_("ic2.EUStorage.gui.info.output", this.f_97732_.getOutput()), 85, 60, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
        if (this.f_97732_.getEnergy() > 0) {
            int storage = Math.min(this.f_97732_.getEnergy(), this.f_97732_.getMaxStorage());
            // Float math keeps the fraction before truncation: 150000 of 300000 gives 12, drawn 13
            // wide because of the +1, and any positive energy shows at least 1 pixel.
            int fill = (int) (24.0F * storage / this.f_97732_.getMaxStorage());
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 79, this.f_97736_ + 34, 176, 14, fill + 1, 16);
        }
    }

    protected void renderRedstoneIcon(GuiGraphics graphics) {
        graphics.m_280480_(REDSTONE_ICON, this.f_97735_ + 154, this.f_97736_ + 5);
    }

    protected boolean isRedstoneButton(double mouseX, double mouseY) {
        double x = mouseX - this.f_97735_;
        double y = mouseY - this.f_97736_;
        // Half-open bounds: relative x 152 to 171 and y 4 to 23.
        return x >= 152.0D && x < 172.0D && y >= 4.0D && y < 24.0D;
    }
}
