/*
 * Implements a powered helmet that keeps its energy in an ItemEnergy capability attached to each
 * stack. On every tick where the stack passes the slot check in onInventoryTick, the helmet spends
 * that energy to restore air, to feed the player from filled tin cans, to clear certain effects
 * and to keep a light-dependent effect active. Key presses come in through setKeyState and are
 * stored in a static per-player map that tickArmor reads. A second per-player countdown lets a
 * held key toggle nightvision or cycle the HUD mode only once every ten ticks, and both settings
 * are stored in the stack's tag. The item ignores durability damage and shows a bar derived from
 * its stored energy.
 */
package sviluppatore.ic2.core.item.armor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.energy.ItemEnergy;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.IItemHudInfo;
import sviluppatore.ic2.core.item.IMetalArmor;
import sviluppatore.ic2.core.item.Powered;

public class QuantumHelmet extends ArmorItem implements IMetalArmor, IItemHudInfo, Powered {

    public static final int ENERGY_CAPACITY = 10_000_000;
    public static final int ENERGY_TRANSFER_LIMIT = 12_000;
    public static final int ENERGY_TIER = 4;

    public static final int ENERGY_PER_DAMAGE = 20_000;
    public static final int BREATHING_ENERGY_COST = 1_000;
    public static final int FEEDING_ENERGY_COST = 1_000;
    public static final int NIGHTVISION_ENERGY_PER_TICK = 1;

    private static final double DAMAGE_ABSORPTION_RATIO = 1.0;
    private static final double BASE_ABSORPTION_RATIO = 0.15;

    /**
     * Bit flags that setKeyState packs into one byte per player; isKeyCombinationDown reports a
     * key only when the ALT bit is also set.
     */
    private static final int ALT_KEY_MASK = 1;
    private static final int MODE_SWITCH_KEY_MASK = 2;
    private static final int HUD_MODE_KEY_MASK = 4;

    private static final String NIGHTVISION_TAG = "Nightvision";
    private static final String HUD_MODE_TAG = "HudMode";
    private static final ResourceLocation RADIATION_EFFECT_ID =
            new ResourceLocation("ic2", "radiation");

    /**
     * Both maps are static, so every helmet stack shares them. They are weakly keyed by Player and
     * are touched only while holding a lock on the map itself.
     */
    private static final Map<Player, Byte> KEY_STATES = new WeakHashMap<>();
    /**
     * Counts ticks down after a toggle; an absent entry reads as 0, and setToggleTimer removes
     * entries at 0 so the map holds only running countdowns.
     */
    private static final Map<Player, Byte> TOGGLE_TIMERS = new WeakHashMap<>();

    public QuantumHelmet(Properties properties) {
        super(QuantumMaterial.INSTANCE, Type.HELMET, properties);
    }

    /**
     * Returns 0 when the stack lacks an ItemEnergy capability, so the bar and HUD arithmetic still
     * has a value.
     */
    public int getStoredEnergy(ItemStack itemStack) {
        var storage = getEnergyStorage(itemStack);
        return storage == null ? 0 : storage.getEnergyStored();
    }

    @Override
    public int getEnergyCapacity(ItemStack itemStack) {
        validateStack(itemStack);
        return ENERGY_CAPACITY;
    }

    @Override
    public int getEnergyTransferLimit(ItemStack itemStack) {
        validateStack(itemStack);
        return ENERGY_TRANSFER_LIMIT;
    }

    @Override
    public int getEnergyTier(ItemStack itemStack) {
        validateStack(itemStack);
        return ENERGY_TIER;
    }

    public int getEnergyPerDamage() {
        return ENERGY_PER_DAMAGE;
    }

    public double getDamageAbsorptionRatio() {
        return DAMAGE_ABSORPTION_RATIO;
    }

    public double getBaseAbsorptionRatio() {
        return BASE_ABSORPTION_RATIO;
    }

    /**
     * Drains min(amount, stored): asking for 30,000 with 12,000 stored drains 12,000 and returns
     * it. It returns 0 when storage is missing, the amount is zero or negative, nothing is stored,
     * or useEnergy refuses.
     */
    public int drainEnergyUpTo(ItemStack itemStack, int amount) {
        var storage = getEnergyStorage(itemStack);
        if (storage == null || amount == 0) {
            return 0;
        }
        int toDrain = Math.min(amount, storage.getEnergyStored());
        return toDrain > 0 && storage.useEnergy(toDrain) ? toDrain : 0;
    }

    /**
     * A stack with no tag reads as nightvision off.
     */
    public boolean isNightvisionEnabled(ItemStack itemStack) {
        validateStack(itemStack);
        CompoundTag tag = itemStack.m_41783_();
        return tag != null && tag.m_128471_(NIGHTVISION_TAG);
    }

