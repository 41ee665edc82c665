/*
 * Client screen for the ore washing plant container. The background pass reads the menu's scaled
 * gauges to draw the charge bar, progress arrow and water tank, and renderFluid tiles the water
 * sprite inside the tank. render adds a tooltip with the water amount while the mouse is over the
 * tank, and onClientSetup binds the menu type to this screen.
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
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.machine.OreWasherMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class OreWasherScreen extends AbstractContainerScreen<OreWasherMu> {

    private static final ResourceLocation BACKGROUND = 
        new ResourceLocation("ic2", "textures/gui/guiorewashingplant.png");
    private static final int TEXT_COLOR = 0x404040;
    /**
     * Inner tank height in pixels, shared by the liquid column and the overlay marks.
     */
    private static final int TANK_HEIGHT = 47;

    public OreWasherScreen(OreWasherMu container, Inventory playerInventory, Component title) {
        super(container, playerInventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(
                IC2Registries.ORE_WASHING_PLANT_MENU.get(),
                OreWasherScreen::new
            );
        });
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
        m_280072_(graphics, mouseX, mouseY);

        // Mouse position relative to the panel's top-left corner, so the tank hit box moves with
        // the panel.
        int relX = mouseX - f_97735_;
        int relY = mouseY - f_97736_;
        // The hit box covers the tank interior plus a one-pixel border; an empty tank shows no
        // tooltip.
        if (relX >= 63 && relX <= 76 && relY >= 23 && relY <= 71 && f_97732_.getWaterAmount() > 0) {
            graphics.m_280557_(f_96547_, Component.m_237110_(
                "ic2.gui.tooltip.fluid",
                new FluidStack(Fluids.f_76193_, f_97732_.getWaterAmount()).getDisplayName(),
                f_97732_.getWaterAmount()), mouseX, mouseY);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Title centred across the 176-pixel panel at y 6, with no shadow.
        graphics.m_280614_(f_96547_, f_96539_, (f_97726_ - f_96547_.m_92852_(f_96539_)) / 2, 6, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);

        // Clamped to 0..14 in case the menu reports a value outside the bar. The bar fills upward
        // from y 57, copying the bottom charge rows of the 14-high source strip.
        int charge = Math.max(0, Math.min(14, f_97732_.gaugeChargeScaled(14)));
        if (charge > 0) {
            graphics.m_280218_(BACKGROUND, f_97735_ + 9, f_97736_ + 57 - charge, 176, 14 - charge, 14, charge);
        }

        int progress = Math.max(0, Math.min(20, f_97732_.gaugeProgressScaled(20)));
        if (progress > 0) {
            // The arrow is progress+1 wide, so it grows left to right up to 21 pixels.
            graphics.m_280218_(BACKGROUND, f_97735_ + 102, f_97736_ + 38, 176, 117, progress + 1, 20);
        }

        int waterAmount = f_97732_.getWaterAmount();
        // Frame first, then the fluid, then the gauge marks at v=70 drawn over the fluid.
        if (waterAmount > 0) {
            graphics.m_280218_(BACKGROUND, f_97735_ + 60, f_97736_ + 20, 176, 15, 20, 55);
            // At least 1 pixel so any water at all is visible, and 47 for a full tank.
            int liquidHeight = Math.max(1, Math.min(TANK_HEIGHT, f_97732_.gaugeLiquidScaled(TANK_HEIGHT)));
            renderFluid(graphics, new FluidStack(Fluids.f_76193_, waterAmount),
                f_97735_ + 64, f_97736_ + 24 + TANK_HEIGHT - liquidHeight, 12, liquidHeight);
            graphics.m_280218_(BACKGROUND, f_97735_ + 64, f_97736_ + 24, 176, 70, 12, TANK_HEIGHT);
        }
    }

    protected void renderFluid(GuiGraphics graphics, FluidStack stack, int x, int y, int width, int height) {
        IClientFluidTypeExtensions properties = IClientFluidTypeExtensions.of(stack.getFluid());
        TextureAtlasSprite sprite = Minecraft.m_91087_()
            .m_91258_(InventoryMenu.f_39692_)
            .apply(properties.getStillTexture(stack));

        int tint = properties.getTintColor(stack);
        float red = ((tint >> 16) & 0xFF) / 255.0F;
        float green = ((tint >> 8) & 0xFF) / 255.0F;
        float blue = (tint & 0xFF) / 255.0F;
        // The unsigned shift keeps the top byte positive. A tint with no alpha byte reads as 0 and
        // is treated as opaque.
        float alpha = (tint >>> 24) / 255.0F;
        if (alpha <= 0.0F) {
            alpha = 1.0F;
        }

        graphics.m_280246_(red, green, blue, alpha);
        int bottom = y + height;
        // Tile the 16x16 sprite upward from the bottom, clipped to the tank area
        graphics.m_280588_(x, y, x + width, bottom);
        // For height 47, tiles start at bottom-16, bottom-32 and bottom-48 (one pixel above y),
        // then the loop stops; the scissor trims the overflow.
        for (int drawY = bottom - 16; drawY >= y - 15; drawY -= 16) {
            graphics.m_280159_(x, drawY, 0, 16, 16, sprite);
        }
        graphics.m_280618_();
        // Resets the colour so later draws on this graphics object are not tinted.
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    }
}
