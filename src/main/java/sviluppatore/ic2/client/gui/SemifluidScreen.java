/*
 * Client-side screen for the semifluid generator menu. It draws a 176 by 166 background, an energy
 * bar and a fluid tank column, all fed from the menu in f_97732_, and shows hover text for the
 * tank and the bar. onClientSetup binds the screen to its menu type. m_7286_ draws the texture
 * layers and uses renderFluid for the tinted fluid sprite, and m_88315_ adds the hover text after
 * its super call.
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

import sviluppatore.ic2.core.SemifluidFuels;
import sviluppatore.ic2.core.block.generator.SemifluidGenMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class SemifluidScreen extends JeiScreen<SemifluidGenMu> {
    private static final ResourceLocation BACKGROUND =
        new ResourceLocation("ic2", "textures/gui/guifluidgenerator.png");
    private static final int TITLE_COLOR = 0x404040;

    /**
     * Sets the width and height fields to the 176 by 166 BACKGROUND region that m_7286_ copies;
     * the title centring also reads f_97726_.
     */
    public SemifluidScreen(SemifluidGenMu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork moves the m_96206_ call onto the main thread instead of the parallel setup
        // dispatch, and the lambda builds a new screen for each SEMIFLUID_GENERATOR_MENU that
        // opens.
        event.enqueueWork(() -> MenuScreens.m_96206_(
            IC2Registries.SEMIFLUID_GENERATOR_MENU.get(),
            (menu, inv, title) -> new SemifluidScreen(menu, inv, title)));
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mx, int my, float pt) {
        this.m_280273_(gfx);
        super.m_88315_(gfx, mx, my, pt);
        // When suppressSlotTooltip returns true, only renderSlotTooltip runs, so m_280072_ and
        // both hover texts are skipped.
        if (suppressSlotTooltip(mx, my)) {
            renderSlotTooltip(gfx, mx, my);
            return;
        }
        this.m_280072_(gfx, mx, my);

        // Gives the mouse position relative to the panel corner: mx 150 with f_97735_ 40 gives lx
        // 110, which is inside the energy band from 108 to 139.
        int lx = mx - this.f_97735_;
        int ly = my - this.f_97736_;

        Fluid fluid = this.f_97732_.getFluid();

        // This is an inclusive 11 by 49 hover box, and text appears only when the tank is
        // non-empty and SemifluidFuels returns a name for the fluid.
        if (lx >= 73 && lx <= 83 && ly >= 23 && ly <= 71) {
            if (this.f_97732_.getTankAmount() > 0 && fluid != Fluids.f_76191_) {
                String fluidName = SemifluidFuels.getFluidName(fluid);
                if (fluidName != null) {
                    gfx.m_280557_(this.f_96547_, Component.m_237110_(
                        "ic2.gui.tooltip.fluid.compact",
                        fluidName,
                        this.f_97732_.getTankAmount()),
                        mx, my);
                }
            }
        } else if (lx >= 108 && lx <= 139 && ly >= 25 && ly <= 41) {
            // Because this is an else branch, the energy text never shows together with the tank
            // text.
            gfx.m_280557_(this.f_96547_, Component.m_237110_(
                "ic2.generic.text.bufferFE",
                this.f_97732_.getEnergy()),
                mx, my);
        }

        renderSlotTooltip(gfx, mx, my);
    }

    @Override
    protected void m_280003_(GuiGraphics gfx, int mx, int my) {
        gfx.m_280614_(
            this.f_96547_,
            this.f_96539_,
            (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2,
            6,
            TITLE_COLOR,
            false
        );
    }

    @Override
    protected void m_7286_(GuiGraphics gfx, float pt, int mx, int my) {
        gfx.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // The energy bar grows rightwards up to 25 pixels at a fixed height of 17, and a value of
        // zero draws nothing.
        int energyFill = this.f_97732_.gaugeStorageScaled(25);
        if (energyFill > 0) {
            gfx.m_280218_(BACKGROUND, this.f_97735_ + 111, this.f_97736_ + 25, 176, 0, energyFill, 17);
        }

        int fluidHeight = this.f_97732_.gaugeLiquidScaled(47);
        Fluid fluid = this.f_97732_.getFluid();

        // The frame, the fluid and then the row-72 overlay are drawn in that order, so the overlay
        // lies on top of the fluid.
        if (fluidHeight > 0 && fluid != Fluids.f_76191_) {
            gfx.m_280218_(BACKGROUND, this.f_97735_ + 70, this.f_97736_ + 20, 176, 17, 20, 55);
            // The fluid is aligned to the bottom of the 47-pixel column, so a height of 20 starts
            // at y offset 24 + 47 - 20 = 51.
            renderFluid(gfx, fluid, this.f_97735_ + 74, this.f_97736_ + 24 + 47 - fluidHeight, 12, fluidHeight);
            gfx.m_280218_(BACKGROUND, this.f_97735_ + 74, this.f_97736_ + 24, 176, 72, 12, 47);
        }
    }

    protected static void renderFluid(GuiGraphics gfx, Fluid fluid, int x, int y, int width, int height) {
        // The 1000-unit stack only serves to query the texture and tint, and a fluid without a
        // still texture draws nothing.
        FluidStack stack = new FluidStack(fluid, 1000);
        IClientFluidTypeExtensions props = IClientFluidTypeExtensions.of(fluid);
        ResourceLocation stillTexture = props.getStillTexture(stack);
        if (stillTexture == null) {
            return;
        }

        TextureAtlasSprite sprite = Minecraft.m_91087_()
            .m_91258_(InventoryMenu.f_39692_)
            .apply(stillTexture);

        // The tint is unpacked as ARGB, so 0x80FF8000 gives r 1.0, g about 0.5, b 0.0 and a about
        // 0.5.
        int tint = props.getTintColor(stack);
        float r = (float)(tint >> 16 & 255) / 255.0F;
        float g = (float)(tint >> 8 & 255) / 255.0F;
        float b = (float)(tint & 255) / 255.0F;
        float a = (float)(tint >>> 24) / 255.0F;
        // A tint without alpha is drawn opaque
        if (a <= 0.0F) {
            a = 1.0F;
        }

        gfx.m_280246_(r, g, b, a);
        gfx.m_280588_(x, y, x + width, y + height);
        // Tiles step by 16 from x,y, so width 12 and height 20 draw two tiles, and the lower tile
        // overhangs the m_280588_ rectangle by 12 pixels.
        for (int posX = x; posX < x + width; posX += 16) {
            for (int posY = y; posY < y + height; posY += 16) {
                gfx.m_280159_(posX, posY, 0, 16, 16, sprite);
            }
        }
        gfx.m_280618_();
        gfx.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    }
}