    /**
     * A stack with no tag reads as HUD mode 0.
     */
    public short getHudMode(ItemStack itemStack) {
        validateStack(itemStack);
        CompoundTag tag = itemStack.m_41783_();
        return tag == null ? 0 : tag.m_128448_(HUD_MODE_TAG);
    }

    /**
     * An all-released state removes the entry instead of storing 0, so a missing entry and a zero
     * state read the same.
     */
    public static void setKeyState(Player player, boolean alt, boolean modeSwitch, boolean hudMode) {
        int keyState = 0;
        if (alt) keyState |= ALT_KEY_MASK;
        if (modeSwitch) keyState |= MODE_SWITCH_KEY_MASK;
        if (hudMode) keyState |= HUD_MODE_KEY_MASK;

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
        // Each stack gets its own ItemEnergy bound to it, and getEnergyStorage finds it later
        // through the energy capability.
        return new ItemEnergy(stack, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, false);
    }

    @Override
    public void onInventoryTick(ItemStack itemStack, Level level, Player player, int pSlotId, int pSelected) {
        // The identity comparison means only the one stack returned by the player's slot lookup
        // runs tickArmor; any other stack of this item in the inventory is skipped.
        if (itemStack.m_150930_(this) && player.m_6844_(m_266204_().m_266308_()) == itemStack) {
            tickArmor(itemStack, level, player);
        }
        super.onInventoryTick(itemStack, level, player, pSlotId, pSelected);
    }

