/*
 * Draws the metal former's container screen, registered for its menu type at client setup. The
 * background shows an energy bar that grows upward and a progress bar that grows rightward, both
 * cut from the texture. A 20 by 20 button with no label sends button id 0 for this menu, and the
 * current mode's item icon is painted over it. Hovering over the button shows the mode name
 * instead of the slot tooltip.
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

import sviluppatore.ic2.core.block.machine.MetalFormerMu;
import sviluppatore.ic2.core.block.wiring.CableType;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.block.Cable;
import sviluppatore.ic2.core.recipe.MetalFormerRecipe;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class MetalFormerScreen extends AbstractContainerScreen<MetalFormerMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guimetalformer.png");
    private static final int TEXT_COLOR = 0x404040;

    public MetalFormerScreen(MetalFormerMu pMenu, Inventory pInv, Component pTitle) {
        super(pMenu, pInv, pTitle);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.METAL_FORMER_MENU.get(), MetalFormerScreen::new));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The label is empty because m_88315_ draws the mode icon over the button.
        this.m_142416_(Button.m_253074_(Component.m_237119_(), button -> this.sendSwitchEvent())
                .m_252987_(this.f_97735_ + 65, this.f_97736_ + 53, 20, 20)
                .m_253136_());
    }

    @Override
    public boolean m_6375_(double pMouseX, double pMouseY, int pButton) {
        boolean ret = super.m_6375_(pMouseX, pMouseY, pButton);
        // drop focus from the mode button after a left click
        if (ret && pButton == 0 && this.m_7222_() instanceof Button) {
            this.m_7522_(null);
        }
        return ret;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Offsetting by 2 centres a 16-pixel item inside the 20-pixel button.
        graphics.m_280480_(this.getModeIcon(), this.f_97735_ + 67, this.f_97736_ + 55);
        // The hover bounds match the button, exclusive at the far edges. Over the button the mode
        // tooltip replaces the slot tooltip.
        if (mouseX >= this.f_97735_ + 65 && mouseX < this.f_97735_ + 85 && mouseY >= this.f_97736_ + 53 && mouseY < this.f_97736_ + 73) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_(modeKey(this.f_97732_.getMode())), mouseX, mouseY);
        } else {
            this.m_280072_(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
        // The bar is clamped to 0..14 and grows up from y 50. A value of 5 draws at y 45 from
        // texture row 9, showing the bottom five rows of the full bar.
        int energy = Math.max(0, Math.min(14, this.f_97732_.gaugeChargeScaled(14)));
        if (energy > 0) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 17, this.f_97736_ + 50 - energy, 176, 14 - energy, 14, energy);
        }
        // Progress is clamped to 0..48 pixels and revealed left to right from x 51.
        int progress = Math.max(0, Math.min(48, this.f_97732_.gaugeProgressScaled(48)));
        if (progress > 0) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 51, this.f_97736_ + 37, 177, 14, progress, 13);
        }
    }

    protected void sendSwitchEvent() {
        if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            // Button id 0 goes out with the menu's f_38840_. The menu's handling of that id is
            // what changes the mode, and the screen changes nothing locally.
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 0);
        }
    }

    protected ItemStack getModeIcon() {
        return switch (this.f_97732_.getMode()) {
            // Each of the three modes maps to an item icon: a copper cable, the forge hammer or
            // the cutter.
            case EXTRUDING -> IC2Registries.CABLE_ITEM.get().createStack(CableType.COPPER);
            case ROLLING -> new ItemStack(IC2Registries.FORGE_HAMMER.get());
            case CUTTING -> new ItemStack(IC2Registries.CUTTER.get());
        };
    }

    protected static String modeKey(MetalFormerRecipe.Mode mode) {
        return switch (mode) {
            // Translation keys for the hover tooltip, one per mode.
            case EXTRUDING -> "ic2.MetalFormer.gui.switch.Extruding";
            case ROLLING -> "ic2.MetalFormer.gui.switch.Rolling";
            case CUTTING -> "ic2.MetalFormer.gui.switch.Cutting";
        };
    }
}
