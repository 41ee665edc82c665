/*
 * Client screen for KineticGenMu, registered against KINETIC_GENERATOR_MENU during client setup.
 * Each frame, m_88315_ runs the base rendering and then passes the bufferFE text to m_280557_ when
 * the cursor is inside a fixed rectangle. m_280003_ writes the centred title and the rounded
 * production figure. m_7286_ draws the BACKGROUND texture plus a bar whose width comes from the
 * menu's gaugeStorageScaled(58).
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.generator.KineticGenMu;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Client-only and registered on the mod bus, which is where FMLClientSetupEvent is posted.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class KineticGenScreen extends AbstractContainerScreen<KineticGenMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guikineticgenerator.png");
    private static final int TITLE_COLOR = 0x404040;
    private static final int TEXT_COLOR = 0x20EB3E;

    public KineticGenScreen(KineticGenMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread, because client setup events may
        // run in parallel with other mods.
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.KINETIC_GENERATOR_MENU.get(), (menu, inventory, title) -> new KineticGenScreen(menu, inventory, title)));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);

        // Cursor position relative to the screen origin. The window 59..116 by 33..46 is inclusive
        // at both ends, so relX 116 still matches.
        int relX = mouseX - this.f_97735_;
        int relY = mouseY - this.f_97736_;

        if (relX >= 59 && relX <= 116 && relY >= 33 && relY <= 46) {
            // The energy value is cast to int, which drops any fraction: 1234.9 shows as 1234.
            graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.generic.text.bufferFE", (int) this.f_97732_.getEnergy()), mouseX, mouseY);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 4, TITLE_COLOR, false);
        // Rounds to one decimal place: 12.345 gives round(123.45) = 123, then 12.3.
        double production = Math.round(this.f_97732_.getProduction() * 10.0) / 10.0;
        graphics.m_280614_(this.f_96547_, Component.m_237110_("ic2.KineticGenerator.gui.Output", production), 42, 52, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // Bar width in pixels out of 58. The 8-pixel-high strip is taken from texture offset
        // 179,18 and placed 62,36 from the origin.
        int scaled = this.f_97732_.gaugeStorageScaled(58);
        graphics.m_280218_(BACKGROUND, this.f_97735_ + 62, this.f_97736_ + 36, 179, 18, scaled, 8);
    }
}