    protected void tickArmor(ItemStack itemStack, Level level, Player player) {
        // Skips the tick when the level flag is set or when the stack is a different item.
        if (level.f_46443_ || !itemStack.m_150930_(this)) {
            return;
        }

        var storage = getEnergyStorage(itemStack);
        if (storage == null) {
            return;
        }

        // Each helper returns whether it changed anything, and any true result makes the menu call
        // at the end run.
        boolean inventoryChanged = restoreAir(player, storage);
        if (feedFromTinCan(player, storage)) {
            inventoryChanged = true;
        }
        if (removeHarmfulEffects(player, storage)) {
            inventoryChanged = true;
        }

        CompoundTag tag = itemStack.m_41784_();
        byte toggleTimer = getToggleTimer(player);
        boolean nightvision = tag.m_128471_(NIGHTVISION_TAG);
        short hudMode = tag.m_128448_(HUD_MODE_TAG);

        // Nightvision is checked first, and its toggle sets the local timer to 10, so a HUD key
        // pressed in the same tick is ignored.
        if (isKeyCombinationDown(player, MODE_SWITCH_KEY_MASK) && toggleTimer == 0) {
            toggleTimer = 10;
            nightvision = !nightvision;
            tag.m_128379_(NIGHTVISION_TAG, nightvision);
            player.m_213846_(Component.m_237113_(nightvision ? "Nightvision enabled." : "Nightvision disabled."));
        }

        if (isKeyCombinationDown(player, HUD_MODE_KEY_MASK) && toggleTimer == 0) {
            toggleTimer = 10;
            // Cycles 0 → 1 → 2 → 0. A stored value outside that range is simply incremented, so 5
            // becomes 6 and the default message is shown.
            hudMode = hudMode == 2 ? 0 : (short) (hudMode + 1);
            tag.m_128376_(HUD_MODE_TAG, hudMode);
            String message = switch (hudMode) {
                case 1 -> "HUD (basic) enabled.";
                case 2 -> "HUD (extended) enabled";
                default -> "HUD disabled.";
            };
            player.m_213846_(Component.m_237113_(message));
        }

        // After a toggle at tick t the stored value is 9, reaching 0 at tick t+9. A key that stays
        // held is therefore accepted again at tick t+10.
        if (toggleTimer > 0) {
            setToggleTimer(player, (byte) (toggleTimer - 1));
        }

        // Costs one unit per tick while enabled. If useEnergy fails, the effects are neither
        // refreshed nor removed, and they run out on their own durations.
        if (nightvision && storage.useEnergy(NIGHTVISION_ENERGY_PER_TICK)) {
            BlockPos playerPos = BlockPos.m_274561_(player.m_20185_(), player.m_20186_(), player.m_20189_());
            int lightLevel = level.m_46803_(playerPos);
            // Above light 8 the helmet gives the first effect for 100 ticks, and otherwise the
            // second effect for 300 ticks. Removing the opposite effect first keeps only one of
            // the two active.
            if (lightLevel > 8) {
                player.m_21195_(MobEffects.f_19611_);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 100, 0, true, true));
            } else {
                player.m_21195_(MobEffects.f_19610_);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 300, 0, true, true));
            }
            inventoryChanged = true;
        }

        if (inventoryChanged) {
            player.f_36095_.m_38946_();
        }
    }

    @Override
    public <T extends LivingEntity> int damageItem(ItemStack itemStack, int amount, T entity, Consumer<T> consumer) {
        // Returning 0 means damage taken never wears the helmet down.
        return 0;
    }

    @Override
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return false;
    }

    @Override
    public boolean m_6832_(ItemStack pStack1, ItemStack pStack2) {
        return false;
    }

    @Override
    public boolean m_142522_(ItemStack itemStack) {
        // Shows the bar for any stack of this item, whatever its charge.
        return itemStack.m_150930_(this);
    }

    @Override
    public int m_142158_(ItemStack itemStack) {
        if (!itemStack.m_150930_(this)) {
            return 0;
        }
        // Scales stored energy to the range 0..13: 5,000,000 of 10,000,000 gives round(6.5) = 7.
        return Math.round(13.0F * getStoredEnergy(itemStack) / (float) ENERGY_CAPACITY);
    }

    @Override
    public int m_142159_(ItemStack itemStack) {
        if (!itemStack.m_150930_(this)) {
            return 0;
        }
        // The charge is clamped to 0..1 and then divided by 3, so the first argument runs from 0
        // when empty to one third when full.
        float charge = Mth.m_14036_(getStoredEnergy(itemStack) / (float) ENERGY_CAPACITY, 0.0F, 1.0F);
        return Mth.m_14169_(charge / 3.0F, 1.0F, 1.0F);
    }

    @Override
    public void m_7373_(ItemStack itemStack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(itemStack, level, tooltip, flag);
        tooltip.add(Component.m_237110_("ic2.tooltip.power_tier", ENERGY_TIER).m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public List<String> getHudInfo(ItemStack itemStack) {
        // Produces lines such as "2500000/10000000 FE" followed by the translated tier label and
        // 4.
        return List.of(
                getStoredEnergy(itemStack) + "/" + ENERGY_CAPACITY + " FE",
                Component.m_237115_("ic2.item.tooltip.PowerTier").getString() + " " + ENERGY_TIER
        );
    }
    
    @Override
    public boolean isMetalArmor(ItemStack itemStack, Player player) {
        return true;
    }

    protected static boolean restoreAir(Player player, ItemEnergy itemStorage) {
        int air = player.m_20146_();
        // When air is below 100 the player gains 200, so 40 becomes 240. The cost is checked
        // first, so no air is given when it can't be paid.
        if (air < 100 && itemStorage.canUseEnergy(BREATHING_ENERGY_COST)) {
            player.m_20301_(air + 200);
            return itemStorage.useEnergy(BREATHING_ENERGY_COST);
        }
        return false;
    }

    protected static boolean feedFromTinCan(Player player, ItemEnergy itemStorage) {
        FoodData foodData = player.m_36324_();
        // Nothing happens unless the food check passes and 1,000 energy is available.
        if (!foodData.m_38721_() || !itemStorage.canUseEnergy(FEEDING_ENERGY_COST)) {
            return false;
        }

        Inventory inventory = player.m_150109_();
        int filledSlot = -1;
        // Only the first slot holding filled tin cans is used.
        for (int i = 0; i < inventory.f_35974_.size(); i++) {
            if (inventory.f_35974_.get(i).m_150930_(IC2Registries.FILLED_TIN_CAN.get())) {
                filledSlot = i;
                break;
            }
        }
        // Energy is charged only after a can was actually consumed.
        if (filledSlot < 0 || !consumeFilledTinCan(inventory, filledSlot, foodData)) {
            return false;
        }

        itemStorage.useEnergy(FEEDING_ENERGY_COST);
        inventory.m_6596_();
        return true;
    }

    protected static boolean consumeFilledTinCan(Inventory inventory, int filledSlot, FoodData foodData) {
        ItemStack filledStack = inventory.f_35974_.get(filledSlot);
        // Each can counts as one point toward 20: with food at 14 and a stack of 10 cans, 6 are
        // eaten and 6 empty cans are returned.
        int neededFood = 20 - foodData.m_38702_();
        if (neededFood <= 0) {
            return false;
        }

        int consumed = Math.min(filledStack.m_41613_(), neededFood);
        ItemStack returnedStack = new ItemStack(IC2Registries.TIN_CAN.get(), consumed);
        // Room for the empty cans is checked before anything changes, so a full inventory leaves
        // food, cans and energy untouched.
        if (!canStoreReturnedTinCans(inventory, returnedStack)) {
            return false;
        }

        storeReturnedTinCans(inventory, returnedStack);
        foodData.m_38707_(consumed, consumed);
        if (inventory.f_35978_ instanceof ServerPlayer serverPlayer) {
            serverPlayer.m_6330_(IC2Registries.EAT_SOUND.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        // Empties the slot explicitly once the stack has shrunk to nothing.
        filledStack.m_41774_(consumed);
        if (filledStack.m_41619_()) {
            inventory.f_35974_.set(filledSlot, ItemStack.f_41583_);
        }
        return true;
    }

    /**
     * Any empty slot counts as enough room, because storeReturnedTinCans puts the whole remainder
     * into one empty slot. Otherwise the free space in matching stacks is summed: two stacks of 60
     * with a limit of 64 give room for 8.
     */
    protected static boolean canStoreReturnedTinCans(Inventory inventory, ItemStack returnedStack) {
        int remaining = returnedStack.m_41613_();
        for (int i = 0; i < inventory.f_35974_.size(); i++) {
            ItemStack stack = inventory.f_35974_.get(i);
            if (stack.m_41619_()) {
                return true;
            }
            if (ItemStack.m_150942_(stack, returnedStack)) {
                int maxStackSize = Math.min(inventory.m_6893_(), stack.m_41741_());
                remaining -= Math.max(0, maxStackSize - stack.m_41613_());
                if (remaining <= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tops up matching stacks first and puts whatever is left into the first empty slot. It relies
     * on canStoreReturnedTinCans having passed, and anything without room is dropped silently.
     */
    protected static void storeReturnedTinCans(Inventory inventory, ItemStack returnedStack) {
        int remaining = returnedStack.m_41613_();
        for (int i = 0; i < inventory.f_35974_.size() && remaining > 0; i++) {
            ItemStack stack = inventory.f_35974_.get(i);
            if (ItemStack.m_150942_(stack, returnedStack)) {
                int maxStackSize = Math.min(inventory.m_6893_(), stack.m_41741_());
                int moved = Math.min(remaining, maxStackSize - stack.m_41613_());
                if (moved > 0) {
                    stack.m_41769_(moved);
                    remaining -= moved;
                }
            }
        }
        if (remaining <= 0) {
            return;
        }
        for (int i = 0; i < inventory.f_35974_.size(); i++) {
            if (inventory.f_35974_.get(i).m_41619_()) {
                inventory.f_35974_.set(i, returnedStack.m_255036_(remaining));
                return;
            }
        }
    }

    protected static boolean removeHarmfulEffects(Player player, ItemEnergy itemStorage) {
        boolean changed = false;
        // The radiation effect is looked up by id on each call and may be absent, in which case
        // only the other two effects are handled.
        MobEffect radiation = ForgeRegistries.MOB_EFFECTS.getValue(RADIATION_EFFECT_ID);
        // Iterates over a copy because effects are removed inside the loop.
        for (MobEffectInstance effectInstance : new ArrayList<>(player.m_21220_())) {
            MobEffect effect = effectInstance.m_19544_();
            int baseCost;
            if (effect == MobEffects.f_19614_) {
                baseCost = 10_000;
            } else if (radiation != null && effect == radiation) {
                baseCost = 10_000;
            } else if (effect == MobEffects.f_19615_) {
                baseCost = 25_000;
            } else {
                continue;
            }

            // Cost scales with the amplifier: amplifier 1 of the 25,000 effect costs 50,000. An
            // effect whose cost can't be paid stays on the player.
            int cost = baseCost * (effectInstance.m_19564_() + 1);
            if (itemStorage.canUseEnergy(cost) && itemStorage.useEnergy(cost)) {
                player.m_21195_(effect);
                changed = true;
            }
        }
        return changed;
    }

    protected static boolean isKeyCombinationDown(Player player, int keyMask) {
        synchronized (KEY_STATES) {
            Byte keyState = KEY_STATES.get(player);
            // Requires both ALT and the requested bit, so pressing the mode key alone never
            // toggles anything.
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

    /**
     * Returns null when the energy capability is missing or is not an ItemEnergy, and callers
     * treat null as no charge.
     */
    protected ItemEnergy getEnergyStorage(ItemStack stack) {
        validateStack(stack);
        var storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        return storage instanceof ItemEnergy itemStorage ? itemStorage : null;
    }

    /**
     * Called at the start of every accessor that takes a stack, so a subclass can reject stacks in
     * this one place.
     */
    protected void validateStack(ItemStack stack) {
        // Intentionally performs no validation
    }
}
