/*
 * Client screen for the advanced miner menu. onClientSetup links ADVANCED_MINER_MENU to this
 * screen. The draw methods show the background, a charge gauge, the title, the filter mode and the
 * counter and layer text, all read from AdvMinerMu getters on each draw. Three switch rectangles,
 * measured from f_97735_/f_97736_, show hover tooltips in m_88315_ and send event ids 0, 1 and 2
 * through sendEvent on a left click in m_6375_. The rectangles are written out in both methods, so
 * a change to one must be copied to the other.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.machine.AdvMinerMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class AdvMinerScreen extends JeiScreen<AdvMinerMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guiadvminer.png");
    private static final int TEXT_COLOR = 0x20EB3E;

    public AdvMinerScreen(AdvMinerMu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The panel is 176 by 203. These two values size the background blit and centre the title.
        this.f_97726_ = 176;
        this.f_97727_ = 203;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread's queue instead of inside the
        // parallel setup handler.
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.ADVANCED_MINER_MENU.get(),
                (menu, inventory, title) -> new AdvMinerScreen(menu, inventory, title)));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);

        // When suppressSlotTooltip returns true, none of the switch tooltips is drawn, but
        // renderSlotTooltip at the end still runs.
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            this.m_280072_(graphics, mouseX, mouseY);

            int leftPos = this.f_97735_;
            int topPos = this.f_97736_;

            int relX = mouseX - leftPos;
            int relY = mouseY - topPos;

            // The bounds include both edges and are tested in order, so at most one tooltip shows.
            // The mode area (y 28..40) and the silk-touch area (y 45..59) share columns 129..138
            // but no rows.
            if (relX >= 134 && relX <= 167 && relY >= 102 && relY <= 114) {
                graphics.m_280557_(this.f_96547_, Component.m_237115_("ic2.AdvMiner.gui.switch.reset"), mouseX, mouseY);
            } else if (relX >= 124 && relX <= 138 && relY >= 28 && relY <= 40) {
                graphics.m_280557_(this.f_96547_, Component.m_237115_("ic2.AdvMiner.gui.switch.mode"), mouseX, mouseY);
            } else if (relX >= 129 && relX <= 149 && relY >= 45 && relY <= 59) {
                AdvMinerMu menu = f_97732_;
                // The isSilkTouch value is passed as a format argument, so the tooltip text
                // carries the current setting.
                graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.AdvMiner.gui.switch.silktouch", menu.isSilkTouch()), mouseX, mouseY);
            }
        }
        renderSlotTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);

        AdvMinerMu menu = this.f_97732_;

        Component modeText = Component.m_237115_(menu.isBlacklist() ? "ic2.AdvMiner.gui.mode.blacklist" : "ic2.AdvMiner.gui.mode.whitelist");
        graphics.m_280614_(this.f_96547_, modeText, 40, 31, TEXT_COLOR, false);

        // The arguments fill the translation in the order x counter, z counter, mine layer.
        Component infoText = Component.m_237110_(
                "ic2.AdvMiner.gui.info.minelevel",
                menu.getXCounter(),
                menu.getZCounter(),
                menu.getMineLayer()
        );
        graphics.m_280614_(this.f_96547_, infoText, 28, 105, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        AdvMinerMu menu = this.f_97732_;
        int maxFuelHeight = 14;
        // The scaled charge is clamped to 0..14 before use. A result of 20 draws the full 14 rows,
        // and -3 draws nothing.
        int fuelHeight = Math.max(0, Math.min(maxFuelHeight, menu.gaugeChargeScaled(maxFuelHeight)));
        if (fuelHeight > 0) {
            // The fill grows upward from panel row 67. For fuelHeight 5 it covers rows 62..66,
            // copied from sprite rows 9..13 at u 176.
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 9, this.f_97736_ + 67 - fuelHeight, 176, 14 - fuelHeight, 14, fuelHeight);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // handleSlotJeiMouseClicked sees the click first. When it returns true, neither the switch
        // areas nor super receive it.
        if (handleSlotJeiMouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0) {
            // mouseX is cast to int before the origin is subtracted, so the fraction is dropped
            // first.
            int relX = (int) mouseX - this.f_97735_;
            int relY = (int) mouseY - this.f_97736_;

            // These are the same rectangles, in the same order, as the tooltips. A hit sends its
            // id and consumes the click, and any other button goes straight to super.
            if (relX >= 134 && relX <= 167 && relY >= 102 && relY <= 114) {
                sendEvent(0);
                return true;
            } else if (relX >= 124 && relX <= 138 && relY >= 28 && relY <= 40) {
                sendEvent(1);
                return true;
            } else if (relX >= 129 && relX <= 149 && relY >= 45 && relY <= 59) {
                sendEvent(2);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * The event carries the menu's f_38840_ and the id. The screen changes no state of its own
     * here.
     */
    protected void sendEvent(int eventId) {
        Minecraft minecraft = Minecraft.m_91087_();
        // When f_91072_ is null, the click is still reported as handled but nothing is sent.
        if (minecraft.f_91072_ != null) {
            minecraft.f_91072_.m_105208_(f_97732_.f_38840_, eventId);
        }
    }
}
