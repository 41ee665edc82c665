/*
 * Client-side screen for the StirlingKMu menu, registered against STIRLING_KINETIC_GENERATOR_MENU
 * at client setup. The background pass draws the panel and two 12-pixel-wide fluid columns, input
 * on the left and output on the right. Each column is scaled against a 2000-unit full scale to at
 * most 44 pixels. The per-frame method follows the same order as the other kinetic screen: it
 * calls m_280073_ and the superclass pass first. After that, m_280072_ and the area tooltips run
 * only when suppressSlotTooltip is false, and the slot tooltip always runs. Hovering a column
 * shows that tank's fluid and amount.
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

import sviluppatore.ic2.core.block.kineticgenerator.StirlingKMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class StirlingKScreen extends JeiScreen<StirlingKMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guistirlingkineticgenerator.png");
    private static final int TEXT_COLOR = 0x57C4DA;
    private static final int TANK_HEIGHT = 44;

    public StirlingKScreen(StirlingKMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 176;
        // A height of 204 is also the height of the background region copied in m_7286_.
        this.f_97727_ = 204;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.STIRLING_KINETIC_GENERATOR_MENU.get(),
                (menu, playerInventory, title) -> new StirlingKScreen(menu, playerInventory, title)
        ));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        if (!suppressSlotTooltip(mouseX, mouseY)) {
            this.m_280072_(graphics, mouseX, mouseY);
            renderAreaTooltips(graphics, mouseX, mouseY);
        }
        renderSlotTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Only the centered title is drawn here, at y 6 in TEXT_COLOR; the tank contents are shown
        // through tooltips instead.
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
        // Here y is the top of a fixed 44-pixel column; renderTank derives the fill top itself by
        // measuring up from y + 44.
        renderTank(graphics, this.f_97732_.getInputFluid(), this.f_97735_ + 19, this.f_97736_ + 47, 12, scaled(this.f_97732_.getInputAmount()));
        renderTank(graphics, this.f_97732_.getOutputFluid(), this.f_97735_ + 145, this.f_97736_ + 47, 12, scaled(this.f_97732_.getOutputAmount()));
    }

    protected int scaled(int amount) {
        // The full scale is 2000 units, e.g. 1000 units give 1000*44/2000 = 22 pixels. Any
        // positive amount shows at least 1 pixel, and anything over 2000 clamps at 44.
        return amount <= 0 ? 0 : Math.max(1, Math.min(TANK_HEIGHT, amount * TANK_HEIGHT / 2000));
    }

    protected void renderTank(GuiGraphics graphics, FluidStack stack, int x, int y, int width, int height) {
        if (stack.isEmpty() || height <= 0) return;

        IClientFluidTypeExtensions props = IClientFluidTypeExtensions.of(stack.getFluid());
        TextureAtlasSprite sprite = Minecraft.m_91087_()
                .m_91258_(InventoryMenu.f_39692_)
                .apply(props.getStillTexture(stack));

        int tint = props.getTintColor(stack);
        float r = ((tint >> 16) & 0xFF) / 255.0F;
        float g = ((tint >>  8) & 0xFF) / 255.0F;
        float b = ((tint      ) & 0xFF) / 255.0F;
        float a = (tint >>> 24) / 255.0F;
        if (a <= 0) a = 1.0F;
        graphics.m_280246_(r, g, b, a);

        // With a column top at offset 47 and height 22, yEnd is 91 and top is 69. Tiles are placed
        // at 75 and 59, and the loop stops because 43 is below 69 - 15 = 54.
        int yEnd = y + TANK_HEIGHT, top = yEnd - height;
        graphics.m_280588_(x, top, x + width, yEnd);
        // A single tile column suffices because the tank width of 12 is under 16. The rectangle
        // passed to m_280588_ uses x + width, so it is narrower than the tile.
        for (int ty = yEnd - 16; ty >= top - 15; ty -= 16)
            graphics.m_280159_(x, ty, 0, 16, 16, sprite);
        graphics.m_280618_();
        graphics.m_280246_(1, 1, 1, 1);
    }

    protected void renderAreaTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        int localX = mouseX - this.f_97735_;
        int localY = mouseY - this.f_97736_;
        // The hover boxes (16..33 and 142..159, both 45..92) are a little larger than the drawn
        // columns, which span 19..31 and 145..157 by 47..91.
        if (inside(localX, localY, 16, 45, 33, 92)) {
            renderFluidTooltip(graphics, this.f_97732_.getInputFluid(), mouseX, mouseY);
        } else if (inside(localX, localY, 142, 45, 159, 92)) {
            renderFluidTooltip(graphics, this.f_97732_.getOutputFluid(), mouseX, mouseY);
        }
    }

    protected void renderFluidTooltip(GuiGraphics graphics, FluidStack stack, int mouseX, int mouseY) {
        // An empty stack produces no tooltip, even while the mouse is over its column.
        if (!stack.isEmpty()) {
            Component fluidName = stack.getDisplayName();
            graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.gui.tooltip.fluid", fluidName, stack.getAmount()), mouseX, mouseY);
        }
    }

    protected static boolean inside(int x, int y, int minX, int minY, int maxX, int maxY) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }
}
