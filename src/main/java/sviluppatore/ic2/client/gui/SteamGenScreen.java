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

import sviluppatore.ic2.core.block.machine.SteamGenMu;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Client-side screen for the steam generator water/steam controls and gauges.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class SteamGenScreen extends AbstractContainerScreen<SteamGenMu>
{
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guisteamgenerator.png");
    private static final int TEXT_COLOR = 0x20EB3E;
    private static final int TANK_WIDTH = 75;
    private static final int TANK_HEIGHT = 47;

    /**
     * Creates the steam generator screen from its menu.
     * @param menu screen menu
     * @param playerInventory player inventory in the screen
     * @param title screen title
     */
    public SteamGenScreen(SteamGenMu menu, Inventory playerInventory, Component title)
    {
        super(menu, playerInventory, title);
        this.f_97726_ = 176;
        // 176 by 220 is the region copied from the texture at 0,0; the gauge sprites at u=177 and
        // u=187 lie right of it.
        this.f_97727_ = 220;
    }

    /**
     * Registers this screen with the client menu registry.
     * @param event client setup event
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event)
    {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.STEAM_GENERATOR_MENU.get(),
                (menu, playerInventory, title) -> new SteamGenScreen(menu, playerInventory, title)));
    }

    /**
     * Renders all screen layers and tooltips.
     * @param graphics GUI graphics wrapper
     * @param mouseX mouse x position
     * @param mouseY mouse y position
     * @param partialTick partial tick interpolation value
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
        renderAreaTooltips(graphics, mouseX, mouseY);
    }

    /**
     * Draws screen labels and current machine values.
     * @param graphics GUI graphics wrapper
     * @param mouseX mouse x position
     * @param mouseY mouse y position
     */
    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY)
    {
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, 0x404040, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_("ic2.SteamGenerator.gui.heatInput", this.f_97732_.getHeatInput()), 40, 136, TEXT_COLOR, false);
        graphics.m_280614_(this.f_96547_, Component.m_237110_("ic2.SteamGenerator.gui.pressurevalve", this.f_97732_.getPressureValve()), 25, 38, TEXT_COLOR, false);
        // The amount is joined with the localized unit strings into one plain string, not a
        // formatted component.
        graphics.m_280056_(this.f_96547_, this.f_97732_.getInputMb() + Component.m_237115_("ic2.generic.text.mb").getString() + Component.m_237115_("ic2.generic.text.tick").getString(), 92, 175, TEXT_COLOR, false);
        graphics.m_280056_(this.f_96547_, this.f_97732_.getOutputMb() + Component.m_237115_("ic2.generic.text.mb").getString() + Component.m_237115_("ic2.generic.text.tick").getString(), 70, 29, TEXT_COLOR, false);
        Component outputName = outputName(this.f_97732_.getOutputType());
        // Unknown output ids give an empty component, and nothing is drawn for it.
        if(!outputName.getString().isEmpty())
            graphics.m_280614_(this.f_96547_, outputName, 70, 49, TEXT_COLOR, false);
    }

    /**
     * Draws the background texture, heat gauge, calcification gauge, and fluid tank.
     * @param graphics GUI graphics wrapper
     * @param partialTick partial tick interpolation value
     * @param mouseX mouse x position
     * @param mouseY mouse y position
     */
    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY)
    {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // 500 heat fills the 76-pixel column, so 250 draws 38 pixels. Float math truncates toward
        // zero, and negatives draw nothing.
        int heat = Math.max(0, (int)(76.0F * this.f_97732_.getSystemHeat() / 500.0F));
        if(heat > 0)
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 13, this.f_97736_ + 70 + 76 - heat, 177, 1, 7, heat);

        // Multiplying before dividing keeps integer precision: a raw value of 50000 gives 29 of
        // the 58 pixels.
        int corrosion = Math.max(0, 58 * this.f_97732_.getCalcificationRaw() / 100000);
        if(corrosion > 0)
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 155, this.f_97736_ + 61 + 58 - corrosion, 187, 1, 7, corrosion);

        FluidStack water = this.f_97732_.getWaterFluid();
        // 10000 fills the 47-pixel tank, so 5000 gives 23. Any positive amount shows at least 1
        // pixel, and the height never exceeds 47.
        int waterHeight = this.f_97732_.getWaterAmount() <= 0 ? 0 : Math.max(1, Math.min(TANK_HEIGHT, this.f_97732_.getWaterAmount() * TANK_HEIGHT / 10000));
        // The tank bottom is fixed at y=202, so the fluid grows upward.
        renderTank(graphics, water, this.f_97735_ + 10, this.f_97736_ + 202 - waterHeight, waterHeight);

    }

    /**
     * Sends the matching tank or valve action to the menu.
     * @param mouseX mouse x position
     * @param mouseY mouse y position
     * @param button mouse button value
     * @return `true` when the click is handled
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button)
    {
        int action = getAction((int)(mouseX - this.f_97735_), (int)(mouseY - this.f_97736_));
        // getAction returns -1 when the point hits no button.
        if(action >= 0 && this.f_96541_ != null && this.f_96541_.f_91072_ != null)
        {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, action);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Renders a standard Forge tank fluid texture.
     */
    protected void renderTank(GuiGraphics graphics, FluidStack fluid, int x, int y, int height)
    {
        // An empty stack or zero height draws nothing and leaves the colour and scissor untouched.
        if(fluid.isEmpty() || height <= 0)
            return;

        IClientFluidTypeExtensions clientFluidType = IClientFluidTypeExtensions.of(fluid.getFluid());
        TextureAtlasSprite sprite = Minecraft.m_91087_()
                .m_91258_(InventoryMenu.f_39692_)
                .apply(clientFluidType.getStillTexture(fluid));
        int color = clientFluidType.getTintColor(fluid);
        // The tint is split into ARGB channels, with alpha in the top byte.
        float red = (float)(color >> 16 & 255) / 255.0F;
        float green = (float)(color >> 8 & 255) / 255.0F;
        float blue = (float)(color & 255) / 255.0F;
        float alpha = (float)(color >>> 24) / 255.0F;
        // A tint with no alpha byte, such as plain 0xRRGGBB, would be invisible, so zero alpha is
        // treated as opaque.
        if(alpha <= 0.0F)
            alpha = 1.0F;

        graphics.m_280246_(red, green, blue, alpha);
        // Scissoring clips the partial edge tiles to the tank rectangle. 75 pixels needs five
        // 16-pixel columns, and the last shows only 11 pixels.
        graphics.m_280588_(x, y, x + TANK_WIDTH, y + height);
        for(int cellX = x; cellX < x + TANK_WIDTH; cellX += 16)
            for(int cellY = y; cellY < y + height; cellY += 16)
                graphics.m_280159_(cellX, cellY, 0, 16, 16, sprite);
        // Scissor and colour are reset in this order after drawing, so later GUI draws are neither
        // clipped nor tinted.
        graphics.m_280618_();
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Shows tooltips for heat, calcification, tanks, and valve labels.
     * @param graphics GUI graphics wrapper
     * @param mouseX mouse x position
     * @param mouseY mouse y position
     */
    protected void renderAreaTooltips(GuiGraphics graphics, int mouseX, int mouseY)
    {
        int x = mouseX - this.f_97735_;
        int y = mouseY - this.f_97736_;
        // Areas are checked in order and the first match wins.
        if(inside(x, y, 12, 69, 20, 146))
            graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.SteamGenerator.gui.systemheat", this.f_97732_.getSystemHeat()), mouseX, mouseY);
        else if(inside(x, y, 155, 61, 161, 118))
            graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.SteamGenerator.gui.calcification.tooltip", this.f_97732_.getCalcificationPercent()), mouseX, mouseY);
        else if(inside(x, y, 91, 172, 149, 184))
            graphics.m_280557_(this.f_96547_, Component.m_237115_("ic2.SteamGenerator.gui.info.waterinput"), mouseX, mouseY);
        else if(inside(x, y, 31, 133, 141, 145))
            graphics.m_280557_(this.f_96547_, Component.m_237115_("ic2.SteamGenerator.gui.info.heatinput"), mouseX, mouseY);
        else if(inside(x, y, 22, 35, 63, 47))
            graphics.m_280557_(this.f_96547_, Component.m_237115_("ic2.SteamGenerator.gui.info.pressvalve"), mouseX, mouseY);
        else if(inside(x, y, 66, 25, 165, 57))
            graphics.m_280557_(this.f_96547_, Component.m_237115_("ic2.SteamGenerator.gui.info.fluidoutput"), mouseX, mouseY);
        else if(inside(x, y, 9, 154, 85, 202))
        {
            FluidStack fluid = this.f_97732_.getWaterFluid();
            // An empty tank shows no tooltip.
            if(!fluid.isEmpty())
                graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.gui.tooltip.fluid", fluid.getDisplayName(), fluid.getAmount()), mouseX, mouseY);
        }
    }

    /**
     * Converts the output mode id to its output label.
     * @param outputType output mode id
     * @return localized output label
     */
    protected static Component outputName(int outputType)
    {
        return switch(outputType)
        {
            case 0 -> Component.m_237115_("ic2.SteamGenerator.output.water");
            case 1 -> Component.m_237115_("ic2.SteamGenerator.output.destiwater");
            case 2 -> Component.m_237115_("ic2.SteamGenerator.output.steam");
            case 3 -> Component.m_237115_("ic2.SteamGenerator.output.hotsteam");
            default -> Component.m_237119_();
        };
    }

    /**
     * Converts screen-relative mouse position to the matching menu button action.
     * @param x screen-relative mouse x position
     * @param y screen-relative mouse y position
     * @return menu button action id, or `-1`
     */
    protected static int getAction(int x, int y)
    {
        // Buttons are 9 by 9 with inclusive bounds. Ids 0..3 run left to right at y=186, 4..7
        // right to left at y=162, 8..10 left to right at y=49, and 11..13 right to left at y=25.
        // The menu must read ids with this numbering.
        if(inside(x, y, 92, 186, 100, 194))
            return 0;
        if(inside(x, y, 102, 186, 110, 194))
            return 1;
        if(inside(x, y, 112, 186, 120, 194))
            return 2;
        if(inside(x, y, 122, 186, 130, 194))
            return 3;
        if(inside(x, y, 122, 162, 130, 170))
            return 4;
        if(inside(x, y, 112, 162, 120, 170))
            return 5;
        if(inside(x, y, 102, 162, 110, 170))
            return 6;
        if(inside(x, y, 92, 162, 100, 170))
            return 7;
        if(inside(x, y, 23, 49, 31, 57))
            return 8;
        if(inside(x, y, 33, 49, 41, 57))
            return 9;
        if(inside(x, y, 43, 49, 51, 57))
            return 10;
        if(inside(x, y, 43, 25, 51, 33))
            return 11;
        if(inside(x, y, 33, 25, 41, 33))
            return 12;
        if(inside(x, y, 23, 25, 31, 33))
            return 13;
        return -1;
    }

    /**
     * Checks whether a screen-relative point lies inside a rectangle.
     * @param x point x coordinate
     * @param y point y coordinate
     * @param minX rectangle minimum x
     * @param minY rectangle minimum y
     * @param maxX rectangle maximum x
     * @param maxY rectangle maximum y
     * @return whether the point is inside the rectangle
     */
    protected static boolean inside(int x, int y, int minX, int minY, int maxX, int maxY)
    {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }
}
