/*
 * Client screen for the liquid heat exchanger menu, built on JeiScreen. The background pass draws
 * the texture and two fluid tanks, whose fill heights come from scaled. The foreground pass
 * centers the title and a transmit/max heat line. Each frame, m_88315_ uses suppressSlotTooltip to
 * decide whether m_280072_ and renderAreaTooltips run, then always calls renderSlotTooltip.
 * renderAreaTooltips converts the cursor to screen-relative coordinates and shows text for the
 * first area that inside matches.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.machine.HeatExchangerMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class HeatXScreen extends JeiScreen<HeatExchangerMu> {

    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("ic2", "textures/gui/guiheatsourcefluid.png");

    private static final int TEXT_COLOR = 0x57C4DA;
    /**
     * The 44 px value is both the upper clamp in scaled and the distance renderTank fills upward
     * to reach the tank bottom.
     */
    private static final int TANK_HEIGHT = 44; // height of the visible tank area

    public HeatXScreen(HeatExchangerMu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176; // Standard GUI width
        this.f_97727_ = 204; // Custom height
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(
                IC2Registries.LIQUID_HEAT_EXCHANGER_MENU.get(),
                HeatXScreen::new
        ));
    }

    @Override
    public void m_88315_(GuiGraphics context, int mouseX, int mouseY, float delta) {
        this.m_280273_(context);
        super.m_88315_(context, mouseX, mouseY, delta);
        // When suppressSlotTooltip returns true, both m_280072_ and the area tooltips are skipped
        // for this frame. renderSlotTooltip below is called either way.
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            this.m_280072_(context, mouseX, mouseY);
            this.renderAreaTooltips(context, mouseX, mouseY);
        }

        this.renderSlotTooltip(context, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics context, int mouseX, int mouseY) {
        int titleWidth = this.f_96547_.m_92852_(this.f_96539_);
        int centeredX = (this.f_97726_ - titleWidth) / 2;
        context.m_280614_(this.f_96547_, this.f_96539_, centeredX, 6, TEXT_COLOR, false);

        // The result is for example "20 / 100". It is measured with m_92895_ because it is a plain
        // String, then centered the same way as the title.
        String heat = this.f_97732_.getTransmitHeat() + " / " + this.f_97732_.getMaxHeatEmittedPerTick();
        int heatWidth = this.f_96547_.m_92895_(heat);
        int heatX = (this.f_97726_ - heatWidth) / 2;
        context.m_280056_(this.f_96547_, heat, heatX, 31, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics context, float delta, int mouseX, int mouseY) {
        context.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // Both tanks are 12 wide and start 47 below the top, so with TANK_HEIGHT their bottom edge
        // is at offset 91. The hover areas in renderAreaTooltips are slightly larger than the
        // tanks.
        renderTank(context, this.f_97732_.getInputFluid(), this.f_97735_ + 19, this.f_97736_ + 47, 12, scaled(this.f_97732_.getInputAmount()));
        renderTank(context, this.f_97732_.getOutputFluid(), this.f_97735_ + 145, this.f_97736_ + 47, 12, scaled(this.f_97732_.getOutputAmount()));
    }

    protected int scaled(int amount) {
        if (amount <= 0) {
            return 0;
        }
        // A full 2000 maps to all 44 px. 1000 gives 22. 10 computes to 0 but is raised to 1, so
        // any content stays visible. 5000 computes to 110 and is capped at 44.
        return Math.max(1, Math.min(TANK_HEIGHT, amount * TANK_HEIGHT / 2000));
    }

    protected void renderTank(GuiGraphics context, FluidStack stack, int x, int y, int width, int height) {
        // Empty stacks and zero height return before any sprite lookup or color change.
        if (stack.isEmpty() || height <= 0) {
            return;
        }

        IClientFluidTypeExtensions props = IClientFluidTypeExtensions.of(stack.getFluid());
        TextureAtlasSprite sprite = Minecraft.m_91087_()
                .m_91258_(InventoryMenu.f_39692_)
                .apply(props.getStillTexture(stack));
        int argb = props.getTintColor(stack);

        float r = ((argb >> 16) & 0xFF) / 255f;
        float g = ((argb >> 8) & 0xFF) / 255f;
        float b = (argb & 0xFF) / 255f;
        // The unsigned shift keeps alpha in the range 0 to 255 even when the top bit of argb is
        // set.
        float a = (argb >>> 24) / 255f;
        // A tint with no alpha byte, such as 0x3F76E4, gives a = 0. It is drawn fully opaque
        // instead of invisible.
        if (a <= 0f) {
            a = 1f;
        }

        context.m_280246_(r, g, b, a);

        // Fill upwards from the bottom of the tank area
        int y1 = y + TANK_HEIGHT;
        // The fill is anchored to the bottom. With y = 0 and height 22, y1 is 44 and y0 is 22.
        int y0 = y1 - height;
        context.m_280588_(x, y0, x + width, y1);
        // Sprites are 16 px tiles stacked upward from y1 until one reaches above y0. For y1 = 44
        // and y0 = 22, tiles are drawn at 28 and 12, and the loop stops at -4. Tiles are 16 wide
        // against a tank 12 wide, and the top tile passes y0; all of them are drawn between
        // m_280588_, which receives the tank rectangle, and m_280618_.
        for (int drawY = y1 - 16; drawY >= y0 - 15; drawY -= 16) {
            context.m_280159_(x, drawY, 0, 16, 16, sprite);
        }
        context.m_280618_();
        // The four components are set back to 1 after the tank, so the fluid's values don't remain
        // set for anything drawn next.
        context.m_280246_(1f, 1f, 1f, 1f);
    }

    protected void renderAreaTooltips(GuiGraphics context, int mouseX, int mouseY) {
        int px = mouseX - this.f_97735_;
        int py = mouseY - this.f_97736_;

        // Areas are tested in order and only the first match shows. The vent tooltip appears only
        // while f_97734_ is null.
        if (inside(px, py, 49, 27, 129, 41)) {
            context.m_280557_(this.f_96547_, Component.m_237115_("ic2.LiquidHeatExchanger.gui.tooltipheat"), mouseX, mouseY);
        } else if (this.f_97734_ == null && inside(px, py, 45, 49, 130, 88)) {
            context.m_280557_(this.f_96547_, Component.m_237115_("ic2.LiquidHeatExchanger.gui.tooltipvent"), mouseX, mouseY);
        } else if (inside(px, py, 16, 45, 33, 92)) {
            // Input tank hover (matches tank area)
            renderFluidTooltip(context, this.f_97732_.getInputFluid(), mouseX, mouseY);
        } else if (inside(px, py, 142, 45, 159, 92)) {
            // Output tank hover (matches tank area)
            renderFluidTooltip(context, this.f_97732_.getOutputFluid(), mouseX, mouseY);
        }
    }

    protected void renderFluidTooltip(GuiGraphics context, FluidStack stack, int mouseX, int mouseY) {
        if (!stack.isEmpty()) {
            Component name = stack.getDisplayName();
            // The fluid's display name and its amount fill the two arguments of the translated
            // text.
            context.m_280557_(this.f_96547_, Component.m_237110_("ic2.gui.tooltip.fluid", name, stack.getAmount()), mouseX, mouseY);
        }
    }

    protected static boolean inside(int x, int y, int left, int top, int right, int bottom) {
        // Every edge is inclusive, so a point exactly on right or bottom still counts. For
        // example, px = 129 is inside the heat area.
        return x >= left && x <= right && y >= top && y <= bottom;
    }
}
