/*
 * Client screen for the induction furnace menu. The background pass draws the texture, a charge
 * gauge and a progress arrow from the menu's scaled values. The foreground pass draws the centered
 * title, a heat label and the text from getHeatPercent. onClientSetup links the menu type to the
 * constructor.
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

import sviluppatore.ic2.core.block.machine.InductionMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class InductionScreen extends AbstractContainerScreen<InductionMu> {
    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("ic2", "textures/gui/guiinduction.png");

    private static final int TEXT_COLOR = 0x404040;

    public InductionScreen(InductionMu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(
                IC2Registries.INDUCTION_FURNACE_MENU.get(),
                InductionScreen::new
        ));
    }

    @Override
    public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
        this.m_280273_(context);
        super.m_88315_(context, mouseX, mouseY, delta);
        this.m_280072_(context, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics context, int mouseX, int mouseY) {
        int titleWidth = this.f_96547_.m_92852_(this.f_96539_);
        int titleX = (this.f_97726_ - titleWidth) / 2;
        context.m_280614_(this.f_96547_, this.f_96539_, titleX, 6, TEXT_COLOR, false);

        int textColor = TEXT_COLOR;
        context.m_280614_(this.f_96547_, Component.m_237115_("ic2.generic.text.heat"), 10, 36, textColor, false);
        context.m_280056_(this.f_96547_, this.f_97732_.getHeatPercent(), 10, 44, textColor, false);
    }

    @Override
    protected void m_7286_(GuiGraphics context, float delta, int mouseX, int mouseY) {
        context.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        int charge = f_97732_.gaugeChargeScaled(14);
        // Out-of-range values from the menu are clamped to 0 to 14, so the gauge never reads
        // outside its texture region.
        charge = Math.max(0, Math.min(14, charge));

        if (charge > 0) {
            // The gauge's bottom edge stays at offset 50 while it grows upward. For example,
            // charge 5 draws 5 px at offset 45, taken from texture row 9.
            context.m_280218_(BACKGROUND,
                    this.f_97735_ + 56,
                    this.f_97736_ + 36 + 14 - charge,
                    176,
                    14 - charge,
                    14,
                    charge);
        }

        int progress = f_97732_.gaugeProgressScaled(24);
        // The same clamp applies to the 24 px arrow.
        progress = Math.max(0, Math.min(24, progress));

        // The width is progress + 1, so the arrow always shows at least a 1 px column at 0. At 24
        // it is 25 px wide.
        context.m_280218_(BACKGROUND,
                this.f_97735_ + 79,
                this.f_97736_ + 34,
                176,
                14,
                progress + 1,
                16);
    }
}
