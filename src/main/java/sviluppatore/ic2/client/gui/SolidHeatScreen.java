package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.heatgenerator.SolidHeatMu;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Client-side screen that draws the solid heat generator GUI and its heat/fuel indicators.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class SolidHeatScreen extends JeiScreen<SolidHeatMu>
{
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guisolidheatgenerator.png");
    private static final int TITLE_COLOR = 0x404040;
    private static final int INFO_COLOR = 0x57C4DA;

    /**
     * Creates the generator screen from its menu.
     * @param menu screen menu
     * @param playerInventory player inventory in the screen
     * @param title screen title
     */
    public SolidHeatScreen(SolidHeatMu menu, Inventory playerInventory, Component title)
    {
        super(menu, playerInventory, title);
        // 176 by 166 is the region copied from the texture at 0,0 in m_7286_, and the fuel sprite
        // sits at u=176, just right of it. Changing these moves both.
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    /**
     * Registers this screen with the client menu registry.
     * @param event client setup event
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event)
    {
        // Forge runs setup handlers in parallel, so the registration is queued with enqueueWork to
        // run on the main thread.
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.SOLID_HEAT_GENERATOR_MENU.get(),
                (menu, playerInventory, title) -> new SolidHeatScreen(menu, playerInventory, title)));
    }

    /**
     * Renders all screen layers.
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
        // The slot tooltip and the heat tooltip are skipped together; renderSlotTooltip below runs
        // either way.
        if(!suppressSlotTooltip(mouseX, mouseY))
        {
            this.m_280072_(graphics, mouseX, mouseY);
            // Hit tests use coordinates relative to the screen's top-left. Bounds are inclusive,
            // so the heat area is 81 by 15 pixels.
            int x = mouseX - this.f_97735_;
            int y = mouseY - this.f_97736_;
            // Explain the numeric heat readout.
            if(x >= 48 && x <= 128 && y >= 65 && y <= 79)
                graphics.m_280557_(this.f_96547_, Component.m_237115_("ic2.SolidHeatGenerator.gui.tooltipheat"), mouseX, mouseY);
        }
        renderSlotTooltip(graphics, mouseX, mouseY);

    }

    /**
     * Draws screen text.
     * @param graphics GUI graphics wrapper
     * @param mouseX mouse x position
     * @param mouseY mouse y position
     */
    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY)
    {
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 4, TITLE_COLOR, false);
        String information = this.f_97732_.getTransmitHeat() + " / " + this.f_97732_.getMaxHeat();
        graphics.m_280056_(this.f_96547_, information, (this.f_97726_ - this.f_96547_.m_92895_(information)) / 2, 70, INFO_COLOR, false);
    }

    /**
     * Draws the background texture and fuel gauge.
     * @param graphics GUI graphics wrapper
     * @param partialTick partial tick interpolation value
     * @param mouseX mouse x position
     * @param mouseY mouse y position
     */
    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY)
    {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // With no fuel, nothing is drawn over the background.
        if(this.f_97732_.getFuel() > 0)
        {
            // The gauge grows up from the bottom of a 12-pixel column and is drawn 2 pixels taller
            // than the scaled value. For scaledFuel 6 it is drawn at y+35 from v=6, 8 high; for 12
            // it is drawn at y+29 from v=0, 14 high.
            int scaledFuel = this.f_97732_.gaugeFuelScaled(12) ;
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 81, this.f_97736_ + 29 + 12 - scaledFuel, 176, 12 - scaledFuel, 14, scaledFuel + 2);
        }
    }
}
