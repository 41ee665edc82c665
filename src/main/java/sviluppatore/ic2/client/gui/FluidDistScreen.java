/*
 * Draws the fluid distributor's container screen: a background, one wide tank filled downward from
 * a moving top edge, a fluid tooltip and labels for the current mode. A click in the toggle area
 * sends a button press that switches the mode. Mouse clicks go first to handleSlotJeiMouseClicked,
 * then to the toggle area, then to the superclass. The screen is registered against
 * FLUID_DISTRIBUTOR_MENU during client setup.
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

import sviluppatore.ic2.core.block.machine.FluidDistMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class FluidDistScreen extends JeiScreen<FluidDistMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guifluiddistributor.png");
    /**
     * Used for the two mode labels; the title keeps 0x404040 like the other screens.
     */
    private static final int TEXT_COLOR = 0x57C4DA;

    public FluidDistScreen(FluidDistMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        f_97726_ = 176;
        f_97727_ = 184;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.FLUID_DISTRIBUTOR_MENU.get(), FluidDistScreen::new));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            m_280072_(graphics, mouseX, mouseY);
            int localX = mouseX - this.f_97735_;
            int localY = mouseY - this.f_97736_;
            // The inclusive box 29..83 by 37..84 covers the 55-wide tank and its full 47-pixel
            // height, plus one row above.
            if (inside(localX, localY, 29, 37, 83, 84)) {
                FluidStack fluid = this.f_97732_.getFluid();
                if (!fluid.isEmpty()) {
                    graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.gui.tooltip.fluid", fluid.getDisplayName(), fluid.getAmount()), mouseX, mouseY);
                }
            }
        }
        renderSlotTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, 0x404040, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("ic2.FluidDistributor.gui.mode.info"), 112, 47, TEXT_COLOR, false);
        // The label is chosen from isConcentrateMode on every call, so it follows whatever mode
        // f_97732_ reports.
        graphics.m_280614_(this.f_96547_, Component.m_237115_(this.f_97732_.isConcentrateMode() ? "ic2.FluidDistributor.gui.mode.concentrate" : "ic2.FluidDistributor.gui.mode.distribute"), 95, 71, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        FluidStack fluid = this.f_97732_.getFluid();
        // Uses the same rule as FermenterScreen.scaled with capacity 1000 and size 47, so 500
        // gives 23. The top edge is 85 - level, so the fluid always ends at y 85.
        int level = this.f_97732_.getFluidAmount() <= 0 ? 0 : Math.max(1, Math.min(47, this.f_97732_.getFluidAmount() * 47 / 1000));
        renderTank(graphics, fluid, this.f_97735_ + 29, this.f_97736_ + 85 - level, 55, level);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (handleSlotJeiMouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        // The cast truncates, so a local position of 116.7 becomes 116 and stays outside the
        // toggle area.
        int localX = (int) (mouseX - this.f_97735_);
        int localY = (int) (mouseY - this.f_97736_);
        // Mode toggle button; the server switches the mode on button id 0
        if (inside(localX, localY, 117, 58, 135, 66) && this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, 0);
            // Returning true keeps the click from reaching the superclass.
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    // Draws the fluid downwards from the given top edge, tinted with the fluid colour.
    protected void renderTank(GuiGraphics graphics, FluidStack fluid, int x, int y, int width, int height) {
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
        float alpha = (color >>> 24) / 255.0F;
        // A tint without alpha is drawn opaque
        if (alpha <= 0.0F) {
            alpha = 1.0F;
        }

        graphics.m_280246_(red, green, blue, alpha);
        graphics.m_280588_(x, y, x + width, y + height);
        // Tiles start at the top-left corner and step right and down by 16 until past the area.
        // The last row and column overhang and are trimmed by the m_280588_ bounds. For example, x
        // 29 and width 55 give columns 29, 45, 61 and 77, and a level of 20 at y 65 gives rows 65
        // and 81.
        for (int drawX = x; drawX < x + width; drawX += 16) {
            for (int drawY = y; drawY < y + height; drawY += 16) {
                graphics.m_280159_(drawX, drawY, 0, 16, 16, sprite);
            }
        }
        graphics.m_280618_();
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    }

    protected static boolean inside(int x, int y, int minX, int minY, int maxX, int maxY) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }
}
