/*
 * Client screen for the geothermal generator menu. It draws an energy bar up to 25 pixels wide and
 * a tank gauge always textured and tinted as Fluids.f_76195_, whatever the menu holds, plus
 * tooltips for the tank amount and the energy buffer. m_7286_ reads both gauge values from
 * GeothermalGenMu each frame and hands the tank height to renderFluid. m_88315_ checks the tank
 * box before the energy box and renders slot tooltips last.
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
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.generator.GeothermalGenMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class GeothermalScreen extends JeiScreen<GeothermalGenMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guifluidgenerator.png");
    private static final int TITLE_COLOR = 0x404040;

    public GeothermalScreen(GeothermalGenMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Registers the factory for GEOTHERMAL_GENERATOR_MENU through enqueueWork during client
        // setup.
        event.enqueueWork(() -> MenuScreens.m_96206_(
                IC2Registries.GEOTHERMAL_GENERATOR_MENU.get(),
                (menu, playerInventory, title) -> new GeothermalScreen(menu, playerInventory, title)));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            this.m_280072_(graphics, mouseX, mouseY);
            int x = mouseX - this.f_97735_;
            int y = mouseY - this.f_97736_;
            // The tank tooltip needs a nonzero amount, and with an empty tank the else branch is
            // tried instead. Its box 108..139 does not overlap 73..83, so hovering the empty tank
            // shows nothing.
            if (x >= 73 && x <= 83 && y >= 23 && y <= 71 && this.f_97732_.getTankAmount() > 0) {
                graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.gui.tooltip.geothermal.lava", this.f_97732_.getTankAmount()), mouseX, mouseY);
            } else if (x >= 108 && x <= 139 && y >= 25 && y <= 41) {
                graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.generic.text.bufferFE", this.f_97732_.getEnergy()), mouseX, mouseY);
            }
        }
        renderSlotTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TITLE_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // A zero storage width skips the bar; otherwise the bar is drawn rightward from x 111
        // using texture row 0.
        int storage = this.f_97732_.gaugeStorageScaled(25);
        if (storage > 0) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 111, this.f_97736_ + 25, 176, 0, storage, 17);
        }

        // The tank bottom sits at y 71, so a height of 30 starts at y 41, and the overlay from
        // texture row 72 goes over the fluid.
        int liquidHeight = this.f_97732_.gaugeLiquidScaled(47);
        if (liquidHeight > 0) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 70, this.f_97736_ + 20, 176, 17, 20, 55);
            renderFluid(graphics, this.f_97735_ + 74, this.f_97736_ + 24 + 47 - liquidHeight, 12, liquidHeight);
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 74, this.f_97736_ + 24, 176, 72, 12, 47);
        }
    }

    protected static void renderFluid(GuiGraphics graphics, int x, int y, int width, int height) {
        // The fluid is fixed, so the texture and tint come from the same Fluids.f_76195_ lookup on
        // every call; the 1000 amount is only used for the query.
        FluidStack fluidStack = new FluidStack(Fluids.f_76195_, 1000);
        IClientFluidTypeExtensions attributes = IClientFluidTypeExtensions.of(Fluids.f_76195_);
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_).apply(attributes.getStillTexture(fluidStack));
        int fluidColor = attributes.getTintColor(fluidStack);
        float red = ((fluidColor >> 16) & 255) / 255f;
        float green = ((fluidColor >> 8) & 255) / 255f;
        float blue = (fluidColor & 255) / 255f;
        // A tint whose top byte is zero would give alpha 0, so alpha is forced to 1; red, green
        // and blue come from the next three bytes, so 0xFF in the red byte gives 1.0.
        float alpha = (fluidColor >>> 24) / 255f;
        if (alpha <= 0f) {
            alpha = 1f;
        }
        graphics.m_280246_(red, green, blue, alpha);
        graphics.m_280588_(x, y, x + width, y + height);
        // With width 12 the outer loop runs once, while height 47 needs three 16-pixel rows at y,
        // y+16 and y+32, the last of which runs past the area given to m_280588_.
        for (int drawX = x; drawX < x + width; drawX += 16) {
            for (int drawY = y; drawY < y + height; drawY += 16) {
                graphics.m_280159_(drawX, drawY, 0, 16, 16, sprite);
            }
        }
        graphics.m_280618_();
        // The color returns to 1,1,1,1 so the overlay and any later drawing are not tinted.
        graphics.m_280246_(1f, 1f, 1f, 1f);
    }
}
