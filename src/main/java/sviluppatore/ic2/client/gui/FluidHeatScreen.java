/*
 * Client screen for the fluid heat generator menu. The setup handler pairs the registered menu
 * type with this screen's constructor. Each frame draws a fixed background, a tank gauge textured
 * and tinted from the menu's current fluid, and two text lines for transmitted and maximum heat
 * read from FluidHeatMu. m_88315_ calls super before adding its own tooltip, while m_7286_ draws
 * the background layer and m_280003_ the text layer. The tank tooltip needs a nonzero amount, a
 * fluid other than Fluids.f_76191_ and a name from SemifluidFuels, and slot tooltips are drawn
 * last.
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
import sviluppatore.ic2.core.block.heatgenerator.FluidHeatMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class FluidHeatScreen extends JeiScreen<FluidHeatMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guifluidheatgenerator.png");
    private static final int TITLE_COLOR = 0x404040;
    private static final int INFO_COLOR = 5752026;

    public FluidHeatScreen(FluidHeatMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // f_97726_ and f_97727_ hold the 176 by 166 size that the background draw and the title
        // centering below read.
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Registration is queued with enqueueWork so it runs on the main thread after the setup
        // event, and the lambda factory builds one screen per opened menu.
        event.enqueueWork(() -> MenuScreens.m_96206_(
                IC2Registries.FLUID_HEAT_GENERATOR_MENU.get(),
                (menu, playerInventory, title) -> new FluidHeatScreen(menu, playerInventory, title)));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // Hover tooltips are skipped entirely when suppressSlotTooltip reports true, but
        // renderSlotTooltip after this block still runs.
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            this.m_280072_(graphics, mouseX, mouseY);
            // Subtracting f_97735_ and f_97736_ gives coordinates relative to the screen, so the
            // hit box below uses the same numbers as the texture layout.
            int x = mouseX - this.f_97735_;
            int y = mouseY - this.f_97736_;
            Fluid fluid = this.f_97732_.getFluid();
            if (x >= 73 && x <= 83 && y >= 23 && y <= 71 && this.f_97732_.getTankAmount() > 0 && fluid != Fluids.f_76191_) {
                String name = SemifluidFuels.getFluidName(fluid);
                // A fluid that SemifluidFuels has no name for gets no tooltip at all.
                if (name != null) {
                    graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.gui.tooltip.fluid.compact", name, this.f_97732_.getTankAmount()), mouseX, mouseY);
                }
            }
        }
        renderSlotTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title is centered: a title 60 pixels wide gives (176 - 60) / 2 = 58.
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TITLE_COLOR, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_("ic2.FluidHeatGenerator.gui.info.Emit", this.f_97732_.getTransmitHeat()), 96, 33, INFO_COLOR, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_("ic2.FluidHeatGenerator.gui.info.MaxEmit", this.f_97732_.getMaxHeat()), 96, 52, INFO_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
        // The gauge maps the tank to at most 47 pixels, and the fluid is drawn from y 24 + 47 -
        // height so its bottom stays at 71; for example, a height of 20 starts at 51.
        int liquidHeight = this.f_97732_.gaugeLiquidScaled(47);
        Fluid fluid = this.f_97732_.getFluid();
        if (liquidHeight > 0 && fluid != Fluids.f_76191_) {
            // Order matters: the 20 by 55 piece from texture row 17 goes first, then the tinted
            // fluid, then the piece from row 72 on top of the fluid.
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 70, this.f_97736_ + 20, 176, 17, 20, 55);
            renderFluid(graphics, fluid, this.f_97735_ + 74, this.f_97736_ + 24 + 47 - liquidHeight, 12, liquidHeight);
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 74, this.f_97736_ + 24, 176, 72, 12, 47);
        }
    }

    protected static void renderFluid(GuiGraphics graphics, Fluid fluid, int x, int y, int width, int height) {
        // The 1000 amount only serves to query the texture and tint, and nothing is drained or
        // stored.
        FluidStack fluidStack = new FluidStack(fluid, 1000);
        IClientFluidTypeExtensions attributes = IClientFluidTypeExtensions.of(fluid);
        ResourceLocation fluidIcon = attributes.getStillTexture(fluidStack);
        // A fluid without a still texture draws nothing and leaves the color untouched.
        if (fluidIcon == null) {
            return;
        }
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_).apply(fluidIcon);
        int fluidColor = attributes.getTintColor(fluidStack);
        float red = ((fluidColor >> 16) & 255) / 255f;
        float green = ((fluidColor >> 8) & 255) / 255f;
        float blue = (fluidColor & 255) / 255f;
        // Alpha is the top byte; a tint such as 0x3F76E4 has that byte at zero and would make the
        // fluid invisible, so zero becomes fully opaque.
        float alpha = (fluidColor >>> 24) / 255f;
        if (alpha <= 0f) {
            alpha = 1f;
        }
        graphics.m_280246_(red, green, blue, alpha);
        graphics.m_280588_(x, y, x + width, y + height);
        // Sprites are 16 pixels square and tiled from the top left, so a 12 by 20 area gets two
        // tiles in one column; the rectangle passed to m_280588_ before the loop equals the target
        // area.
        for (int drawX = x; drawX < x + width; drawX += 16) {
            for (int drawY = y; drawY < y + height; drawY += 16) {
                graphics.m_280159_(drawX, drawY, 0, 16, 16, sprite);
            }
        }
        graphics.m_280618_();
        // Resetting to 1,1,1,1 keeps the tint from coloring anything drawn afterwards.
        graphics.m_280246_(1f, 1f, 1f, 1f);
    }
}
