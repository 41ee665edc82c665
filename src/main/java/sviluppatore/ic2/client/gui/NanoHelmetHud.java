/*
 * Adds two client HUD overlays for IC2 armor. The first redraws the armor bar with extra points
 * from charged electric armor and hazmat pieces. The second draws a status panel in the top-left
 * corner while a nano or quantum helmet has its HUD mode on. onRegisterGuiOverlays hooks both in
 * once on the mod event bus; after that, renderSpecialArmorLevel and render run each frame,
 * reading the local player's equipped stacks and keeping no state between frames. The panel shows
 * one row per armor slot with a charge or fuel percentage, and mode 2 adds details of the held
 * item below it.
 */
package sviluppatore.ic2.client.gui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.IItemHudInfo;
import sviluppatore.ic2.core.item.armor.BatPack;
import sviluppatore.ic2.core.item.armor.CFPack;
import sviluppatore.ic2.core.item.armor.ElectricJetpack;
import sviluppatore.ic2.core.item.armor.HazmatArmor;
import sviluppatore.ic2.core.item.armor.Jetpack;
import sviluppatore.ic2.core.item.armor.NanoArmor;
import sviluppatore.ic2.core.item.armor.QuantumBoots;
import sviluppatore.ic2.core.item.armor.QuantumChest;
import sviluppatore.ic2.core.item.armor.QuantumHelmet;
import sviluppatore.ic2.core.item.armor.QuantumLegs;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class NanoHelmetHud {

    /**
     * Panel backdrop; render copies its top-left 71x69 region to the screen origin.
     */
    private static final ResourceLocation BACKGROUND = 
        new ResourceLocation("ic2", "textures/gui/guioverlay.png");
    /**
     * Drawn as a full 16x16 image when a quantum chestplate's jetpack is on but hover mode is off.
     */
    private static final ResourceLocation JETPACK_INDICATOR = 
        new ResourceLocation("ic2", "textures/item/armorjetpack.png");
    /**
     * Vanilla icon sheet; the armor cells sit in the row at v=9, with the empty, half and full
     * icons at u=16, 25 and 34.
     */
    private static final ResourceLocation GUI_ICONS = 
        new ResourceLocation("minecraft", "textures/gui/icons.png");
    private static final int TEXT_COLOR = 0xFFFFFF;

    /**
     * No instance state; all drawing goes through the static methods.
     */
    protected NanoHelmetHud() {
    }

    @SubscribeEvent
    public static void onRegisterGuiOverlays(RegisterGuiOverlaysEvent event) {
        // Ordering above the vanilla armor bar makes this draw after it, so its icons paint over
        // that row.
        event.registerAbove(
            VanillaGuiOverlay.ARMOR_LEVEL.id(),
            "special_armor_level",
            NanoHelmetHud::renderSpecialArmorLevel
        );
        // The panel goes above the hotbar layer in draw order.
        event.registerAbove(
            VanillaGuiOverlay.HOTBAR.id(),
            "nano_helmet_hud",
            NanoHelmetHud::render
        );
    }

    protected static void renderSpecialArmorLevel(ForgeGui gui, GuiGraphics graphics,
        float partialTick, int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Skips when there is no player, when the HUD is hidden, or when the gui reports that
        // survival elements should not be drawn.
        if (player == null || minecraft.f_91066_.f_92062_ || !gui.shouldDrawSurvivalElements()) {
            return;
        }

        // Sums the bonus over all four slots; a slot adds 0 unless it holds electric armor with
        // enough charge, or hazmat.
        int specialArmor = getSpecialArmorDisplay(player.m_6844_(EquipmentSlot.HEAD))
            + getSpecialArmorDisplay(player.m_6844_(EquipmentSlot.CHEST))
            + getSpecialArmorDisplay(player.m_6844_(EquipmentSlot.LEGS))
            + getSpecialArmorDisplay(player.m_6844_(EquipmentSlot.FEET));
        // With no bonus, the vanilla bar is left untouched.
        if (specialArmor <= 0) {
            return;
        }

        // Vanilla armor plus bonus, clamped to the 20 points the 10-icon bar can show.
        int armorLevel = Mth.m_14045_(player.m_21230_() + specialArmor, 0, 20);
        int left = screenWidth / 2 - 91;
        // leftHeight is how far the left-side HUD stack reaches up from the bottom; adding 10
        // moves one 10-pixel row down from that, and this overlay does not raise leftHeight
        // itself.
        int top = screenHeight - gui.leftHeight + 10;
        gui.setupOverlayRenderState(true, false);
        // Ten icons worth two points each, with odd i marking the first point of each icon. For
        // armorLevel 7, i=1, 3 and 5 are full, i=7 is half, and i=9 to 19 are empty.
        for (int i = 1; i < 20; i += 2) {
            int textureX;
            if (i < armorLevel) {
                textureX = 34;
            } else if (i == armorLevel) {
                textureX = 25;
            } else {
                textureX = 16;
            }
            graphics.m_280218_(GUI_ICONS, left, top, textureX, 9, 9, 9);
            // Icons are 9 wide but spaced 8 apart, so neighbours overlap by one pixel.
            left += 8;
        }
    }

    /**
     * Bonus armor points for one equipped stack. An electric piece counts only while it holds at
     * least the energy one hit costs, so a drained piece shows no bonus. Hazmat adds a flat 1, and
     * any stack matching none of these types, empty ones included, gives 0.
     */
    protected static int getSpecialArmorDisplay(ItemStack stack) {
        if (stack.m_41720_() instanceof NanoArmor armor) {
            return armor.getStoredEnergy(stack) >= armor.getEnergyPerDamage()
                ? getArmorDisplay(armor.getBaseAbsorptionRatio(), armor.getDamageAbsorptionRatio())
                : 0;
        }
        if (stack.m_41720_() instanceof QuantumHelmet armor) {
            return armor.getStoredEnergy(stack) >= armor.getEnergyPerDamage()
                ? getArmorDisplay(armor.getBaseAbsorptionRatio(), armor.getDamageAbsorptionRatio())
                : 0;
        }
        if (stack.m_41720_() instanceof QuantumChest armor) {
            return armor.getStoredEnergy(stack) >= armor.getEnergyPerDamage()
                ? getArmorDisplay(armor.getBaseAbsorptionRatio(), armor.getDamageAbsorptionRatio())
                : 0;
        }
        if (stack.m_41720_() instanceof QuantumLegs armor) {
            return armor.getStoredEnergy(stack) >= armor.getEnergyPerDamage()
                ? getArmorDisplay(armor.getBaseAbsorptionRatio(), armor.getDamageAbsorptionRatio())
                : 0;
        }
        if (stack.m_41720_() instanceof QuantumBoots armor) {
            return armor.getStoredEnergy(stack) >= armor.getEnergyPerDamage()
                ? getArmorDisplay(armor.getBaseAbsorptionRatio(), armor.getDamageAbsorptionRatio())
                : 0;
        }
        if (stack.m_41720_() instanceof HazmatArmor) {
            return 1;
        }
        return 0;
    }

    /**
     * Scales the piece's share of the 20-point bar: base 0.15 and damage ratio 0.9 give
     * 20*0.135=2.7, which rounds to 3.
     */
    protected static int getArmorDisplay(double baseAbsorptionRatio, double damageAbsorptionRatio) {
        return (int)Math.round(20.0D * baseAbsorptionRatio * damageAbsorptionRatio);
    }

    protected static void render(ForgeGui gui, GuiGraphics graphics, float partialTick,
        int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Unlike the armor bar, this overlay has no survival-element check.
        if (player == null || minecraft.f_91066_.f_92062_) {
            return;
        }

        ItemStack helmetStack = player.m_6844_(EquipmentSlot.HEAD);
        short hudMode;
        boolean nightvision;
        int storedEnergy;
        int capacity;
        // Nano armor is one class for every slot, so its type must be HELMET; the quantum helmet
        // is its own class and needs no type check.
        if (helmetStack.m_41720_() instanceof NanoArmor helmet
            && helmet.m_266204_() == ArmorItem.Type.HELMET) {
            hudMode = helmet.getHudMode(helmetStack);
            nightvision = helmet.isNightvisionEnabled(helmetStack);
            storedEnergy = helmet.getStoredEnergy(helmetStack);
            capacity = helmet.getEnergyCapacity(helmetStack);
        } else if (helmetStack.m_41720_() instanceof QuantumHelmet helmet) {
            hudMode = helmet.getHudMode(helmetStack);
            nightvision = helmet.isNightvisionEnabled(helmetStack);
            storedEnergy = helmet.getStoredEnergy(helmetStack);
            capacity = helmet.getEnergyCapacity(helmetStack);
        } else {
            return;
        }
        // Mode 0 or below hides the panel; mode 2 also adds the held item section.
        if (hudMode <= 0) {
            return;
        }

        // Rows are 16 pixels apart (y 4, 20, 36, 52), and each row's percentage text sits a few
        // pixels lower to line up with its icon.
        graphics.m_280218_(BACKGROUND, 0, 0, 0, 0, 71, 69);
        graphics.m_280480_(helmetStack, 5, 4);
        renderPercent(graphics, storedEnergy, capacity, 25, 9);
        // The goggles icon in the helmet row's right column shows that night vision is on.
        if (nightvision) {
            graphics.m_280480_(new ItemStack((ItemLike)IC2Registries.NIGHTVISION_GOGGLES.get()), 50, 4);
        }

        ItemStack chestStack = player.m_6844_(EquipmentSlot.CHEST);
        renderNanoPiece(graphics, chestStack, ArmorItem.Type.CHESTPLATE, 5, 20, 25, 25);
        // Drawn after the chest row so the jetpack marker lands in that row's right column.
        renderQuantumJetpackState(graphics, chestStack);
        renderNanoPiece(graphics, player.m_6844_(EquipmentSlot.LEGS), ArmorItem.Type.LEGGINGS, 5, 36, 25, 41);
        renderNanoPiece(graphics, player.m_6844_(EquipmentSlot.FEET), ArmorItem.Type.BOOTS, 5, 52, 25, 56);

        if (hudMode == 2) {
            renderHeldItemInfo(graphics, minecraft, player);
        }
    }

    /**
     * Draws one slot row if the stack is a supported item for expectedType, and nothing otherwise.
     * Checks run in order and the first match returns, so a nano piece of the right type wins. The
     * chest slot also accepts the quantum chest, both jetpacks and both packs, while legs and
     * boots add only their quantum piece.
     */
    protected static void renderNanoPiece(GuiGraphics graphics, ItemStack stack, ArmorItem.Type expectedType,
        int itemX, int itemY, int textX, int textY) {
        if (stack.m_41720_() instanceof NanoArmor armor && armor.m_266204_() == expectedType) {
            graphics.m_280480_(stack, itemX, itemY);
            renderPercent(graphics, armor.getStoredEnergy(stack), armor.getEnergyCapacity(stack), textX, textY);
            return;
        }
        if (expectedType == ArmorItem.Type.CHESTPLATE && stack.m_41720_() instanceof QuantumChest armor) {
            graphics.m_280480_(stack, itemX, itemY);
            renderPercent(graphics, armor.getStoredEnergy(stack), armor.getEnergyCapacity(stack), textX, textY);
            return;
        }
        if (expectedType == ArmorItem.Type.CHESTPLATE && stack.m_41720_() instanceof Jetpack armor) {
            graphics.m_280480_(stack, itemX, itemY);
            // The fuel jetpack and CFPack show stored fuel or fluid over fluid capacity instead of
            // energy.
            renderPercent(graphics, armor.getStoredFuel(stack), armor.getFluidCapacity(stack), textX, textY);
            return;
        }
        if (expectedType == ArmorItem.Type.CHESTPLATE && stack.m_41720_() instanceof ElectricJetpack armor) {
            graphics.m_280480_(stack, itemX, itemY);
            renderPercent(graphics, armor.getStoredEnergy(stack), armor.getEnergyCapacity(stack), textX, textY);
            return;
        }
        if (expectedType == ArmorItem.Type.CHESTPLATE && stack.m_41720_() instanceof BatPack armor) {
            graphics.m_280480_(stack, itemX, itemY);
            renderPercent(graphics, armor.getStoredEnergy(stack), armor.getEnergyCapacity(stack), textX, textY);
            return;
        }
        if (expectedType == ArmorItem.Type.CHESTPLATE && stack.m_41720_() instanceof CFPack armor) {
            graphics.m_280480_(stack, itemX, itemY);
            renderPercent(graphics, armor.getStoredFluid(stack), armor.getFluidCapacity(stack), textX, textY);
            return;
        }
        if (expectedType == ArmorItem.Type.LEGGINGS && stack.m_41720_() instanceof QuantumLegs armor) {
            graphics.m_280480_(stack, itemX, itemY);
            renderPercent(graphics, armor.getStoredEnergy(stack), armor.getEnergyCapacity(stack), textX, textY);
            return;
        }
        if (expectedType == ArmorItem.Type.BOOTS && stack.m_41720_() instanceof QuantumBoots armor) {
            graphics.m_280480_(stack, itemX, itemY);
            renderPercent(graphics, armor.getStoredEnergy(stack), armor.getEnergyCapacity(stack), textX, textY);
        }
    }

    /**
     * Right-column marker for a quantum chestplate's jetpack: nothing when the jetpack is off, an
     * electric jetpack item when hover is on, and otherwise the plain jetpack texture.
     */
    protected static void renderQuantumJetpackState(GuiGraphics graphics, ItemStack stack) {
        if (!(stack.m_41720_() instanceof QuantumChest chestplate) || !chestplate.isJetpackEnabled(stack)) {
            return;
        }
        if (chestplate.isHoverModeEnabled(stack)) {
            graphics.m_280480_(new ItemStack((ItemLike)IC2Registries.ELECTRIC_JETPACK.get()), 50, 20);
            return;
        }
        // The last four arguments draw the whole 16x16 texture at 16x16, with no scaling.
        graphics.m_280163_(JETPACK_INDICATOR, 50, 20, 0.0F, 0.0F, 16, 16, 16, 16);
    }

    protected static void renderPercent(GuiGraphics graphics, int storedEnergy, int capacity, int x, int y) {
        // Long arithmetic keeps storedEnergy*100 from overflowing int, and the result truncates,
        // so 1500 of 4000 gives 150000/4000=37. Zero capacity shows 0% instead of dividing by
        // zero, and stored above capacity shows more than 100%.
        int percent = capacity == 0 ? 0 : (int)((long)storedEnergy * 100L / (long)capacity);
        graphics.m_280430_(Minecraft.m_91087_().f_91062_, Component.m_237113_(percent + "%"), x, y, TEXT_COLOR);
    }

    /**
     * Lists the main-hand item under the panel: icon and name at y 74 and 78, then detail lines at
     * y 97, 111 and so on, 14 pixels apart. Items that supply their own HUD info use it; others
     * fall back to their tooltip.
     */
    protected static void renderHeldItemInfo(GuiGraphics graphics, Minecraft minecraft, LocalPlayer player) {
        ItemStack stack = player.m_21205_();
        if (stack.m_41619_()) {
            return;
        }
        graphics.m_280480_(stack, 5, 74);
        graphics.m_280430_(minecraft.f_91062_, stack.m_41786_(), 30, 78, TEXT_COLOR);
        if (stack.m_41720_() instanceof IItemHudInfo hudInfo) {
            List<String> info = hudInfo.getHudInfo(stack);
            for (int i = 0; i < info.size(); ++i) {
                // (i+1) starts the first custom line at y 97, the same row where the tooltip path
                // starts.
                graphics.m_280430_(minecraft.f_91062_, Component.m_237113_(info.get(i)), 8, 83 + (i + 1) * 14, TEXT_COLOR);
            }
            return;
        }
        List<Component> tooltip = stack.m_41651_(player, TooltipFlag.Default.f_256730_);
        for (int i = 1; i < tooltip.size(); ++i) {
            graphics.m_280430_(minecraft.f_91062_, tooltip.get(i), 8, 83 + i * 14, TEXT_COLOR);
        }
    }
}
