/*
 * Client-side screen for the replicator menu. At client setup it registers itself as the screen
 * for `REPLICATOR_MENU`. It reads everything it draws from the menu in `f_97732_`: the pattern's
 * UU cost and progress, mode, charge gauge, fluid amount and selected pattern. It then draws the
 * background, gauges, tank, pattern item and status text. Clicks on five fixed regions become
 * numeric event ids, and matching regions give hover tooltips. All hit tests and draw offsets are
 * relative to `f_97735_`/`f_97736_`, so the same numbers serve both drawing and input.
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
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.machine.ReplicatorMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ReplicatorScreen extends JeiScreen<ReplicatorMu> {

    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guireplicator.png");

    private static final int TEXT_COLOR = 0x404040;
    private static final int WAITING_COLOR = 0xEBEB20;
    private static final int ACTIVE_COLOR = 0x20EB3E;
    private static final int TANK_HEIGHT = 47;

    public ReplicatorScreen(ReplicatorMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // `f_97726_` and `f_97727_` (176×184) are also the width and height used to blit the
        // background in `m_7286_` and to centre the title in `m_280003_`.
        this.f_97726_ = 176;
        this.f_97727_ = 184;
        this.f_97731_ = 92;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // `enqueueWork` defers the registration so it runs on the main thread instead of during
        // parallel mod setup.
        event.enqueueWork(() -> MenuScreens.m_96206_(
                IC2Registries.REPLICATOR_MENU.get(),
                ReplicatorScreen::new
        ));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Order matters: the pattern item is drawn after `super` so it sits on top, and hover
        // tooltips are drawn last. `renderSlotTooltip` runs whether or not `suppressSlotTooltip`
        // blocks the other two tooltip passes.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTicks);
        this.renderPattern(graphics);
        if (!this.suppressSlotTooltip(mouseX, mouseY)) {
            this.m_280072_(graphics, mouseX, mouseY);
            this.renderAreaTooltip(graphics, mouseX, mouseY);
        }
        this.renderSlotTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title is centred horizontally: with `f_97726_` 176 and a text width of 60, x = (176
        // - 60) / 2 = 58.
        graphics.m_280614_(
                this.f_96547_,
                this.f_96539_,
                (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2,
                6,
                TEXT_COLOR,
                false
        );

        // Progress stays 0 when the pattern UU is 0, which avoids a division by zero. Otherwise it
        // is processed / pattern as a rounded percentage, capped at 100: 0.3 of 1.2 gives 25.
        int uuBar = 0;
        double meter = this.f_97732_.getPatternUu();
        if (meter != 0.0) {
            uuBar = Math.min((int) Math.round(100.0 * this.f_97732_.getUuProcessed() / meter), 100);
        }

        // Only the three listed modes draw text; STOPPED shows a translated waiting message
        // instead of the percentages.
        switch (this.f_97732_.getMode()) {
            case STOPPED -> graphics.m_280614_(
                    this.f_96547_,
                    Component.m_237115_("ic2.Replicator.gui.info.Waiting"),
                    54,
                    41,
                    WAITING_COLOR,
                    false
            );

            case SINGLE -> {
                graphics.m_280056_(this.f_96547_, "UU:" + uuBar + "%", 51, 41, ACTIVE_COLOR, false);
                graphics.m_280056_(this.f_96547_, "FE:" + 0 + "%", 92, 41, ACTIVE_COLOR, false);
                graphics.m_280056_(this.f_96547_, ">", 134, 40, ACTIVE_COLOR, false);
            }

            case CONTINUOUS -> {
                graphics.m_280056_(this.f_96547_, "UU:" + uuBar + "%", 51, 41, ACTIVE_COLOR, false);
                graphics.m_280056_(this.f_96547_, "FE:" + 0 + "%", 92, 41, ACTIVE_COLOR, false);
                graphics.m_280056_(this.f_96547_, ">>", 130, 41, ACTIVE_COLOR, false);
            }
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTicks, int mouseX, int mouseY) {
        graphics.m_280218_(
                BACKGROUND,
                this.f_97735_,
                this.f_97736_,
                0,
                0,
                this.f_97726_,
                this.f_97727_
        );

        // The gauge is clamped to 0..14 pixels and drawn bottom-up. Both the screen y (97 -
        // charge) and the texture v (14 - charge) shift by the same amount, so charge 5 draws
        // texture rows 9–13 at `f_97736_` + 92..96.
        int charge = Math.max(0, Math.min(14, this.f_97732_.gaugeChargeScaled(14)));
        if (charge > 0) {
            graphics.m_280218_(
                    BACKGROUND,
                    this.f_97735_ + 132,
                    this.f_97736_ + 97 - charge,
                    176,
                    14 - charge,
                    14,
                    charge
            );
        }

        int fluidAmount = this.f_97732_.getFluidAmount();
        // The tank frame, fluid and overlay are skipped entirely when the tank is empty.
        if (fluidAmount > 0) {
            graphics.m_280218_(
                    BACKGROUND,
                    this.f_97735_ + 27,
                    this.f_97736_ + 30,
                    176,
                    15,
                    20,
                    55
            );

            // Height is at least 1 so any nonzero amount stays visible, and at most `TANK_HEIGHT`
            // so the fluid never overflows the 47-pixel tank.
            int fluidHeight = Math.max(1, Math.min(TANK_HEIGHT, this.f_97732_.gaugeFluidScaled(TANK_HEIGHT)));
            FluidStack fluid = new FluidStack(IC2Registries.UU_MATTER_SOURCE.get(), fluidAmount);
            this.renderFluid(graphics, fluid, this.f_97735_ + 31, this.f_97736_ + 34 + TANK_HEIGHT - fluidHeight, 12, fluidHeight);
            // The overlay is blitted after the fluid so its markings sit over the fluid texture.
            graphics.m_280218_(
                    BACKGROUND,
                    this.f_97735_ + 31,
                    this.f_97736_ + 34,
                    176,
                    70,
                    12,
                    TANK_HEIGHT
            );
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int btn) {
        // Slot clicks handled by `handleSlotJeiMouseClicked` take priority over the button
        // regions.
        if (this.handleSlotJeiMouseClicked(mouseX, mouseY, btn)) {
            return true;
        }

        int x = (int) mouseX - this.f_97735_;
        int y = (int) mouseY - this.f_97736_;
        int eventID = -1;

        // Regions map to ids 0, 1, 3, 4 and 5; bounds are inclusive, as in `inside`. No region
        // yields 2.
        if (inside(x, y, 80, 16, 88, 33)) {
            eventID = 0;

        } else if (inside(x, y, 109, 16, 117, 33)) {
            eventID = 1;

        } else if (inside(x, y, 75, 82, 90, 97)) {
            eventID = 3;

        } else if (inside(x, y, 92, 82, 107, 97)) {
            eventID = 4;

        } else if (inside(x, y, 109, 82, 124, 97)) {
            eventID = 5;
        }

        // The id is sent through `f_91072_.m_105208_` with the menu's `f_38840_`. If either
        // `f_96541_` or `f_91072_` is null, the click falls through to `super` like a miss.
        if (eventID >= 0 && this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
            this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, eventID);
            return true;
        }

        return super.m_6375_(mouseX, mouseY, btn);
    }

    protected void renderPattern(GuiGraphics graphics) {
        ItemStack itemStack = this.f_97732_.getSelectedPattern();
        if (!itemStack.m_41619_()) {
            graphics.m_280480_(itemStack, this.f_97735_ + 91, this.f_97736_ + 17);
        }
    }

    protected void renderAreaTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = mouseX - this.f_97735_;
        int y = mouseY - this.f_97736_;
        Component component = null;

        // The checks run in order and the first match wins. The tank tooltip shows only when there
        // is fluid. The button areas here are one pixel larger on each side than the click areas
        // in `m_6375_`.
        if (inside(x, y, 30, 33, 43, 81) && this.f_97732_.getFluidAmount() > 0) {
            component = Component.m_237110_(
                    "ic2.gui.tooltip.fluid.compact",
                    Component.m_237115_("fluid_type.ic2.uumatter"),
                    this.f_97732_.getFluidAmount()
            );

        } else if (inside(x, y, 74, 81, 91, 98)) {
            component = Component.m_237115_("ic2.Replicator.gui.info.Stop");

        } else if (inside(x, y, 92, 81, 108, 98)) {
            component = Component.m_237115_("ic2.Replicator.gui.info.single");

        } else if (inside(x, y, 109, 81, 125, 98)) {
            component = Component.m_237115_("ic2.Replicator.gui.info.repeat");

        } else if (inside(x, y, 80, 16, 88, 33)) {
            component = Component.m_237115_("ic2.Replicator.gui.info.last");

        } else if (inside(x, y, 109, 16, 117, 33)) {
            component = Component.m_237115_("ic2.Replicator.gui.info.next");

        } else if (inside(x, y, 90, 16, 107, 33)) {
            // Hovering the pattern slot shows nothing when no pattern is selected. Otherwise it
            // shows the item name plus its UU and EU cost, formatted to 4 digits by `toSiString`.
            ItemStack itemStack = this.f_97732_.getSelectedPattern();
            if (!itemStack.m_41619_()) {
                String uuVal = toSiString(this.f_97732_.getPatternUu(), 4) + Component.m_237115_("ic2.generic.text.bucketUnit").getString();
                String euVal = toSiString(this.f_97732_.getPatternEu(), 4) + Component.m_237115_("ic2.generic.text.EU").getString();
                component = Component.m_237110_("ic2.Replicator.gui.pattern.tooltip", itemStack.m_41786_(), uuVal, euVal);
            }
        }

        if (component != null) {
            graphics.m_280557_(this.f_96547_, component, mouseX, mouseY);
        }
    }

    protected void renderFluid(GuiGraphics graphics, FluidStack fluid, int x, int y, int maxWidth, int maxHeight) {
        IClientFluidTypeExtensions props = IClientFluidTypeExtensions.of(fluid.getFluid());
        TextureAtlasSprite fluidAtlas = Minecraft.m_91087_()
                .m_91258_(InventoryMenu.f_39692_)
                .apply(props.getStillTexture(fluid));

        // The tint is unpacked as ARGB. A zero alpha byte is treated as fully opaque, so a tint
        // given as plain RGB such as 0x3F76E4 still shows.
        int color = props.getTintColor(fluid);
        float red = (float) (color >> 16 & 255) / 255.0F;
        float green = (float) (color >> 8 & 255) / 255.0F;
        float blue = (float) (color & 255) / 255.0F;
        float alpha = (float) (color >>> 24) / 255.0F;
        if (alpha <= 0.0F) {
            alpha = 1.0F;
        }

        graphics.m_280246_(red, green, blue, alpha);
        int yEnd = y + maxHeight;
        graphics.m_280588_(x, y, x + maxWidth, yEnd);

        // Tile the sprite upwards from the bottom edge, clipped by the scissor area
        for (int fillY = yEnd - 16; fillY >= y - 15; fillY -= 16) {
            graphics.m_280159_(x, fillY, 0, 16, 16, fluidAtlas);
        }

        graphics.m_280618_();
        // The shader colour is reset to white so later draws are not tinted by the fluid colour.
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    }

    protected static boolean inside(int x, int y, int x1, int y1, int x2, int y2) {
        // Both corners are inclusive: `inside(80, 16, 80, 16, 88, 33)` and `inside(88, 33, 80, 16,
        // 88, 33)` are both true.
        return x >= x1 && x <= x2 && y >= y1 && y <= y2;
    }

    // Formats a value with an SI prefix, rounded to the given number of significant digits
    protected static String toSiString(double value, int maximumTotalFractionDigits) {
        // Zero and NaN return early because `log10` below would give -infinity or NaN. Every
        // result ends with a space, followed by the prefix when one is chosen.
        if (value == 0.0) {
            return "0 ";
        }
        if (Double.isNaN(value)) {
            return "NaN ";
        }

        String sign = "";
        double scale;
        String prefix;
        if (value < 0.0) {
            sign = "-";
            value = -value;
        }

        if (Double.isInfinite(value)) {
            return sign + "\u221e ";
        }

        // Values ≥ 1 use the prefix for floor(log10 / 3): 2500 gives exponent 1, scale 1/1000,
        // prefix "k". Smaller values use ceil(-log10 / 3): 0.005 gives exponent 1, scale 1000,
        // prefix "m".
        if (Math.log10(value) >= 0.0) {
            int exponent = (int) Math.floor(Math.log10(value) / 3.0);
            scale = 1.0 / Math.pow(10.0, exponent * 3.0);
            prefix = switch (exponent) {
                case 0 -> "";
                case 1 -> "k";
                case 2 -> "M";
                case 3 -> "G";
                case 4 -> "T";
                case 5 -> "P";
                case 6 -> "E";
                case 7 -> "Z";
                case 8 -> "Y";
                default -> "E" + String.valueOf(exponent * 3);
            };
        } else {
            int exponent = (int) Math.ceil(-Math.log10(value) / 3.0);
            scale = 1.0 / Math.pow(10.0, -exponent * 3.0);
            prefix = switch (exponent) {
                case 0 -> "";
                case 1 -> "m";
                case 2 -> "\u00B5";
                case 3 -> "n";
                case 4 -> "p";
                case 5 -> "f";
                case 6 -> "a";
                case 7 -> "z";
                case 8 -> "y";
                default -> "E-" + String.valueOf(exponent * 3);
            };
        }

        // The scaled value is split into whole and fractional parts. `places` counts whole digits,
        // and the fraction gets 10^(digits - places) steps: 2.5 with 4 digits gives whole 2,
        // `fused` round(0.5 × 1000) = 500.
        value *= scale;
        int wholePart = (int) Math.floor(value);
        value -= (double) wholePart;
        int places = wholePart <= 0 ? 1 : 1 + (int) Math.floor(Math.log10(wholePart));
        scale = Math.pow(10.0, maximumTotalFractionDigits - places);
        int fused = (int) Math.round(value * scale);
        // Rounding can carry into the whole part. 9.99996 gives `fused` round(999.96) = 1000, so
        // whole becomes 10 and `fused` 0, and the result is "10 ".
        if (fused >= scale) {
            wholePart++;
            fused = (int) ((double) fused - scale);
            places = wholePart <= 0 ? 1 : 1 + (int) Math.floor(Math.log10(wholePart));
        }

        String unit = sign;
        unit = unit + Integer.toString(wholePart);
        if (maximumTotalFractionDigits > places && fused != 0) {
            String fusedString = Integer.toString(fused);
            int realend = fusedString.length();

            int pad;
            // Trailing zeros are dropped from `fused` while `pad` tracks how many fraction places
            // remain. "500" with `pad` 3 ends as "5" with `pad` 1, giving "2.5 k".
            for (pad = maximumTotalFractionDigits - places; pad > 0 && fusedString.charAt(realend - 1) == '0'; --realend) {
                --pad;
            }

            unit = unit + ".";
            // Leading zeros are restored when `fused` has fewer digits than its places: 1.05 gives
            // `fused` 50, trimmed to "5" with `pad` 2, so one "0" is inserted, giving "1.05".
            unit = unit + "0".repeat(Math.max(0, pad - realend));
            unit = unit + fusedString.substring(0, realend);

            while (unit.endsWith("0")) {
                unit = unit.substring(0, unit.length() - 1);
            }

            if (unit.endsWith(".")) {
                unit = unit.substring(0, unit.length() - 1);
            }
        }

        unit = unit + " ";
        unit = unit + prefix;
        return unit;
    }
}
