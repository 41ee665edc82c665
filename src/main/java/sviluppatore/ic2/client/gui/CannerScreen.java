/*
 * Client screen for the canner menu. The background pass draws the mode strip, an upward-filling
 * charge gauge, a rightward progress arrow and two fluid tanks from values read off CannerMu, and
 * labels and area tooltips go on top. Clicks on the mode strip or the swap area are sent as
 * container button ids 0 and 1 instead of reaching the default handling. The same inclusive
 * rectangles, tested by inside, drive both the click actions and the tooltips, so they must stay
 * in step with each other and with the strip drawn in renderMode. Tank heights scale against a
 * fixed 8000.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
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

import sviluppatore.ic2.core.block.machine.CannerBE;
import sviluppatore.ic2.core.block.machine.CannerMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class CannerScreen extends AbstractContainerScreen<CannerMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guicanner.png");
    private static final int TEXT_COLOR = 4210752;
    /**
     * Pixel height of each tank's fluid column, used for scaling the amount, placing the fluid and
     * sizing the overlay.
     */
    private static final int TANK_HEIGHT = 47;

    public CannerScreen(CannerMu menu, Inventory inventory, Component component) {
        super(menu, inventory, component);
        this.f_97726_ = 176;
        this.f_97727_ = 184;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.CANNER_MENU.get(), CannerScreen::new));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
        // Area tooltips run after the slot tooltip pass.
        this.renderAreaTooltips(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
        this.renderMode(graphics);
        // Clamped to 0..14 and drawn from the bottom up: with 5, the draw starts at relative y 70
        // and reads source rows from 9, so the bar's top edge rises as charge grows.
        int energy = Math.max(0, Math.min(14, this.f_97732_.gaugeChargeScaled(14)));
        if (energy > 0) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 9, this.f_97736_ + 61 + 14 - energy, 176, 14 - energy, 14, energy);
        }
        // Clamped to 23 pixels and drawn from a fixed origin, so only the width grows.
        int progress = Math.max(0, Math.min(23, this.f_97732_.gaugeProgressScaled(23)));
        if (progress > 0) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 74, this.f_97736_ + 22, 233, 0, progress, 14);
        }
        // Each tank passes its frame corner and a fluid corner set 4 pixels in on both axes.
        this.renderTank(graphics, this.f_97732_.getInputFluid(), this.f_97732_.getInputAmount(), this.f_97735_ + 39, this.f_97736_ + 42, this.f_97735_ + 43, this.f_97736_ + 46);
        this.renderTank(graphics, this.f_97732_.getOutputFluid(), this.f_97732_.getOutputAmount(), this.f_97735_ + 117, this.f_97736_ + 42, this.f_97735_ + 121, this.f_97736_ + 46);
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        int mapX = (int) (x - this.f_97735_);
        int mapY = (int) (y - this.f_97736_);
        // 0 = cycle mode, 1 = swap tanks
        int action = -1;
        // The mode rectangle 63..112 by 81..94 is inclusive at both ends, which matches the
        // 50-by-14 strip that renderMode draws at 63,81.
        if (inside(mapX, mapY, 63, 81, 112, 94)) {
            action = 0;
        } else if (inside(mapX, mapY, 77, 64, 100, 77)) {
            action = 1;
        }
        // Any mouse button triggers the action. Once an action is sent the click is consumed and
        // super is skipped, so nothing beneath these areas receives it.
        if (action >= 0 && this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, action);
            return true;
        }
        return super.m_6375_(x, y, button);
    }

    protected void renderMode(GuiGraphics graphics) {
        // Each mode draws its 50-by-14 strip from a different source row (20, 35, 50 or 65) plus
        // up to two extra overlays.
        switch (this.f_97732_.getMode()) {
            case BottleSolid -> {
                graphics.m_280218_(BACKGROUND, this.f_97735_ + 63, this.f_97736_ + 81, 196, 20, 50, 14);
                graphics.m_280218_(BACKGROUND, this.f_97735_ + 59, this.f_97736_ + 53, 3, 4, 9, 18);
                graphics.m_280218_(BACKGROUND, this.f_97735_ + 99, this.f_97736_ + 53, 3, 4, 18, 23);
            }
            case EnrichLiquid -> graphics.m_280218_(BACKGROUND, this.f_97735_ + 63, this.f_97736_ + 81, 196, 65, 50, 14);
            case EmptyLiquid -> {
                graphics.m_280218_(BACKGROUND, this.f_97735_ + 63, this.f_97736_ + 81, 196, 35, 50, 14);
                graphics.m_280218_(BACKGROUND, this.f_97735_ + 71, this.f_97736_ + 43, 196, 0, 26, 18);
                graphics.m_280218_(BACKGROUND, this.f_97735_ + 59, this.f_97736_ + 53, 3, 4, 9, 18);
            }
            case BottleLiquid -> {
                graphics.m_280218_(BACKGROUND, this.f_97735_ + 63, this.f_97736_ + 81, 196, 50, 50, 14);
                graphics.m_280218_(BACKGROUND, this.f_97735_ + 99, this.f_97736_ + 53, 3, 4, 18, 23);
                graphics.m_280218_(BACKGROUND, this.f_97735_ + 71, this.f_97736_ + 43, 196, 0, 26, 18);
            }
        }
    }

    protected void renderTank(GuiGraphics graphics, FluidStack stack, int amount, int x, int y, int fluidX, int fluidY) {
        // Nothing is drawn, not even the frame, when the stack is empty or the amount is not
        // positive.
        if (stack.isEmpty() || amount <= 0) {
            return;
        }
        graphics.m_280218_(BACKGROUND, x, y, 176, 14, 20, 55);
        // Scaled against 8000 and clamped to 1..47, so 4000 gives 23 and a tiny positive amount
        // still shows one row; the y is shifted down by 47 minus height so the column rests on the
        // bottom.
        int height = Math.max(1, Math.min(TANK_HEIGHT, amount * TANK_HEIGHT / 8000));
        this.renderFluid(graphics, stack, fluidX, fluidY + TANK_HEIGHT - height, 12, height);
        // The overlay is drawn after the fluid so its markings stay on top.
        graphics.m_280218_(BACKGROUND, fluidX, fluidY, 176, 69, 12, TANK_HEIGHT);
    }

    protected void renderFluid(GuiGraphics graphics, FluidStack stack, int x, int y, int width, int height) {
        IClientFluidTypeExtensions properties = IClientFluidTypeExtensions.of(stack.getFluid());
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_).apply(properties.getStillTexture(stack));
        // The tint is ARGB, and a zero alpha byte is treated as fully opaque so that such a tint
        // does not make the fluid invisible.
        int color = properties.getTintColor(stack);
        float red = ((color >> 16) & 0xFF) / 255.0F;
        float green = ((color >> 8) & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        float alpha = (color >>> 24) / 255.0F;
        if (alpha <= 0.0F) {
            alpha = 1.0F;
        }
        // This colour applies to every following draw until it is reset to white at the end, and
        // later draws on the screen rely on that reset.
        graphics.m_280246_(red, green, blue, alpha);
        int bottom = y + height;
        // The scissor clips the 16-wide tiles to the 12-pixel width and cuts off whatever rises
        // above y.
        graphics.m_280588_(x, y, x + width, bottom);
        // Tile the sprite upwards from the bottom; the scissor clips the top
        for (int drawY = bottom - 16; drawY >= y - 15; drawY -= 16) {
            // For y 70 and height 23 the bottom is 93, so tiles start at 77 and 61; the loop stops
            // at 45 because that is below 55.
            graphics.m_280159_(x, drawY, 0, 16, 16, sprite);
        }
        graphics.m_280618_();
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    }

    protected void renderAreaTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = mouseX - this.f_97735_;
        int y = mouseY - this.f_97736_;
        // Checks run in order and return on the first hit, so any overlap resolves to the earlier
        // rectangle.
        if (inside(x, y, 63, 81, 112, 94)) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_(modeKey(this.f_97732_.getMode())), mouseX, mouseY);
            return;
        }
        if (inside(x, y, 77, 64, 100, 77)) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_("ic2.Canner.gui.switchTanks"), mouseX, mouseY);
            return;
        }
        // The tank hover areas are 14 by 49 inclusive and surround the fluid column drawn at 43,46
        // or 121,46 by a pixel.
        if (inside(x, y, 42, 45, 55, 93)) {
            this.renderFluidTooltip(graphics, this.f_97732_.getInputFluid(), mouseX, mouseY);
            return;
        }
        if (inside(x, y, 120, 45, 133, 93)) {
            this.renderFluidTooltip(graphics, this.f_97732_.getOutputFluid(), mouseX, mouseY);
        }
    }

    protected void renderFluidTooltip(GuiGraphics graphics, FluidStack stack, int mouseX, int mouseY) {
        // The amount shown comes from the stack itself, not from the separate amount value that
        // sets the tank height.
        if (!stack.isEmpty()) {
            graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.gui.tooltip.fluid", stack.getDisplayName(), stack.getAmount()), mouseX, mouseY);
        }
    }

    protected static String modeKey(CannerBE.Mode mode) {
        // The switch expression covers all four constants with no default, so adding a constant
        // breaks compilation here until a key is added.
        return switch (mode) {
            case BottleSolid -> "ic2.Canner.gui.switch.BottleSolid";
            case EmptyLiquid -> "ic2.Canner.gui.switch.EmptyLiquid";
            case BottleLiquid -> "ic2.Canner.gui.switch.BottleLiquid";
            case EnrichLiquid -> "ic2.Canner.gui.switch.EnrichLiquid";
        };
    }

    protected static boolean inside(int x, int y, int minX, int minY, int maxX, int maxY) {
        // Both bounds are inclusive, so 63..112 spans 50 pixels.
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }
}
