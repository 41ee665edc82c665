/*
 * Client-side screen for PumpMu that draws a charge gauge, a progress arrow and a fluid tank over
 * guipump.png. Each frame, m_7286_ reads the gauge values and tank contents from the menu, clamps
 * them to pixel ranges and copies matching texture regions from u 176 onward. renderFluid fills
 * the tank bar with the fluid's tinted still sprite. m_88315_ shows the slot and tank tooltips
 * only when suppressSlotTooltip from JeiScreen returns false. onClientSetup binds the screen to
 * IC2Registries.PUMP_MENU.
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

import sviluppatore.ic2.core.block.machine.PumpMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class PumpScreen extends JeiScreen<PumpMu> {

    private static final ResourceLocation BACKGROUND
            = new ResourceLocation("ic2", "textures/gui/guipump.png");

    private static final int TEXT_COLOR = 0x404040;

    // Altezza in pixel della barra del fluido nel serbatoio
    private static final int TANK_HEIGHT = 47;

    public PumpScreen(PumpMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            this.m_280072_(guiGraphics, mouseX, mouseY);
            // Tooltip fluido solo quando non si mostra il tooltip di uno slot inventario.
            renderTankTooltip(guiGraphics, mouseX, mouseY);
        }
        // This call sits outside the check, so it runs whether or not the other tooltips were
        // suppressed.
        renderSlotTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // x centres the title: if m_92852_ returns 60 for it, x is (176 - 60) / 2 = 58.
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // Indicatore di carica: si riempie dal basso verso l'alto.
        int flame = Math.max(0, Math.min(14, this.f_97732_.gaugeChargeScaled(14)));
        if (flame > 0) {
            guiGraphics.m_280218_(BACKGROUND,
                    this.f_97735_ + 7, this.f_97736_ + 42 - flame,
                    176, 14 - flame, 14, flame);
        }

        // Freccia di avanzamento: va da sinistra a destra allungandosi.
        int progress = Math.max(0, Math.min(24, this.f_97732_.gaugeProgressScaled(24)));
        if (progress > 0) {
            guiGraphics.m_280218_(BACKGROUND,
                    this.f_97735_ + 36, this.f_97736_ + 34,
                    176, 14, progress + 1, 16);
        }

        FluidStack fluid = this.f_97732_.getTankFluid();
        int amount = this.f_97732_.getTankAmount();
        if (!fluid.isEmpty() && amount > 0) {
            // Fondo del serbatoio.
            guiGraphics.m_280218_(BACKGROUND,
                    this.f_97735_ + 70, this.f_97736_ + 16,
                    176, 30, 20, 55);

            // Barra fluido: riempita dal basso in proporzione alla quantità (su 8000 mB).
            int fh = Math.max(1, Math.min(TANK_HEIGHT, amount * TANK_HEIGHT / 8000));
            // The top is 20 + 47 - fh, so the bar's bottom stays at y 67 whatever its height.
            renderFluid(guiGraphics, fluid, this.f_97735_ + 74, this.f_97736_ + 20 + TANK_HEIGHT - fh, 12, fh);

            // Ridisegna sopra il fluido la parte del background del serbatoio.
            guiGraphics.m_280218_(BACKGROUND,
                    this.f_97735_ + 74, this.f_97736_ + 20,
                    176, 85, 12, TANK_HEIGHT);
        }
    }

    /**
     * Disegna la still-texture di un fluido applicando la sua tinta.
     */
    protected void renderFluid(GuiGraphics guiGraphics, FluidStack stack, int ax, int ay, int w, int h) {
        IClientFluidTypeExtensions fluidExt = IClientFluidTypeExtensions.of(stack.getFluid());
        TextureAtlasSprite sprite = Minecraft.m_91087_()
                .m_91258_(InventoryMenu.f_39692_)
                .apply(fluidExt.getStillTexture(stack));
        int tint = fluidExt.getTintColor(stack);

        // These lines split the ARGB tint into 0–1 channels. For 0xFF3F76E4 they give r 63/255, g
        // 118/255, b 228/255 and a 1, and the unsigned shift keeps alpha non-negative when the top
        // bit is set.
        float r = ((tint >> 16) & 0xFF) / 255.0f;
        float g = ((tint >> 8)  & 0xFF) / 255.0f;
        float b = ( tint        & 0xFF) / 255.0f;
        float a = (tint >>> 24) / 255.0f;
        // A tint with zero alpha is treated as opaque so the fluid is not drawn invisible.
        if (a <= 0.0f) a = 1.0f;

        guiGraphics.m_280246_(r, g, b, a);
        int bottom = ay + h;
        // m_280588_ is given the bar's corners before the tiles and is closed by m_280618_ after
        // them, because tiles are whole 16-pixel sprites.
        guiGraphics.m_280588_(ax, ay, ax + w, bottom);
        // The loop steps up from bottom - 16 while yy >= ay - 15. For h 23 it draws at bottom - 16
        // and bottom - 32, and the second tile starts above ay.
        for (int yy = bottom - 16; yy >= ay - 15; yy -= 16) {
            guiGraphics.m_280159_(ax, yy, 0, 16, 16, sprite);
        }
        guiGraphics.m_280618_();
        // The colour is reset to white so later draws in the same frame are not tinted.
        guiGraphics.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Tooltip dell'area del serbatoio: nome + mB.
     */
    protected void renderTankTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int rx = mouseX - this.f_97735_;
        int ry = mouseY - this.f_97736_;
        // Area del serbatoio (x 73-86, y 19-67).
        if (rx < 73 || rx > 86 || ry < 19 || ry > 67) return;

        FluidStack stack = this.f_97732_.getTankFluid();
        // The amount shown comes from the stack, not from getTankAmount, and unlike the drawing
        // code it is not checked for being above zero.
        if (!stack.isEmpty()) {
            guiGraphics.m_280557_(this.f_96547_,
                    Component.m_237110_("ic2.gui.tooltip.fluid",
                            stack.getDisplayName(), stack.getAmount()),
                    mouseX, mouseY);
        }
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // This is the same deferred registration as in the other screens, keyed to PUMP_MENU.
        event.enqueueWork(() -> MenuScreens.m_96206_(
                IC2Registries.PUMP_MENU.get(),
                (menu, playerInventory, title) -> new PumpScreen(menu, playerInventory, title)));
    }
}
