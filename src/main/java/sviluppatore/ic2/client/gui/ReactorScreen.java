package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.reactor.ReactorMu;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Screen of the nuclear reactor: the component grid (3 to 9 columns of 6 rows), a heat bar below
 * it, the output line, and in fluid-cooled mode the two tanks beside the grid with their slots.
 * Subscribes on the mod bus for the client only, like the other screens.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ReactorScreen extends AbstractContainerScreen<ReactorMu> {
    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("ic2", "textures/gui/guinuclearreactor.png");
    private static final int TEXT_COLOR = 0x404040;
    private static final int TANK_CAPACITY = 10_000;
    // Heat bar below the grid, drawn from the strip under the 212x243 background.
    private static final int BAR_X = 26, BAR_Y = 135, BAR_WIDTH = 162, BAR_HEIGHT = 8;
    // Tanks between the upper and lower fluid slots, left (coolant in) and right (hot coolant out).
    private static final int TANK_Y = 45, TANK_WIDTH = 16, TANK_HEIGHT = 66, INPUT_TANK_X = 8, OUTPUT_TANK_X = 188;

    public ReactorScreen(ReactorMu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Fluid slots reach x 188 + 16 and the hotbar y 219 + 16, each with an 8 px border.
        this.f_97726_ = 212;
        this.f_97727_ = 243;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork moves the registration onto the main thread, out of parallel setup.
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.NUCLEAR_REACTOR_MENU.get(), ReactorScreen::new));
    }

    @Override
    public void m_88315_(GuiGraphics gui, int mx, int my, float pt) {
        this.m_280273_(gui);
        super.m_88315_(gui, mx, my, pt);
        this.m_280072_(gui, mx, my);
        int x = mx - this.f_97735_;
        int y = my - this.f_97736_;
        if (x >= BAR_X && x < BAR_X + BAR_WIDTH && y >= BAR_Y && y < BAR_Y + BAR_HEIGHT) {
            gui.m_280557_(this.f_96547_, Component.m_237110_("ic2.gui.tooltip.heat", this.f_97732_.getHeat(), this.f_97732_.getMaxHeat()), mx, my);
        } else if (this.f_97732_.isFluidCooled() && y >= TANK_Y && y < TANK_Y + TANK_HEIGHT) {
            // Only a tank holding fluid has a tooltip.
            if (x >= INPUT_TANK_X && x < INPUT_TANK_X + TANK_WIDTH) {
                this.renderTankTooltip(gui, this.f_97732_.getInputFluid(), this.f_97732_.getInputAmount(), mx, my);
            } else if (x >= OUTPUT_TANK_X && x < OUTPUT_TANK_X + TANK_WIDTH) {
                this.renderTankTooltip(gui, this.f_97732_.getOutputFluid(), this.f_97732_.getOutputAmount(), mx, my);
            }
        }
    }

    protected void renderTankTooltip(GuiGraphics gui, Fluid fluid, int amount, int mx, int my) {
        if (fluid != Fluids.f_76191_ && amount > 0) {
            FluidStack stack = new FluidStack(fluid, amount);
            gui.m_280557_(this.f_96547_, Component.m_237110_("ic2.gui.tooltip.fluid", stack.getDisplayName(), stack.getAmount()), mx, my);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics gui, int mouseX, int mouseY) {
        gui.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
        gui.m_280614_(this.f_96547_, Component.m_237110_("ic2.NuclearReactor.gui.info.heat", this.f_97732_.getHeatPercent()), BAR_X, 147, TEXT_COLOR, false);
        // A fluid-cooled reactor makes no EU; it shows the coolant it heated in the last cycle.
        Component output = this.f_97732_.isFluidCooled()
                ? Component.m_237110_("ic2.NuclearReactor.gui.info.coolant", this.f_97732_.getEmittedHeat())
                : Component.m_237110_("ic2.NuclearReactor.gui.info.EU", this.f_97732_.getOutputPerTick());
        gui.m_280614_(this.f_96547_, output, BAR_X + BAR_WIDTH - this.f_96547_.m_92852_(output), 147, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics gui, float pt, int mx, int my) {
        gui.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
        // The gauge is full at 85% of max heat and may read past it, so it is capped at the bar.
        int heatWidth = Math.min(BAR_WIDTH, this.f_97732_.getGaugeHeatScaled(BAR_WIDTH));
        if (heatWidth > 0) {
            gui.m_280218_(BACKGROUND, this.f_97735_ + BAR_X, this.f_97736_ + BAR_Y, 0, 243, heatWidth, BAR_HEIGHT);
        }
        if (this.f_97732_.isFluidCooled()) {
            this.renderTank(gui, this.f_97732_.getInputFluid(), this.f_97732_.getInputAmount(), INPUT_TANK_X);
            this.renderTank(gui, this.f_97732_.getOutputFluid(), this.f_97732_.getOutputAmount(), OUTPUT_TANK_X);
        }
    }

    /**
     * Fluid is bottom-aligned: a half-full tank fills the lower 33 of the 66 rows.
     */
    protected void renderTank(GuiGraphics gui, Fluid fluid, int amount, int tankX) {
        int height = Math.min(TANK_HEIGHT, amount * TANK_HEIGHT / TANK_CAPACITY);
        if (height > 0 && fluid != Fluids.f_76191_) {
            FluidHeatScreen.renderFluid(gui, fluid, this.f_97735_ + tankX, this.f_97736_ + TANK_Y + TANK_HEIGHT - height, TANK_WIDTH, height);
        }
    }
}
