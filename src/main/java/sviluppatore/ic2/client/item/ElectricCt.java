/*
 * Rewrites tooltips of items whose registry namespace is ic2. During client setup it adds a
 * tooltip listener, and that listener removes any line beginning with "energy:". If the stack
 * exposes an ItemEnergy through the Forge energy capability with a positive capacity, the listener
 * appends one localized line showing stored and maximum energy, each scaled by toSiString to a
 * metric prefix and three significant digits.
 */
package sviluppatore.ic2.client.item;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;

import sviluppatore.ic2.core.energy.ItemEnergy;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ElectricCt {
    protected ElectricCt() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The class itself listens on the mod bus, but tooltip events fire on the game bus, so the
        // listener is added there. LOWEST priority makes it run after other listeners, letting it
        // strip "energy:" lines they added.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, ElectricCt::onItemTooltip);
    }

    protected static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Stacks whose id is missing or whose m_135827_() is not "ic2" keep their tooltip
        // unchanged.
        if (id == null || !"ic2".equals(id.m_135827_())) {
            return;
        }
        // Removal happens before the capability check, so an ic2 item with no usable storage still
        // loses its "energy:" lines and gets no replacement.
        event.getToolTip().removeIf(ElectricCt::isRawEnergyTagLine);
        // Only an ItemEnergy counts; another energy capability implementation maps to null and
        // ends processing below.
        ItemEnergy storage = stack.getCapability(ForgeCapabilities.ENERGY)
            .resolve()
            .filter(ItemEnergy.class::isInstance)
            .map(ItemEnergy.class::cast)
            .orElse(null);
        if (storage == null || storage.getMaxEnergyStored() <= 0) {
            return;
        }
        // The line uses translation key ic2.tooltip.energy with two arguments, stored then
        // maximum, and ChatFormatting.GRAY is applied through m_130940_.
        event.getToolTip().add(Component.m_237110_(
            "ic2.tooltip.energy",
            toSiString(storage.getEnergyStored(), 3), toSiString(storage.getMaxEnergyStored(), 3)
        ).m_130940_(ChatFormatting.GRAY));
    }

    protected static boolean isRawEnergyTagLine(Component component) {
        String text = component.getString().trim();
        // The check ignores case and looks only at the first seven characters of the trimmed text.
        // Text shorter than "energy:" never matches.
        return text.regionMatches(true, 0, "energy:", 0, 7);
    }

    // Formats a value with an SI prefix, rounded to the given number of significant digits.
    protected static String toSiString(double value, int digits) {
        if (value == 0.0) {
            return "0 ";
        } else if (Double.isNaN(value)) {
            return "NaN ";
        } else {
            String prefix = "";
            // The sign is split off first so log10 below always sees a positive number. Negative
            // infinity therefore prints as "-∞ ".
            if (value < 0.0) {
                prefix = "-";
                value = -value;
            }

            if (Double.isInfinite(value)) {
                return prefix + "\u221e ";
            } else {
                double factor;
                String si;
                double log = Math.log10(value);
                if (log >= 0.0) {
                    // floor(log/3) picks the power of 1000. For example, 12345 has log 4.09,
                    // giving group 1, factor 0.001 and prefix "k". Groups beyond 8 fall to the
                    // default, so 1e27 gets "E27".
                    int thousand = (int)Math.floor(log / 3.0);
                    factor = 1.0 / Math.pow(10.0, thousand * 3);
                    switch (thousand) {
                    case 0:
                        si = "";
                        break;
                    case 1:
                        si = "k";
                        break;
                    case 2:
                        si = "M";
                        break;
                    case 3:
                        si = "G";
                        break;
                    case 4:
                        si = "T";
                        break;
                    case 5:
                        si = "P";
                        break;
                    case 6:
                        si = "E";
                        break;
                    case 7:
                        si = "Z";
                        break;
                    case 8:
                        si = "Y";
                        break;
                    default:
                        si = "E" + thousand * 3;
                    }
                } else {
                    log = -log;
                    // Below 1 the exponent is negated and rounded up. For example, 0.0042 has -log
                    // 2.38, so the group is 1, the factor is 1000 and the prefix is "m". A value
                    // of 0.5 also lands in group 1 and prints "500 m".
                    int thousand = (int)Math.ceil(log / 3.0);
                    factor = Math.pow(10.0, thousand * 3);
                    switch (thousand) {
                    case 0:
                        si = "";
                        break;
                    case 1:
                        si = "m";
                        break;
                    case 2:
                        si = "\u00b5";
                        break;
                    case 3:
                        si = "n";
                        break;
                    case 4:
                        si = "p";
                        break;
                    case 5:
                        si = "f";
                        break;
                    case 6:
                        si = "a";
                        break;
                    case 7:
                        si = "z";
                        break;
                    case 8:
                        si = "y";
                        break;
                    default:
                        si = "E-" + thousand * 3;
                    }
                }
    
                value *= factor;
                // The scaled value is split into an integer part and a fraction. The integer's
                // digit count decides how many fraction digits fit in the requested total. For
                // 12.345, the integer is 12 with 2 digits, mult is 10 and decimal is round(3.45) =
                // 3.
                int integer = (int)Math.floor(value);
                value -= integer;
                int sigDigits = integer > 0 ? 1 + (int)Math.floor(Math.log10(integer)) : 1;
                double mult = Math.pow(10.0, digits - sigDigits);
                int decimal = (int)Math.round(value * mult);
                // Rounding can fill the fraction completely. For example, 9.996 gives decimal
                // round(99.6) = 100, which equals mult, so the integer becomes 10, the fraction
                // becomes 0 and the digit count grows to 2.
                if (decimal >= mult) {
                    ++integer;
                    decimal -= (int)mult;
                    sigDigits = integer > 0 ? 1 + (int)Math.floor(Math.log10(integer)) : 1;
                }
    
                String result = prefix + integer;
                // Zero-padding keeps leading fraction zeros. For example, 4.05 gives decimal 5
                // with width 2, printed as ".05". When the integer already uses all the digits, no
                // fraction is written, so 123.456 k prints "123".
                if (digits > sigDigits && decimal != 0) {
                    result = result + String.format(Locale.ROOT, ".%0" + (digits - sigDigits) + "d", decimal);
                }
    
                // This strips trailing zeros from the fraction, so "4.20" becomes "4.2". A dot
                // left with no digits after it stays in place.
                result = result.replaceFirst("(\\.\\d*?)0+$", "$1");
                return result + " " + si;
            }
        }
    }
}
