/*
 * Draws the fermenter's container screen: a background, a progress bar, a heat bar, and input and
 * output tanks filled with tiled, tinted fluid sprites, plus hover tooltips for those areas.
 * scaled turns amounts read from f_97732_ into pixel sizes, and renderTank then draws each fluid
 * upward from a bottom edge. renderAreaTooltips uses the same offsets as m_7286_, so moving a
 * gauge means editing both. The screen is registered against FERMENTER_MENU during client setup.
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

import sviluppatore.ic2.core.block.machine.FermenterMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class FermenterScreen extends JeiScreen<FermenterMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guifermenter.png");
    private static final int TEXT_COLOR = 0x404040;

    public FermenterScreen(FermenterMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        f_97726_ = 176;
        f_97727_ = 184;
        // This is the only screen shown that sets f_97731_, here to 90, next to the taller 184
        // height.
        f_97731_ = 90;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.FERMENTER_MENU.get(), FermenterScreen::new));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // When suppressSlotTooltip is true for the cursor, both the slot tooltip and the area
        // tooltips are skipped. renderSlotTooltip still runs in every case.
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            m_280072_(graphics, mouseX, mouseY);
            renderAreaTooltips(graphics, mouseX, mouseY);
        }
        renderSlotTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // Neither this value nor the heat value is clamped, so both rely on the menu returning at
        // most 42. A zero or negative result draws nothing.
        int progress = this.f_97732_.getProgressScaled(42);
        if (progress > 0) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 37, this.f_97736_ + 87, 176, 0, progress, 8);
        }
        int heat = this.f_97732_.getHeatScaled(42);
        if (heat > 0) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 41, this.f_97736_ + 40, 176, 9, heat, 4);
        }

        // The input tank maps 10000 onto 30 pixels, so 5000 gives 15. The fluid is drawn upward
        // from y 79 across 48 columns.
        int inputLevel = scaled(this.f_97732_.getInputAmount(), 10000, 30);
        renderTank(graphics, this.f_97732_.getInputFluid(), this.f_97735_ + 38, this.f_97736_ + 79, 48, inputLevel);

        // The output maps 2000 onto 47 pixels. The overlay at y 26 spans exactly those 47 pixels
        // above the bottom at 73, and it is drawn after the fluid so it sits on top.
        int outputLevel = scaled(this.f_97732_.getOutputAmount(), 2000, 47);
        FluidStack output = this.f_97732_.getOutputFluid();
        if (!output.isEmpty() && outputLevel > 0) {
            renderTank(graphics, output, this.f_97735_ + 129, this.f_97736_ + 73, 12, outputLevel);
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 129, this.f_97736_ + 26, 176, 72, 12, 47);
        }
    }

    // Scales an amount to a pixel size; any non-empty amount shows at least one pixel.
    protected static int scaled(int amount, int capacity, int size) {
        // For a positive amount the result is kept within 1..size. For example, 5000 of 10000 over
        // 30 gives 15, 100 gives 0 and is raised to 1, and 12000 is cut to 30. Zero or negative
        // amounts give 0. Callers here pass capacities of 10000 and 2000.
        return amount <= 0 ? 0 : Math.max(1, Math.min(size, amount * size / capacity));
    }

    // Draws the fluid upwards from the given bottom edge, tinted with the fluid colour.
    protected void renderTank(GuiGraphics graphics, FluidStack fluid, int x, int bottom, int width, int height) {
        if (fluid.isEmpty() || height <= 0) {
            return;
        }
        IClientFluidTypeExtensions extensions = IClientFluidTypeExtensions.of(fluid.getFluid());
        TextureAtlasSprite sprite = Minecraft.m_91087_()
                .m_91258_(InventoryMenu.f_39692_)
                .apply(extensions.getStillTexture(fluid));
        int color = extensions.getTintColor(fluid);
        float red = ((color >> 16) & 0xFF) / 255.0F;
        float green = ((color >> 8) & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        // The unsigned shift keeps the top byte positive, so 0x80FF0000 gives alpha 128/255 and
        // red 1.
        float alpha = (color >>> 24) / 255.0F;
        // A tint without alpha is drawn opaque
        if (alpha <= 0.0F) {
            alpha = 1.0F;
        }

        int top = bottom - height;
        graphics.m_280246_(red, green, blue, alpha);
        graphics.m_280588_(x, top, x + width, bottom);
        // Columns step by 16 from x. Rows start one tile above the bottom and continue while drawY
        // >= top - 15, so a partial top tile is still drawn. For example, bottom 79 and height 30
        // give top 49 and rows at 63 and 47, and the m_280588_ bounds trim what rises above 49.
        for (int drawX = x; drawX < x + width; drawX += 16) {
            for (int drawY = bottom - 16; drawY >= top - 15; drawY -= 16) {
                graphics.m_280159_(drawX, drawY, 0, 16, 16, sprite);
            }
        }
        graphics.m_280618_();
        // Resets the tint to full white and alpha so later draws are not tinted.
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    }

    protected void renderAreaTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        // Mouse coordinates are made relative to f_97735_ and f_97736_, the same offsets m_7286_
        // adds. Regions are tested in order, inclusive at both ends, and the first match wins.
        // They line up with the heat bar (x 41..82), the progress bar (x 37..78), the input tank
        // (x 38..85) and the output tank.
        int x = mouseX - this.f_97735_;
        int y = mouseY - this.f_97736_;
        if (inside(x, y, 41, 40, 82, 44)) {
            graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.Fermenter.gui.info.conversion.tooltip", this.f_97732_.getHeatPercentage()), mouseX, mouseY);
        } else if (inside(x, y, 37, 87, 78, 95)) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_("ic2.Fermenter.gui.info.waste"), mouseX, mouseY);
        } else if (inside(x, y, 37, 48, 86, 79)) {
            renderFluidTooltip(graphics, this.f_97732_.getInputFluid(), mouseX, mouseY);
        } else if (inside(x, y, 128, 25, 141, 73)) {
            renderFluidTooltip(graphics, this.f_97732_.getOutputFluid(), mouseX, mouseY);
        }
    }

    protected void renderFluidTooltip(GuiGraphics graphics, FluidStack fluid, int mouseX, int mouseY) {
        if (!fluid.isEmpty()) {
            graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.gui.tooltip.fluid", fluid.getDisplayName(), fluid.getAmount()), mouseX, mouseY);
        }
    }

    protected static boolean inside(int x, int y, int minX, int minY, int maxX, int maxY) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }
}
