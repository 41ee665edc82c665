/*
 * Client screen for the MFE storage menu. A 20x20 button at the top right sends event 0 with the
 * menu's f_38840_. The screen shows stored energy, capacity, output, and a bar scaled from them.
 * The button has an empty label, so m_88315_ places a redstone item over it. On hover, it shows
 * the text for the current getRedstoneMode via MFEBE.redstoneModeTranslationKey. The bounds in
 * isRedstoneButton match the button's 152,4 position and 20-pixel size.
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

import sviluppatore.ic2.core.block.wiring.MFEBE;
import sviluppatore.ic2.core.block.wiring.MFEMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class MFEScreen extends AbstractContainerScreen<MFEMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guielectricblock.png");
    private static final int TEXT_COLOR = 0x404040;
    /**
     * Created once in a static field and reused by renderRedstoneIcon on every frame.
     */
    private static final ItemStack REDSTONE_ICON = new ItemStack(Items.f_42451_);

    public MFEScreen(MFEMu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 196;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.MFE_MENU.get(), (menu, inventory, title) -> new MFEScreen(menu, inventory, title)));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Empty label; renderRedstoneIcon supplies the visual on top.
        this.m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
            if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
                this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 0);
            }
        }).m_252987_(this.f_97735_ + 152, this.f_97736_ + 4, 20, 20).m_253136_());
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean handled = super.m_6375_(mouseX, mouseY, button);
        // Only a left click that leaves a Button in m_7222_ triggers m_7522_(null), the same rule
        // LatheScreen uses.
        if (handled && button == 0 && this.m_7222_() instanceof Button) {
            this.m_7522_(null);
        }
        return handled;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Runs after super.m_88315_, so the icon is placed on top of the base rendering, including
        // the button.
        this.renderRedstoneIcon(graphics);
        this.m_280072_(graphics, mouseX, mouseY);

        if (this.isRedstoneButton(mouseX, mouseY)) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_(MFEBE.redstoneModeTranslationKey(this.f_97732_.getRedstoneMode())), mouseX, mouseY);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("ic2.EUStorage.gui.info.armor"), 8, 73, TEXT_COLOR, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("ic2.EUStorage.gui.info.level"), 79, 25, TEXT_COLOR, false);
        // Energy is clamped to getMaxStorage, so an overfilled store never shows a number above
        // the capacity line printed below it.
        graphics.m_280056_(this.f_96547_, " " + Math.min(this.f_97732_.getEnergy(), this.f_97732_.getMaxStorage()), 110, 35, TEXT_COLOR, false);
        graphics.m_280056_(this.f_96547_, "/" + this.f_97732_.getMaxStorage(), 110, 45, TEXT_COLOR, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_("ic2.EUStorage.gui.info.output", this.f_97732_.getOutput()), 85, 60, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // Zero energy draws no bar at all, not even the single pixel that the +1 below would
        // otherwise add.
        if (this.f_97732_.getEnergy() > 0) {
            int energy = Math.min(this.f_97732_.getEnergy(), this.f_97732_.getMaxStorage());
            // Scaled to 24 pixels: 40000 of 40000 gives 24 and 10000 gives 6. The +1 means any
            // positive energy shows at least one pixel, and a full store shows 25.
            int width = (int) (24.0F * energy / this.f_97732_.getMaxStorage());
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 79, this.f_97736_ + 34, 176, 14, width + 1, 16);
        }
    }

    protected void renderRedstoneIcon(GuiGraphics graphics) {
        // Offsets 154,5 put the icon two pixels right of and one pixel below the button's 152,4
        // corner.
        graphics.m_280480_(REDSTONE_ICON, this.f_97735_ + 154, this.f_97736_ + 5);
    }

    /**
     * Covers x 152 to 171 and y 4 to 23 from the screen origin. Only the tooltip in m_88315_ uses
     * it.
     */
    protected boolean isRedstoneButton(double mouseX, double mouseY) {
        double relativeX = mouseX - this.f_97735_;
        double relativeY = mouseY - this.f_97736_;
        return relativeX >= 152.0D && relativeX < 172.0D && relativeY >= 4.0D && relativeY < 24.0D;
    }
}
