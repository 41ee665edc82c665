package sviluppatore.ic2.core.item.armor;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.energy.ItemEnergy;
import sviluppatore.ic2.core.item.IItemHudInfo;
import sviluppatore.ic2.core.item.IMetalArmor;
import sviluppatore.ic2.core.item.Powered;

/**
 * Nano suit piece; one class for all four slots, the type comes from the constructor. Every piece
 * absorbs damage for stored energy (NanoArmorEvents); the helmet also toggles nightvision and the
 * HUD modes through the alt key combinations, as the quantum helmet does.
 */
public class NanoArmor extends ArmorItem implements IMetalArmor, IItemHudInfo, Powered {
    public static final int ENERGY_CAPACITY = 1_000_000;
    public static final int ENERGY_TRANSFER_LIMIT = 1_600;
    public static final int ENERGY_TIER = 3;
    public static final int ENERGY_PER_DAMAGE = 5_000;
    public static final int NIGHTVISION_ENERGY_PER_TICK = 1;

    /**
     * Below the quantum suit's 1.0: a fully charged nano suit lets a tenth of each hit through.
     */
    private static final double DAMAGE_ABSORPTION_RATIO = 0.9;

    private static final int ALT_KEY_MASK = 1;
    private static final int MODE_SWITCH_KEY_MASK = 2;
    private static final int HUD_MODE_KEY_MASK = 4;

    private static final String NIGHTVISION_TAG = "Nightvision";
    private static final String HUD_MODE_TAG = "HudMode";

    /**
     * Weak keys so these maps never keep a player object alive; every access holds the map's lock.
     */
    private static final Map<Player, Byte> KEY_STATES = new WeakHashMap<>();
    private static final Map<Player, Byte> TOGGLE_TIMERS = new WeakHashMap<>();

    public NanoArmor(ArmorItem.Type type, Properties properties) {
        super(NanoMaterial.INSTANCE, type, properties);
    }

    public int getStoredEnergy(ItemStack stack) {
        ItemEnergy storage = getEnergyStorage(stack);
        return storage == null ? 0 : storage.getEnergyStored();
    }

    @Override
    public int getEnergyCapacity(ItemStack stack) {
        return ENERGY_CAPACITY;
    }

    @Override
    public int getEnergyTransferLimit(ItemStack stack) {
        return ENERGY_TRANSFER_LIMIT;
    }

    @Override
    public int getEnergyTier(ItemStack stack) {
        return ENERGY_TIER;
    }

    public int getEnergyPerDamage() {
        return ENERGY_PER_DAMAGE;
    }

    public double getDamageAbsorptionRatio() {
        return DAMAGE_ABSORPTION_RATIO;
    }

    /**
     * The share of a hit this slot takes, as for the quantum pieces: helmet and boots 0.15,
     * chestplate 0.4, leggings 0.3.
     */
    public double getBaseAbsorptionRatio() {
        return switch (this.m_266204_()) {
            case CHESTPLATE -> 0.4;
            case LEGGINGS -> 0.3;
            default -> 0.15;
        };
    }

    public int drainEnergyUpTo(ItemStack stack, int amount) {
        ItemEnergy storage = getEnergyStorage(stack);
        if (storage == null || amount == 0) {
            return 0;
        }
        // With 300 stored, a request of 1,000 drains 300; a negative request drains nothing.
        int toDrain = Math.min(amount, storage.getEnergyStored());
        return toDrain > 0 && storage.useEnergy(toDrain) ? toDrain : 0;
    }

    public boolean isNightvisionEnabled(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(NIGHTVISION_TAG);
    }

    public short getHudMode(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : tag.m_128448_(HUD_MODE_TAG);
    }

