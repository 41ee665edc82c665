/*
 * Client screen for the fluid regulator menu. It shows a charge gauge, a tank gauge scaled against
 * a fixed 10000 capacity, and the configured output in mB with its time unit. It also turns clicks
 * on ten small buttons into action indices sent through the menu. m_6375_ calls
 * handleSlotJeiMouseClicked first, then maps the click position with getAction and sends the
 * index. renderTank, scaled and inside are shared helpers for the gauges, the tank tooltip and the
 * buttons, and the tooltip shows the display name and amount of the FluidStack read from
 * FluidRegMu.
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

import sviluppatore.ic2.core.block.machine.FluidRegMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class FluidRegScreen extends JeiScreen<FluidRegMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guifluidregulator.png");
    private static final int TEXT_COLOR = 2157374;
    private static final int TANK_WIDTH = 12;
    private static final int TANK_HEIGHT = 47;

    public FluidRegScreen(FluidRegMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97726_ = 176;
        // The height is 184, taller than the other screens here, with width 176; both feed the
        // background draw and the title centering.
        this.f_97727_ = 184;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Binds FLUID_REGULATOR_MENU to a factory for this screen, queued through enqueueWork
        // during client setup.
        event.enqueueWork(() -> MenuScreens.m_96206_(
                IC2Registries.FLUID_REGULATOR_MENU.get(),
                (menu, playerInventory, title) -> new FluidRegScreen(menu, playerInventory, title)));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            this.m_280072_(graphics, mouseX, mouseY);
            int x = mouseX - this.f_97735_;
            int y = mouseY - this.f_97736_;

            // The hit box 81..94 by 37..85 covers the tank column drawn at x 82 from y 38 down to
            // 85, and inside treats its edges as inclusive.
            if (inside(x, y, 81, 37, 94, 85)) {
                FluidStack stack = this.f_97732_.getFluid();
                // An empty stack gives no tooltip, even when hovered.
                if (!stack.isEmpty()) {
                    graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.gui.tooltip.fluid", stack.getDisplayName(), stack.getAmount()), mouseX, mouseY);
                }
            }
        }
        renderSlotTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, 4210752, false);
        // The number and the resolved mb string are joined into one String, so the unit always
        // follows the value directly.
        graphics.m_280056_(this.f_96547_, this.f_97732_.getOutputMb() + Component.m_237115_("ic2.generic.text.mb").getString(), 105, 57, TEXT_COLOR, false);
        // Mode 0 shows the per-second unit and 1 the per-tick unit; any other value draws the
        // component from m_237119_ at the same spot.
        var mode = switch (this.f_97732_.getMode()) {
            case 0 -> Component.m_237115_("ic2.generic.text.sec");
            case 1 -> Component.m_237115_("ic2.generic.text.tick");
            default -> Component.m_237119_();
        };
        graphics.m_280614_(this.f_96547_, mode, 145, 57, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);

        // A charge level of 0.5 rounds to 7 pixels, drawn from y 45 with source row 7, so the bar
        // grows upward from 52; nothing is drawn at 0.
        int chargeLevel = Math.round(this.f_97732_.getChargeLevel() * 14);
        if (chargeLevel > 0) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 9, this.f_97736_ + 52 - chargeLevel, 176, 14 - chargeLevel, 14, chargeLevel);
        }

        // The capacity here is the fixed 10000 passed to scaled, not a value read from the menu.
        int liquidHeight = scaled(this.f_97732_.getFluidAmount(), 10000, TANK_HEIGHT);
        if (liquidHeight > 0) {
            // The fluid's top is 85 - height so it rests on the bottom of the 47-pixel tank; the
            // overlay drawn next starts at 38, and 38 + 47 = 85.
            renderTank(graphics, this.f_97732_.getFluid(), this.f_97735_ + 82, this.f_97736_ + 85 - liquidHeight, liquidHeight);
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 82, this.f_97736_ + 38, 179, 74, TANK_WIDTH, TANK_HEIGHT);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // When handleSlotJeiMouseClicked reports the click handled, this returns first, so the
        // same click never also triggers a button.
        if (handleSlotJeiMouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        int action = getAction((int) (mouseX - this.f_97735_), (int) (mouseY - this.f_97736_));
        // The action is sent only when f_96541_ and its f_91072_ are present; otherwise the click
        // falls through to super.
        if (action >= 0 && this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, action);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    protected void renderTank(GuiGraphics graphics, FluidStack stack, int x, int y, int height) {
        // Empty stacks and non-positive heights return before any texture lookup or color change.
        if (stack.isEmpty() || height <= 0) {
            return;
        }
        IClientFluidTypeExtensions extensions = IClientFluidTypeExtensions.of(stack.getFluid());
        @SuppressWarnings("deprecation")
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_)
                .apply(extensions.getStillTexture(stack));
        int tint = extensions.getTintColor(stack);
        float red = ((tint >> 16) & 0xFF) / 255f;
        float green = ((tint >> 8) & 0xFF) / 255f;
        float blue = (tint & 0xFF) / 255f;
        float alpha = (tint >>> 24) / 255f;
        if (alpha <= 0f) {
            alpha = 1f;
        }
        graphics.m_280246_(red, green, blue, alpha);
        graphics.m_280588_(x, y, x + TANK_WIDTH, y + height);
        // Only one column of 16-pixel tiles is drawn, starting at x, while the width given to
        // m_280588_ is the 12-pixel TANK_WIDTH, narrower than a tile.
        for (int drawY = y; drawY < y + height; drawY += 16) {
            graphics.m_280159_(x, drawY, 0, 16, 16, sprite);
        }
        graphics.m_280618_();
        graphics.m_280246_(1f, 1f, 1f, 1f);
    }

    /**
     * Scales amount into 0..maximum: 5000 of 10000 into 47 gives 5000*47/10000 = 23 after integer
     * division, while 100 gives 0 but is raised to 1 so any fluid stays visible. A non-positive
     * amount or capacity gives 0, and the result never exceeds maximum.
     */
    protected static int scaled(int amount, int capacity, int maximum) {
        if (amount <= 0 || capacity <= 0) {
            return 0;
        }
        return Math.max(1, Math.min(maximum, amount * maximum / capacity));
    }

    /**
     * Maps a screen-relative point to a button index: 0..3 run left to right along the row at y
     * 68..76, and 4..7 run right to left along the row at 44..52. 8 and 9 are the wider boxes at x
     * 151..161 on the upper and lower rows. The first match wins, and -1 means no button.
     */
    protected static int getAction(int x, int y) {
        if (inside(x, y, 102, 68, 110, 76)) return 0;
        if (inside(x, y, 112, 68, 120, 76)) return 1;
        if (inside(x, y, 122, 68, 130, 76)) return 2;
        if (inside(x, y, 132, 68, 140, 76)) return 3;
        if (inside(x, y, 132, 44, 140, 52)) return 4;
        if (inside(x, y, 122, 44, 130, 52)) return 5;
        if (inside(x, y, 112, 44, 120, 52)) return 6;
        if (inside(x, y, 102, 44, 110, 52)) return 7;
        if (inside(x, y, 151, 44, 161, 52)) return 8;
        if (inside(x, y, 151, 68, 161, 76)) return 9;
        return -1;
    }

    protected static boolean inside(int x, int y, int minX, int minY, int maxX, int maxY) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }
}
