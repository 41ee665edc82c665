/*
 * Client screen for CondenserMu on JeiScreen, registered with MenuScreens in client setup. The
 * background pass draws a progress bar from getProgress on a 0 to 10000 scale, an upward energy
 * column from getChargeLevel, and two fluid tanks. renderTank fills each tank by tiling the
 * fluid's still sprite, tinted with the fluid's colour, over the filled height. renderAreaTooltips
 * supplies tooltips for the vent areas and both tanks. Both it and m_280072_ are skipped while
 * suppressSlotTooltip is true, but renderSlotTooltip is called every time.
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

import sviluppatore.ic2.core.block.machine.CondenserMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class CondenserScreen extends JeiScreen<CondenserMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation(
            "ic2", "textures/gui/guicondenser.png");
    private static final int INPUT_TANK_WIDTH = 84;
    private static final int INPUT_TANK_HEIGHT = 33;
    private static final int OUTPUT_TANK_WIDTH = 84;
    private static final int OUTPUT_TANK_HEIGHT = 15;
    /**
     * These capacities only scale tank heights; amounts above them are capped in scaled.
     */
    private static final int INPUT_CAPACITY = 100_000;
    private static final int OUTPUT_CAPACITY = 1_000;

    public CondenserScreen(CondenserMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        f_97726_ = 176;
        f_97727_ = 184;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(
                IC2Registries.CONDENSER_MENU.get(),
                (menu, playerInventory, title) -> new CondenserScreen(menu, playerInventory, title)
        ));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // renderSlotTooltip runs after this block so its output lands above the other tooltips.
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            m_280072_(graphics, mouseX, mouseY);
            renderAreaTooltips(graphics, mouseX, mouseY);
        }
        renderSlotTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, 0x404040, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);

        // Multiplying before dividing keeps integer precision; progress 5000 gives 5000*84/10000 =
        // 42 pixels.
        int progress = Math.max(0, Math.min(INPUT_TANK_WIDTH, f_97732_.getProgress() * INPUT_TANK_WIDTH / 10_000));
        if (progress > 0) {
            graphics.m_280218_(BACKGROUND, f_97735_ + 46, f_97736_ + 62, 0, 184, progress, 9);
        }

        // getChargeLevel is used as a fraction of the 14-pixel column; 0.5 rounds to 7 rows,
        // ending at panel y 39.
        int energy = Math.round(f_97732_.getChargeLevel() * 14.0F);
        if (energy > 0) {
            graphics.m_280218_(BACKGROUND, f_97735_ + 9, f_97736_ + 39 - energy, 176, 14 - energy, 14, energy);
        }

        // The input tank bottom is panel y 60 and it grows upward; 50000 gives 50000*33/100000 =
        // 16 rows at y 44 to 59.
        int inputLevel = scaled(f_97732_.getInputAmount(), INPUT_CAPACITY, INPUT_TANK_HEIGHT);
        if (inputLevel > 0) {
            renderTank(graphics, f_97732_.getInputFluid(), f_97735_ + 46, f_97736_ + 60 - inputLevel, INPUT_TANK_WIDTH, inputLevel);
        }

        // The output tank bottom is panel y 89; a full 1000 gives all 15 rows.
        int outputLevel = scaled(f_97732_.getOutputAmount(), OUTPUT_CAPACITY, OUTPUT_TANK_HEIGHT);
        if (outputLevel > 0) {
            renderTank(graphics, f_97732_.getOutputFluid(), f_97735_ + 46, f_97736_ + 89 - outputLevel, OUTPUT_TANK_WIDTH, outputLevel);
        }
    }

    /**
     * Checks run in order and stop at the first match. The vent rectangles apply only when
     * f_97734_ is null, then the input tank, then the output tank. An empty fluid in a tank area
     * shows nothing and still ends the method.
     */
    protected void renderAreaTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        int localX = mouseX - f_97735_;
        int localY = mouseY - f_97736_;
        var hoveredSlot = f_97734_;

        if (hoveredSlot == null && (inside(localX, localY, 25, 25, 42, 60)
                || inside(localX, localY, 133, 25, 150, 60))) {
            graphics.m_280557_(this.f_96547_,
                    Component.m_237110_("ic2.Condenser.gui.tooltipvent", 2),
                    mouseX - 15, mouseY);
            return;
        }
        if (inside(localX, localY, 46, 27, 129, 59)) {
            FluidStack fluid = f_97732_.getInputFluid();
            if (!fluid.isEmpty()) graphics.m_280557_(this.f_96547_, fluidTooltip(fluid), mouseX, mouseY);
            return;
        }
        if (inside(localX, localY, 46, 74, 129, 88)) {
            FluidStack fluid = f_97732_.getOutputFluid();
            if (!fluid.isEmpty()) graphics.m_280557_(this.f_96547_, fluidTooltip(fluid), mouseX, mouseY);
        }
    }

    protected Component fluidTooltip(FluidStack fluid) {
        return Component.m_237110_("ic2.gui.tooltip.fluid", fluid.getDisplayName(), fluid.getAmount());
    }

    protected static int scaled(int amount, int capacity, int maximumHeight) {
        // Any positive amount shows at least one pixel; for example, 1 in the input tank computes
        // 1*33/100000 = 0, which is raised to 1.
        if (amount <= 0 || capacity <= 0) return 0;
        return Math.max(1, Math.min(maximumHeight, amount * maximumHeight / capacity));
    }

    protected void renderTank(GuiGraphics graphics, FluidStack fluid, int x, int y, int width, int height) {
        if (fluid.isEmpty() || height <= 0) return;

        IClientFluidTypeExtensions extensions = IClientFluidTypeExtensions.of(fluid.getFluid());
        // The sprite comes from the atlas function Minecraft returns for InventoryMenu.f_39692_,
        // keyed by the fluid's still texture.
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_)
                .apply(extensions.getStillTexture(fluid));
        int tint = extensions.getTintColor(fluid);

        // The tint is unpacked as ARGB. An alpha byte of 0 is treated as opaque, so a colour like
        // 0x3F76E4 still draws fully.
        float red = ((tint >> 16) & 0xFF) / 255.0F;
        float green = ((tint >> 8) & 0xFF) / 255.0F;
        float blue = (tint & 0xFF) / 255.0F;
        float alpha = (tint >>> 24) / 255.0F;
        if (alpha <= 0.0F) alpha = 1.0F;

        graphics.m_280246_(red, green, blue, alpha);
        // The rectangle given to m_280588_ is exactly the filled area and is paired with m_280618_
        // after the loop. Rows start at floor-16 and step up while tileY >= y-15. With height 33
        // that gives rows at floor-16, -32 and -48 (= y-15). With width 84, columns run at x,
        // x+16, up to x+80.
        int floor = y + height;
        graphics.m_280588_(x, y, x + width, floor);
        for (int tileY = floor - 16; tileY >= y - 15; tileY -= 16) {
            for (int tileX = x; tileX < x + width; tileX += 16) {
                graphics.m_280159_(tileX, tileY, 0, 16, 16, sprite);
            }
        }
        graphics.m_280618_();
        // Resets the colour to white so later drawing is not left tinted.
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * All four bounds are inclusive, so the tank area 46..129 is 84 pixels wide.
     */
    protected static boolean inside(int x, int y, int left, int top, int right, int bottom) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }
}