    /**
     * Records the helmet keys of a player: alt, mode switch and HUD mode. No key held is stored as
     * no entry.
     */
    public static void setKeyState(Player player, boolean alt, boolean modeSwitch, boolean hudMode) {
        int keyState = (alt ? ALT_KEY_MASK : 0) | (modeSwitch ? MODE_SWITCH_KEY_MASK : 0) | (hudMode ? HUD_MODE_KEY_MASK : 0);
        synchronized (KEY_STATES) {
            if (keyState == 0) {
                KEY_STATES.remove(player);
            } else {
                KEY_STATES.put(player, (byte) keyState);
            }
        }
    }

    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        return new ItemEnergy(stack, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, false);
    }

    @Override
    public void onInventoryTick(ItemStack stack, Level level, Player player, int slotIndex, int selectedIndex) {
        // Only a helmet worn in the head slot (compared by identity) runs the helmet logic.
        if (this.m_266204_() == Type.HELMET && stack.m_150930_(this) && player.m_6844_(this.m_266204_().m_266308_()) == stack) {
            tickHelmet(stack, level, player);
        }
        super.onInventoryTick(stack, level, player, slotIndex, selectedIndex);
    }

    protected void tickHelmet(ItemStack stack, Level level, Player player) {
        if (level.f_46443_) {
            return;
        }
        ItemEnergy storage = getEnergyStorage(stack);
        if (storage == null) {
            return;
        }

        CompoundTag tag = stack.m_41784_();
        byte toggleTimer = getToggleTimer(player);
        boolean nightvision = tag.m_128471_(NIGHTVISION_TAG);
        short hudMode = tag.m_128448_(HUD_MODE_TAG);

        // Both toggles share one timer, so at most one fires per tick and the next waits ten ticks.
        if (isKeyCombinationDown(player, MODE_SWITCH_KEY_MASK) && toggleTimer == 0) {
            toggleTimer = 10;
            nightvision = !nightvision;
            tag.m_128379_(NIGHTVISION_TAG, nightvision);
            player.m_213846_(Component.m_237113_(nightvision ? "Nightvision enabled." : "Nightvision disabled."));
        }

        if (isKeyCombinationDown(player, HUD_MODE_KEY_MASK) && toggleTimer == 0) {
            toggleTimer = 10;
            // Cycles 0 -> 1 -> 2 -> 0.
            hudMode = hudMode == 2 ? 0 : (short) (hudMode + 1);
            tag.m_128376_(HUD_MODE_TAG, hudMode);
            player.m_213846_(Component.m_237113_(hudMode == 1 ? "HUD (basic) enabled." : hudMode == 2 ? "HUD (extended) enabled" : "HUD disabled."));
        }

        if (toggleTimer > 0) {
            setToggleTimer(player, (byte) (toggleTimer - 1));
        }

        // 1 per tick while enabled; in light above 8 the player is blinded instead of seeing in
        // the dark.
        if (nightvision && storage.useEnergy(NIGHTVISION_ENERGY_PER_TICK)) {
            int light = level.m_46803_(BlockPos.m_274561_(player.m_20185_(), player.m_20186_(), player.m_20189_()));
            if (light > 8) {
                player.m_21195_(MobEffects.f_19611_);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 100, 0, true, true));
            } else {
                player.m_21195_(MobEffects.f_19610_);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 300, 0, true, true));
            }
            player.f_36095_.m_38946_();
        }
    }

    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) {
        // Hits are paid with energy, never with durability.
        return 0;
    }

    @Override
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return false;
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repair) {
        return false;
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        return stack.m_150930_(this);
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // Bar width out of 13; half charge gives round(6.5) = 7.
        return stack.m_150930_(this) ? Math.round(13.0F * getStoredEnergy(stack) / (float) ENERGY_CAPACITY) : 0;
    }

    @Override
    public int m_142159_(ItemStack stack) {
        float charge = Mth.m_14036_(getStoredEnergy(stack) / (float) ENERGY_CAPACITY, 0.0F, 1.0F);
        return stack.m_150930_(this) ? Mth.m_14169_(charge / 3.0F, 1.0F, 1.0F) : 0;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237110_("ic2.tooltip.power_tier", ENERGY_TIER).m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public List<String> getHudInfo(ItemStack stack) {
        return List.of(getStoredEnergy(stack) + "/" + ENERGY_CAPACITY + " FE",
                Component.m_237115_("ic2.item.tooltip.PowerTier").getString() + " " + ENERGY_TIER);
    }

    @Override
    public boolean isMetalArmor(ItemStack stack, Player player) {
        return true;
    }

    protected static boolean isKeyCombinationDown(Player player, int keyMask) {
        synchronized (KEY_STATES) {
            // A combination counts only while alt is held too.
            Byte keyState = KEY_STATES.get(player);
            return keyState != null && (keyState & ALT_KEY_MASK) != 0 && (keyState & keyMask) != 0;
        }
    }

    protected static byte getToggleTimer(Player player) {
        synchronized (TOGGLE_TIMERS) {
            return TOGGLE_TIMERS.getOrDefault(player, (byte) 0);
        }
    }

    protected static void setToggleTimer(Player player, byte value) {
        synchronized (TOGGLE_TIMERS) {
            if (value <= 0) {
                TOGGLE_TIMERS.remove(player);
            } else {
                TOGGLE_TIMERS.put(player, value);
            }
        }
    }

    protected ItemEnergy getEnergyStorage(ItemStack stack) {
        var storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        return storage instanceof ItemEnergy itemStorage ? itemStorage : null;
    }
}
