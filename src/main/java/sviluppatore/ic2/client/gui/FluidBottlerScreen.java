/*
 * Draws the fluid bottler's container screen: a background, a charge gauge, three copies of one
 * progress arrow, and a single-column tank whose tinted fluid sits between a frame and an overlay.
 * f_97732_ supplies the fluid as a Fluid with a separate amount, so renderFluid builds its own
 * stack to look up the texture and tint. Hovering the tank shows a compact tooltip with the
 * fluid's registry path and amount. The screen is registered against FLUID_BOTTLER_MENU during
 * client setup.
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
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;

import sviluppatore.ic2.core.block.machine.FluidBottlerMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class FluidBottlerScreen extends JeiScreen<FluidBottlerMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guibottler.png");
    private static final int TEXT_COLOR = 0x404040;
    /**
     * Serves as both the size passed to gaugeLiquidScaled and the overlay height, so the fluid
     * column and the overlay end at the same bottom, y 85.
     */
    private static final int TANK_HEIGHT = 47;

    public FluidBottlerScreen(FluidBottlerMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        f_97726_ = 176;
        f_97727_ = 184;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.FLUID_BOTTLER_MENU.get(), FluidBottlerScreen::new));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            m_280072_(graphics, mouseX, mouseY);
            int localX = mouseX - this.f_97735_;
            int localY = mouseY - this.f_97736_;
            Fluid displayFluid = this.f_97732_.getFluid();
            // The inclusive box 81..94 by 37..85 covers the 12-wide fluid column at x 82..93 plus
            // one pixel around it. An empty tank or Fluids.f_76191_ gives no tooltip.
            if (localX >= 81 && localX <= 94 && localY >= 37 && localY <= 85 && this.f_97732_.getTankAmount() > 0 && displayFluid != Fluids.f_76191_) {
                ResourceLocation fluidId = ForgeRegistries.FLUIDS.getKey(displayFluid);
                // Falls back to toString when the registry has no key for the fluid. Otherwise the
                // key's m_135815_ value is shown, not a display name.
                String fluidName = fluidId == null ? displayFluid.toString() : fluidId.m_135815_();
                graphics.m_280557_(this.f_96547_, Component.m_237110_(
                        "ic2.gui.tooltip.fluid.compact", fluidName, this.f_97732_.getTankAmount()), mouseX, mouseY);
            }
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

        int burn = Math.max(0, Math.min(14, this.f_97732_.gaugeChargeScaled(14)));
        if (burn > 0) {
            // The bottom stays at y 48 while the top rises, so burn 5 gives y 43 with texture row
            // 9.
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 9, this.f_97736_ + 48 - burn, 176, 14 - burn, 14, burn);
        }
        int progress = Math.max(0, Math.min(16, this.f_97732_.gaugeProgressScaled(16)));
        if (progress > 0) {
            // The same texture strip at column 198 is drawn in three places, all with the same
            // clamped width.
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 61, this.f_97736_ + 36, 198, 0, progress, 13);
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 61, this.f_97736_ + 73, 198, 0, progress, 13);
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 99, this.f_97736_ + 55, 198, 0, progress, 13);
        }

        Fluid fluid = this.f_97732_.getFluid();
        int amount = this.f_97732_.getTankAmount();
        if (amount > 0 && fluid != Fluids.f_76191_) {
            // The frame is drawn first, then the fluid, then the overlay, so the overlay sits on
            // top of the fluid.
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 78, this.f_97736_ + 35, 176, 15, 20, 55);
            // The lower bound of 1 keeps any non-empty tank visible. The top lands at 38 + 47 -
            // liquid, so 20 gives 65 and the column ends at 85.
            int liquid = Math.max(1, Math.min(TANK_HEIGHT, this.f_97732_.gaugeLiquidScaled(TANK_HEIGHT)));
            renderFluid(graphics, fluid, this.f_97735_ + 82, this.f_97736_ + 38 + TANK_HEIGHT - liquid, 12, liquid);
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 82, this.f_97736_ + 38, 176, 70, 12, TANK_HEIGHT);
        }
    }

    // Draws a single column of fluid tiles clipped to the given area, tinted with the fluid colour.
    protected static void renderFluid(GuiGraphics graphics, Fluid fluid, int x, int y, int width, int height) {
        // The amount 1000 only builds a non-empty stack for the texture and tint lookups; the real
        // tank amount is not used here.
        FluidStack renderStack = new FluidStack(fluid, 1000);
        IClientFluidTypeExtensions extensions = IClientFluidTypeExtensions.of(fluid);
        ResourceLocation textureId = extensions.getStillTexture(renderStack);
        // With no still texture nothing is drawn and the tint is never set, so no reset is needed.
        if (textureId == null) return;

        TextureAtlasSprite sprite = Minecraft.m_91087_()
                .m_91258_(InventoryMenu.f_39692_)
                .apply(textureId);
        int color = extensions.getTintColor(renderStack);
        float r = ((color >> 16) & 0xFF) / 255.0F;
        float g = ((color >> 8) & 0xFF) / 255.0F;
        float b = (color & 0xFF) / 255.0F;
        float a = (color >>> 24) / 255.0F;
        // A tint without alpha is drawn opaque
        if (a <= 0.0F) a = 1.0F;

        graphics.m_280246_(r, g, b, a);
        graphics.m_280588_(x, y, x + width, y + height);
        int bottom = y + height;
        // Draws a single column, so the width must be at most 16 to be filled; the caller passes
        // 12. Rows rise from the bottom while drawY >= y - 15.
        for (int drawY = bottom - 16; drawY >= y - 15; drawY -= 16) {
            graphics.m_280159_(x, drawY, 0, 16, 16, sprite);
        }
        graphics.m_280618_();
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    }
}
