/*
 * Client screen for the MagnetizerMu menu. onClientSetup binds it to
 * IC2Registries.MAGNETIZER_MENU. m_7286_ draws the panel and an upward-filling charge bar from
 * gaugeChargeScaled. m_280003_ prints the title and one status line whose text and colour depend
 * on IronFenceBlock.hasMetalShoes for the player taken from the inventory at construction.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.IronFenceBlock;
import sviluppatore.ic2.core.block.machine.MagnetizerMu;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Schermata GUI per il MagnetizerMu (Magnetizzatore IC2).
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class MagnetizerScreen extends AbstractContainerScreen<MagnetizerMu> {

    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guimagnetizer.png");
    private static final int TEXT_COLOR = 0x404040;
    /**
     * Used when hasMetalShoes is true; NO_METAL_SHOES_COLOR is used otherwise.
     */
    private static final int METAL_SHOES_COLOR = 0x40FF40;
    private static final int NO_METAL_SHOES_COLOR = 0xFF4040;

    /**
     * Captured once from the inventory passed to the constructor and read on every frame by
     * m_280003_.
     */
    protected Player player;

    public MagnetizerScreen(MagnetizerMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Set before the size fields so m_280003_ always has a player to pass to hasMetalShoes.
        this.player = playerInventory.f_35978_;
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    /**
     * Registra lo screen per il tipo magnetizerMenu ({@code MAGNETIZER_MENU}).
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The registration runs as queued work of the setup event, not inside the handler.
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.MAGNETIZER_MENU.get(), MagnetizerScreen::new));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
        // Same layering as the other screens: m_280273_, then super, then m_280072_ on top.
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Title centered
        graphics.m_280614_(this.f_96547_, this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);

        // Metal shoes status
        Component statusText = IronFenceBlock.hasMetalShoes(player)
                ? Component.m_237115_("ic2.Magnetizer.gui.hasMetalShoes")
                : Component.m_237115_("ic2.Magnetizer.gui.noMetalShoes");
        // hasMetalShoes is called a second time here for the colour. Text and colour agree only as
        // long as both calls give the same result within one frame.
        int color = IronFenceBlock.hasMetalShoes(player) ? METAL_SHOES_COLOR : NO_METAL_SHOES_COLOR;
        graphics.m_280614_(this.f_96547_, statusText, 18, 66, color, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);

        // Charge indicator
        int charge = Math.max(0, Math.min(14, f_97732_.gaugeChargeScaled(14)));
        if (charge > 0) {
            graphics.m_280218_(BACKGROUND,
                    f_97735_ + 7, f_97736_ + 42 - charge,
                    176, 14 - charge, 14, charge);
        }
    }
}
