/*
 * Draws the wind kinetic generator's screen from its WindKineticMu. The labels pass draws the
 * centred title, the output reading and one status line that statusLine picks from the menu's
 * flags in a fixed order. Render runs the backdrop, super's pass, the standard tooltip unless
 * suppressSlotTooltip stops it, and then renderSlotTooltip.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.kineticgenerator.WindKineticMu;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Screen of the wind kinetic generator: the rotor slot, the KU output and one status line (no
 * rotor, obstructed sweep, too little wind, overloaded, or the rotor's health).
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class WindKineticScreen extends JeiScreen<WindKineticMu> {
    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("ic2", "textures/gui/guiwindkineticgenerator.png");
    /**
     * TITLE_COLOR is used only for the title and INFO_COLOR for both information lines.
     */
    private static final int TITLE_COLOR = 0x404040;
    private static final int INFO_COLOR = 0x57C4DA;

    public WindKineticScreen(WindKineticMu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.WIND_KINETIC_GENERATOR_MENU.get(),
                (menu, inv, title) -> new WindKineticScreen(menu, inv, title)));
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            m_280072_(g, mouseX, mouseY);
        }
        renderSlotTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics g, int mouseX, int mouseY) {
        // The title is centred on the 176 px panel: a 60 px title starts at x (176 - 60) / 2 = 58,
        // on row 4.
        g.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 4, TITLE_COLOR, false);
        // The output is passed as a translation argument; the status line sits 12 px below it at
        // the same x.
        g.m_280614_(this.f_96547_, Component.m_237110_("ic2.WindKineticGenerator.gui.output", this.f_97732_.getOutput()), 55, 50, INFO_COLOR, false);
        g.m_280614_(this.f_96547_, statusLine(), 55, 62, INFO_COLOR, false);
    }

    /**
     * The first problem that applies, else the rotor's health.
     */
    protected Component statusLine() {
        // The order is missing rotor, obstruction, weak wind, then overload; for example, a clear
        // rotor in weak wind that is also overloaded shows only the weak-wind line.
        if (!this.f_97732_.hasRotor()) {
            return Component.m_237115_("ic2.WindKineticGenerator.gui.rotormiss");
        }
        // The obstruction count is read twice, once for the test and once as the message argument.
        if (this.f_97732_.getRotorSpaceObstructions() > 0) {
            return Component.m_237110_("ic2.WindKineticGenerator.gui.rotorspace", this.f_97732_.getRotorSpaceObstructions());
        }
        if (!this.f_97732_.hasMinimumWindStrength()) {
            return Component.m_237115_("ic2.WindKineticGenerator.gui.windweak");
        }
        // Overload is reported only when the wind is strong enough, because the weak-wind check
        // returns first.
        if (this.f_97732_.isOverloaded()) {
            return Component.m_237115_("ic2.WindKineticGenerator.gui.overload");
        }
        // Health appears only when none of the four problems applies.
        return Component.m_237110_("ic2.WindKineticGenerator.gui.rotorhealth", this.f_97732_.getRotorHealth());
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Blits the panel texture from its origin at the full 176 by 166 panel size.
        g.m_280218_(BACKGROUND, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);
    }
}
