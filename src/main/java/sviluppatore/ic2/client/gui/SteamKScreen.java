/*
 * Client-side screen for the SteamKineticMu menu, registered against STEAM_KINETIC_GENERATOR_MENU
 * during client setup. Each frame, m_88315_ calls m_280273_ and then the superclass pass, then
 * draws tooltips. The m_280072_ and area tooltips run only when suppressSlotTooltip is false, and
 * the slot tooltip always runs. The background pass draws the panel texture, an extra overlay when
 * the steam is not hot but a turbine is present, and a distilled-water tank whose fill height is
 * capped at 26 pixels. The label pass shows one status message chosen from the menu's turbine and
 * water flags.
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

import sviluppatore.ic2.core.block.kineticgenerator.SteamKineticMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class SteamKScreen extends JeiScreen<SteamKineticMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2",
            "textures/gui/guisteamkineticgenerator.png");
    private static final int ERROR_COLOR = 0xE4112C;
    private static final int INFO_COLOR = 0x20EB3E;
    /**
     * Height of a full tank in pixels; scaled never returns more than this, so the fill never
     * rises above y offset 21.
     */
    private static final int TANK_HEIGHT = 26;
    private static final int TANK_WIDTH = 26;

    /**
     * f_97726_ and f_97727_ are also the width and height of the texture region that m_7286_
     * copies, so changing them changes how much of the background appears.
     */
    public SteamKScreen(SteamKineticMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the work queue the setup event provides, instead
        // of running it inside the event handler itself.
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.STEAM_KINETIC_GENERATOR_MENU.get(),
                (menu, playerInventory, title) -> new SteamKScreen(menu, playerInventory, title)
        ));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // When suppressSlotTooltip is true at the mouse position, both m_280072_ and the area
        // tooltips are skipped; renderSlotTooltip runs either way, after them.
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            this.m_280072_(graphics, mouseX, mouseY);
            renderAreaTooltips(graphics, mouseX, mouseY);
        }
        renderSlotTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        super.m_280003_(graphics, mouseX, mouseY);
        // The three conditions exclude each other, so exactly one status message lands at y 55: no
        // turbine, turbine filled with water, or the active/waiting text with the KU output added
        // below at y 71.
        if(!this.f_97732_.hasTurbine())
            graphics.m_280614_(this.f_96547_, Component.m_237115_("ic2.SteamKineticGenerator.gui.error.noturbine"), 10, 55, ERROR_COLOR, false);
        if(this.f_97732_.isTurbineFilledWithWater() && this.f_97732_.hasTurbine())
            graphics.m_280614_(this.f_96547_, Component.m_237115_("ic2.SteamKineticGenerator.gui.error.filledupwithwater"), 10, 55, ERROR_COLOR, false);
        if(this.f_97732_.hasTurbine() && !this.f_97732_.isTurbineFilledWithWater()) {
            graphics.m_280614_(this.f_96547_, Component.m_237115_(this.f_97732_.isActive() ? "ic2.SteamKineticGenerator.gui.aktive" : "ic2.SteamKineticGenerator.gui.waiting"), 10, 55, INFO_COLOR, false);
            graphics.m_280614_(this.f_96547_, Component.m_237110_("ic2.SteamKineticGenerator.gui.turbine.ouput", this.f_97732_.getKUOutput()), 10, 71, INFO_COLOR, false);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
        // This copies a 30x26 region from u 176 of the same texture onto the panel at (110, 20);
        // renderAreaTooltips tests the same condition over the box 110..139 by 20..46 for its
        // warning tooltip.
        if(!this.f_97732_.isHotSteam() && this.f_97732_.hasTurbine()) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 110, this.f_97736_ + 20, 176, 0, 30, 26);
        }
        // The fill grows upward from y offset 47, e.g. 500 units scale to 13 pixels, so the tank
        // is drawn from offset 34 down to 47.
        int liquidHeight = scaled(this.f_97732_.getDistilledWaterAmount());
        if (liquidHeight > 0) {
            renderTank(graphics, this.f_97732_.getDistilledWaterFluid(), this.f_97735_ + 75, this.f_97736_ + 47 - liquidHeight, TANK_WIDTH, liquidHeight);
        }
    }

    protected void renderAreaTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        int localX = mouseX - this.f_97735_;
        int localY = mouseY - this.f_97736_;
        // Each branch returns early or is last, so at most one tooltip shows per frame. The
        // condensation warning comes first.
        if (!this.f_97732_.isHotSteam() && this.f_97732_.hasTurbine() &&  inside(localX, localY, 110, 20, 139, 46)) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_("ic2.SteamKineticGenerator.gui.condensationwarrning"), mouseX, mouseY);
            return;
        }
        // The slot hint appears only while no turbine is present. The fluid tooltip below appears
        // only while one is present, so these two never compete.
        if (!this.f_97732_.hasTurbine() && inside(localX, localY, 79, 25, 96, 42)) {
            graphics.m_280557_(this.f_96547_, Component.m_237115_("ic2.SteamKineticGenerator.gui.turbineslot"), mouseX, mouseY);
            return;
        }
        if(this.f_97732_.hasTurbine() && inside(localX, localY, 76, 21, 100, 46)) {
            FluidStack stack = this.f_97732_.getDistilledWaterFluid();
            // An empty tank shows no tooltip. A non-empty one is shifted 15 pixels left of the
            // cursor.
            if(!stack.isEmpty())
                graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.gui.tooltip.fluid", stack.getDisplayName(), stack.getAmount()), mouseX - 15, mouseY);
        }
    }

    /**
     * Maps a fluid amount to pixels against a 1000-unit full scale. Zero or less gives 0, any
     * positive amount gives at least 1, and anything over 1000 clamps at 26; e.g. 30 units give
     * 30*26/1000 = 0 by integer division, raised to 1, and 2000 units give 52, clamped to 26.
     */
    protected int scaled(int amount) {
        if(amount <= 0) return 0;
        return Math.max(1, Math.min(TANK_HEIGHT, amount * TANK_HEIGHT / 1000));
    }

    protected void renderTank(GuiGraphics graphics, FluidStack stack,
                              int x, int y, int width, int height) {
        // Nothing is drawn for an empty stack or a non-positive height, so callers may pass either
        // without checking.
        if (stack.isEmpty() || height <= 0) return;
        IClientFluidTypeExtensions props = IClientFluidTypeExtensions.of(stack.getFluid());
        // The fluid's still texture is looked up as a sprite in the atlas keyed by
        // InventoryMenu.f_39692_.
        TextureAtlasSprite sprite = Minecraft.m_91087_()
                .m_91258_(InventoryMenu.f_39692_)
                .apply(props.getStillTexture(stack));
        // The tint is unpacked as ARGB: red, green and blue from bits 16, 8 and 0, and alpha from
        // the top byte through an unsigned shift. A zero alpha is treated as fully opaque, so a
        // tint like 0x3F76E4 still draws, with r = 63/255.
        int tint = props.getTintColor(stack);
        float r = ((tint >> 16) & 0xFF) / 255.0F;
        float g = ((tint >> 8)  & 0xFF) / 255.0F;
        float b = ((tint)       & 0xFF) / 255.0F;
        float a = (tint >>> 24) / 255.0F;
        if (a <= 0) a = 1.0F;
        graphics.m_280246_(r, g, b, a);

        int tankBottomY = y + height;
        // The tile loop below places whole 16-pixel tiles that can reach above y and right of x +
        // width; the tank rectangle is passed to m_280588_ first, and m_280618_ follows the loop.
        graphics.m_280588_(x, y, x + width, tankBottomY);
        // Tiles are laid from the bottom up. With a bottom of 47 and y = 34, the first row starts
        // at 31; the next candidate, 15, is below the limit 34 - 15 = 19, so the loop stops. Each
        // row covers width 26 with tiles at x and x + 16.
        for (int ty = tankBottomY - 16; ty >= y - 15; ty -= 16) {
            for (int tx = x; tx < x + width; tx += 16) {
                graphics.m_280159_(tx, ty, 0, 16, 16, sprite);
            }
        }
        graphics.m_280618_();
        // Resets the color to white so that later draws on this graphics object are not tinted by
        // the fluid.
        graphics.m_280246_(1F, 1F, 1F, 1F);
    }

    /**
     * Both bounds are inclusive, so the box 110..139 is 30 pixels wide.
     */
    protected static boolean inside(int x, int y, int minX, int minY, int maxX, int maxY) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }
}
