package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.machine.SorterMu;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Client-side screen for the sorting machine routing controls.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class SorterScreen extends AbstractContainerScreen<SorterMu>
{
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guisortingmachine.png");
    private static final int TEXT_COLOR = 0x404040;

    /**
     * Creates the sorter screen from its menu.
     * @param menu screen menu
     * @param playerInventory player inventory in the screen
     * @param title screen title
     */
    public SorterScreen(SorterMu menu, Inventory playerInventory, Component title)
    {
        super(menu, playerInventory, title);
        // 212 by 243 is the background region; the route sprites at u=212 and u=230 lie just right
        // of it.
        this.f_97726_ = 212;
        this.f_97727_ = 243;
    }

    /**
     * Registers this screen with the client menu registry.
     * @param event client setup event
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event)
    {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.SORTING_MACHINE_MENU.get(),
                (menu, playerInventory, title) -> new SorterScreen(menu, playerInventory, title)));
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
        renderRouteTooltips(graphics, mouseX, mouseY);
    }

    /**
     * Draws the screen title.
     * @param graphics GUI graphics wrapper
     * @param mouseX mouse x position
     * @param mouseY mouse y position
     */
    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY)
    {
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
    }

    /**
     * Draws route buttons and the energy gauge according to the current machine state.
     * @param graphics GUI graphics wrapper
     * @param partialTick partial tick interpolation value
     * @param mouseX mouse x position
     * @param mouseY mouse y position
     */
    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY)
    {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
        for(Direction side : Direction.values())
        {
            // Drawing, clicks and tooltips all derive the row and the action id from this int.
            // They must stay in step, and the id is compared with getDefaultRoute.
            int direction = side.m_122411_();
            // Rows are 20 pixels apart starting at 18, so index 5 gives a row at y=118.
            int y = 18 + direction * 20;
            // v=15 or v=33 selects the sprite for whether the side has an adjacent inventory.
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 60, this.f_97736_ + y, 212, this.f_97732_.hasAdjacentInventory(side) ? 15 : 33, 18, 18);
            // Only the row equal to getDefaultRoute gets the v=33 sprite.
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 43, this.f_97736_ + y, 230, this.f_97732_.getDefaultRoute() == direction ? 33 : 15, 18, 18);
        }
        // The value is clamped to 0..14, so an out-of-range gauge cannot draw a negative height or
        // spill past the 14-pixel bar.
        int charge = Math.max(0, Math.min(14, this.f_97732_.gaugeChargeScaled(14)));
        if(charge > 0)
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 171, this.f_97736_ + 233 - charge, 212, 14 - charge, 14, charge);
    }

    /**
     * Sends the clicked direction row to the menu as a button action.
     * @param mouseX mouse x position
     * @param mouseY mouse y position
     * @param button mouse button value
     * @return `true` when the click is handled
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button)
    {
        // Casting to int truncates the fractional mouse position.
        int x = (int)(mouseX - this.f_97735_);
        int y = (int)(mouseY - this.f_97736_);
        for(Direction side : Direction.values())
        {
            int direction = side.m_122411_();
            int rowY = 18 + direction * 20;
            // The hit area is x 43..61 and rowY..rowY+18, inclusive. Rows are 20 apart, so at most
            // one row matches.
            if(inside(x, y, 43, rowY, 61, rowY + 18) && this.f_96541_ != null && this.f_96541_.f_91072_ != null)
            {
                // The direction int is sent as the action id with f_38840_. The menu must use the
                // same numbering.
                this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, direction);
                // A handled click returns here, so super never sees it.
                return true;
            }
        }
        // Clicks outside every row go to the default handling.
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Shows the current route mode for the hovered route control.
     * @param graphics GUI graphics wrapper
     * @param mouseX mouse x position
     * @param mouseY mouse y position
     */
    protected void renderRouteTooltips(GuiGraphics graphics, int mouseX, int mouseY)
    {
        int x = mouseX - this.f_97735_;
        int y = mouseY - this.f_97736_;
        for(Direction side : Direction.values())
        {
            int direction = side.m_122411_();
            int rowY = 18 + direction * 20;
            if(inside(x, y, 43, rowY, 61, rowY + 18))
            {
                graphics.m_280557_(this.f_96547_, Component.m_237115_(this.f_97732_.getDefaultRoute() == direction ? "ic2.SortingMachine.default" : "ic2.SortingMachine.whitelist"), mouseX, mouseY);
                // Only the first matching row gets a tooltip.
                return;
            }
        }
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
        // All four bounds are inclusive, so a rectangle from 43 to 61 is 19 pixels wide.
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }
}
