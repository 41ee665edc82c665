/*
 * Client screen for the block cutter menu. onClientSetup links BLOCK_CUTTER_MENU to it. The
 * background pass draws a charge gauge, a progress bar and, when isBladeTooWeak is true, a warning
 * sprite. m_88315_ then adds one hover tooltip at most. The warning tooltip is gated on the same
 * check as the sprite and covers its corner at 63,54, so it shows only while the sprite is
 * visible.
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

import sviluppatore.ic2.core.block.machine.BlockCutterMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class BlockCutterScreen extends AbstractContainerScreen<BlockCutterMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guiblockcutter.png");
    private static final int TEXT_COLOR = 0x404040;

    public BlockCutterScreen(BlockCutterMu menu, Inventory inventory, net.minecraft.network.chat.Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.BLOCK_CUTTER_MENU.get(),
                (menu, inventory, title) -> new BlockCutterScreen(menu, inventory, title)));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
        this.m_280072_(graphics, mouseX, mouseY);
        renderAreaTooltips(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // The scaled charge is clamped to 0..14. For 6, the fill covers panel rows 44..49 and
        // copies sprite rows 8..13 at u 176, so it rises from the bottom.
        int fuel = Math.max(0, Math.min(14, this.f_97732_.gaugeChargeScaled(14)));
        if (fuel > 0) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 26, this.f_97736_ + 36 + 14 - fuel, 176, 14 - fuel, 14, fuel);
        }

        // Progress is clamped to 0..46, and the drawn width is progress + 1. Values 1..46
        // therefore draw 2..47 pixels, and 0 draws nothing.
        int progress = Math.max(0, Math.min(46, this.f_97732_.gaugeProgressScaled(46)));
        if (progress > 0) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 55, this.f_97736_ + 33, 176, 14, progress + 1, 19);
        }

        if (this.f_97732_.isBladeTooWeak()) {
            // The 30 by 26 warning comes from v 34. Its tooltip bounds 63..93 by 54..80 are
            // inclusive, so they span 31 by 27.
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 63, this.f_97736_ + 54, 176, 34, 30, 26);
        }
    }

    protected void renderAreaTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = mouseX - this.f_97735_;
        int y = mouseY - this.f_97736_;

        if (inside(x, y, 70, 33, 85, 51)) {
            // This tooltip is drawn 15 pixels left of the cursor. The weak-blade tooltip is drawn
            // at the cursor itself.
            graphics.m_280557_(this.f_96547_, Component.m_237115_("ic2.BlockCutter.gui.bladeslot"), mouseX - 15, mouseY);
        } else if (this.f_97732_.isBladeTooWeak() && inside(x, y, 63, 54, 93, 80)) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_("ic2.BlockCutter.gui.bladetoweak"), mouseX, mouseY);
        }
    }

    /**
     * Both edges are included, so maxX and maxY themselves count as inside.
     */
    protected static boolean inside(int x, int y, int minX, int minY, int maxX, int maxY) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }
}
