package sviluppatore.ic2.core.item.armor;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.energy.ItemEnergy;
import sviluppatore.ic2.core.item.IItemHudInfo;
import sviluppatore.ic2.core.item.IMetalArmor;
import sviluppatore.ic2.core.item.Powered;

/**
 * The electric jetpack chest armor item.
 */
public class ElectricJetpack extends ArmorItem implements IMetalArmor, IItemHudInfo, Powered {

    /** Full energy capacity in eu. */
    public static final int ENERGY_CAPACITY = 30000;

    /** Maximum transfer per operation in eu/t. */
    public static final int ENERGY_TRANSFER_LIMIT = 60;

    /** Electric tool tier. */
    public static final int ENERGY_TIER = 1;

    /**
     * Bitmask for the forward key.
     */
    private static final int FORWARD_KEY_MASK = 1;

    /**
     * Bitmask for the jump key.
     */
    private static final int JUMP_KEY_MASK = 2;

    /**
     * Bitmask for the mode switch key.
     */
    private static final int MODE_SWITCH_KEY_MASK = 4;

    /**
     * Compound tag key for the hover mode status.
     */
    private static final String HOVER_MODE_TAG = "hoverMode";

    /**
     * Compound tag key for the toggle timer, used to switch the hover mode.
     */
    private static final String TOGGLE_TIMER_TAG = "toggleTimer";

    /**
     * Last known key states of all players.
     */
    private static final Map<Player, Byte> KEY_STATES = new WeakHashMap<>();

    public ElectricJetpack(Item.Properties properties) {
        super(JetpackMaterial.INSTANCE, ArmorItem.Type.CHESTPLATE, properties);
    }

    /**
     * Get the amount of energy stored in the passed ItemStack.
     *
     * @param stack ItemStack to check
     * @return Amount of stored energy in eu (0 - getCapacity())
     */
    public int getStoredEnergy(ItemStack stack) {
        ItemEnergy storage = getEnergyStorage(stack);

        if (storage == null) {
            return 0;
        }

        return storage.getEnergyStored();
    }

    // IC2 Powered interface

    @Override
    public int getEnergyCapacity(ItemStack stack) {
        validateStack(stack);

        return ENERGY_CAPACITY;
    }

    @Override
    public int getEnergyTransferLimit(ItemStack stack) {
        validateStack(stack);

        return ENERGY_TRANSFER_LIMIT;
    }

    @Override
    public int getEnergyTier(ItemStack stack) {
        validateStack(stack);

        return ENERGY_TIER;
    }

    /**
     * Get if Hover Mode is enabled on the passed ItemStack.
     *
     * @param stack ItemStack to check
     * @return Whether Hover Mode is enabled
     */
    public boolean isHoverModeEnabled(ItemStack stack) {
        validateStack(stack);

        // A stack with no tag counts as hover mode off; reading never creates the tag.
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(HOVER_MODE_TAG);
    }

    /**
     * Draw electric energy from the passed ItemStack's internal storage,
     * without giving more than the amount specified.
     *
     * @param stack  ItemStack to provide energy
     * @param amount Maximum amount of energy in eu to drain
     * @return Actual amount of energy drained in eu
     */
    public int drainEnergyUpTo(ItemStack stack, int amount) {
        ItemEnergy storage = getEnergyStorage(stack);

        // don't wake up the storage if nothing is demanded
        if (storage == null || amount == 0) {
            return 0;
        }

        // Clamped to what is stored, so a partial drain still succeeds, and a negative request or
        // empty storage falls through to return 0 below.
        amount = Math.min(amount, storage.getEnergyStored());

        // If the storage refuses the draw, nothing counts as drained.
        if (amount <= 0 || !storage.useEnergy(amount)) {
            return 0;
        }

        return amount;
    }

    /**
     * Check if the forward key is down for the player.
     *
     * @param player the player to check
     * @return true if the forward key is down
     */
    public static boolean isForwardKeyDown(Player player) {
        return isKeyDown(player, FORWARD_KEY_MASK);
    }

    /**
     * Check if the jump key is down for the player.
     *
     * @param player the player to check
     * @return true if the jump key is down
     */
    public static boolean isJumpKeyDown(Player player) {
        return isKeyDown(player, JUMP_KEY_MASK);
    }

    /**
     * Check if the mode switch key is down for the player.
     *
     * @param player the player to check
     * @return true if the mode switch key is down
     */
    public static boolean isModeSwitchKeyDown(Player player) {
        return isKeyDown(player, MODE_SWITCH_KEY_MASK);
    }

    /**
     * Set the key states applied to the player.
     *
     * @param player          the player
     * @param forward         true if the forward key is down
     * @param jump            true if the jump key is down
     * @param switchAndEscape true if the mode switch key is down
     */
    public static void setKeyState(Player player, boolean forward, boolean jump, boolean switchAndEscape) {
        int value = 0;

        if (forward) {
            value |= FORWARD_KEY_MASK;
        }

        if (jump) {
            value |= JUMP_KEY_MASK;
        }

        if (switchAndEscape) {
            value |= MODE_SWITCH_KEY_MASK;
        }

        // Every map access locks on the map, since WeakHashMap is not thread-safe. A state of zero
        // removes the entry, so the map only holds players with at least one key down.
        synchronized (KEY_STATES) {
            if (value == 0) {
                KEY_STATES.remove(player);
            } else {
                KEY_STATES.put(player, (byte) value);
            }
        }
    }

    /**
     * Checks client-side if the jetpack should be active and effects rendered.
     *
     * @param stack  the ItemStack that is the armor
     * @param player the player the armor is put on
     * @return true if the jetpack should be active
     */
    public boolean isClientJetpackActive(ItemStack stack, Player player) {
        validateStack(stack);

        // Mirrors the toggle logic in tickArmor without writing the tag, so the effects already
        // show a hover change the server has not saved yet.
        if (getStoredEnergy(stack) <= 0) {
            return false;
        }

        CompoundTag tag = stack.m_41783_();
        boolean hover = tag != null && tag.m_128471_(HOVER_MODE_TAG);
        byte toggleTimer = tag == null ? 0 : tag.m_128445_(TOGGLE_TIMER_TAG);

        if (isKeyDown(player, JUMP_KEY_MASK) && isKeyDown(player, MODE_SWITCH_KEY_MASK) && toggleTimer == 0) {
            hover = !hover;
        }

        return isKeyDown(player, JUMP_KEY_MASK) || hover;
    }


    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        // Each stack gets its own storage of 30000 eu, moving at most 60 eu per operation.
        return new ItemEnergy(stack, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, false);
    }

    @Override
    public void onInventoryTick(ItemStack itemStack, Level world, Player entityIn, int itemSlot, int isSelected) {
        // Only the stack that is the exact instance in this item's armor slot is ticked, not
        // copies elsewhere in the inventory.
        if (itemStack.m_150930_(this) && entityIn.m_6844_(this.m_266204_().m_266308_()) == itemStack) {
            this.tickArmor(itemStack, world, entityIn);
        }
        super.onInventoryTick(itemStack, world, entityIn, itemSlot, isSelected);
    }

    protected void tickArmor(ItemStack itemStack, Level world, Player player) {
        // Reference check: another jetpack instance in the chest slot does not tick this one.
        if (!itemStack.m_150930_(this) || player.m_6844_(EquipmentSlot.CHEST) != itemStack) {
            return;
        }

        CompoundTag tag = itemStack.m_41784_();

        boolean hover = tag.m_128471_(HOVER_MODE_TAG);
        byte toggleTimer = tag.m_128445_(TOGGLE_TIMER_TAG);

        // Pressing jump and mode switch together flips hover once, then the 10-tick timer blocks
        // another flip until it has counted down.
        if (isKeyDown(player, JUMP_KEY_MASK) && isKeyDown(player, MODE_SWITCH_KEY_MASK) && toggleTimer == 0) {
            toggleTimer = 10;
            hover = !hover;

            // Only the server saves the flag and sends the message. The client flips its local
            // copy for this tick's thrust only.
            if (!world.f_46443_) {
                tag.m_128379_(HOVER_MODE_TAG, hover);

                player.m_213846_(Component.m_237113_(hover ? "Hover Mode enabled." : "Hover Mode disabled."));
            }
        }

        boolean hasFlown = false;

        if (isKeyDown(player, JUMP_KEY_MASK) || hover) {
            hasFlown = useJetpack(itemStack, world, player, hover);
        }

        // decrement timer

        if (!world.f_46443_ && toggleTimer > 0) {
            tag.m_128344_(TOGGLE_TIMER_TAG, --toggleTimer);
        }

        // update armor if needed

        if (!world.f_46443_ && hasFlown) {
            player.f_36095_.m_38946_();
        }
    }

    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) {
        // Damage never wears the jetpack down.
        return 0;
    }

    @Override
    public boolean m_6832_(ItemStack repair, ItemStack materials) {
        return false;
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        return stack.m_150930_(this);
    }

    @Override
    public int m_142158_(ItemStack stack) {
        if (!stack.m_150930_(this))
            return 0;
        // Bar width 0 to 13 by charge: 15000 of 30000 eu gives 6.5, rounded to 7.
        return Math.round(13.0F * getStoredEnergy(stack) / (float) ENERGY_CAPACITY);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        if (!stack.m_150930_(this))
            return 0;
        float f = Mth.m_14036_(getStoredEnergy(stack) / (float) ENERGY_CAPACITY, 0.0F, 1.0F);
        // The first argument runs from 0 when empty to one third when full.
        return Mth.m_14169_(f / 3.0f, 1.0f, 1.0f);
    }

    @Override
    public List<String> getHudInfo(ItemStack stack) {
        return List.of(getStoredEnergy(stack) + "/" + ENERGY_CAPACITY + " FE");
    }

    @Override
    public boolean isMetalArmor(ItemStack itemstack, Player player) {
        return true;
    }

    protected boolean useJetpack(ItemStack stack, Level world, Player player, boolean hoverMode) {
        int currentEnergy = getStoredEnergy(stack);
        if (currentEnergy <= 0) {
            return false;
        }

        float power = 0.7F;
        // At or below 5% charge (1500 of 30000 eu) thrust scales linearly down to zero. For
        // example 750 eu gives 0.7 * 750 / 1500 = 0.35.
        if ((double) currentEnergy / (double) ENERGY_CAPACITY <= 0.05) {
            power = (float) ((double) power * ((double) currentEnergy / (double) (ENERGY_CAPACITY / 20)));
        }

        if (isKeyDown(player, FORWARD_KEY_MASK)) {
            // Forward factor is 1.15 in hover and 0.3 otherwise, so at full power forward is 0.7 *
            // 0.3 * 2 = 0.42 normally and 1.61 in hover.
            float retruster = hoverMode ? 1.0F : 0.15F;
            retruster += 0.15F;
            float forward = power * retruster * 2.0F;
            if (forward > 0) {
                player.m_19920_(0.02F, new Vec3(0, 0, 0.4F * forward));
            }
        }

        // Ceiling is the world floor plus its height / 1.28. With a floor of -64 and height 384
        // that is -64 + 300 = 236.
        int maxFlightHeight = world.m_141937_() + (int) ((float) world.m_141928_() / 1.28F);
        double y = player.m_20186_();
        // In the top 25 blocks thrust fades linearly: 10 blocks below the ceiling leaves 10 / 25 =
        // 40%. Above the ceiling y is clamped, so thrust is zero.
        if (y > (double) (maxFlightHeight - 25)) {
            if (y > (double) maxFlightHeight) {
                y = (double) maxFlightHeight;
            }

            power = (float) ((double) power * ((maxFlightHeight - y) / 25.0));
        }

        Vec3 vec3d = player.m_20184_();
        double motionY = vec3d.f_82480_;
        // Each tick adds up to 0.14 upward speed (0.7 * 0.2), never going above 0.6.
        motionY = Math.min(motionY + (double) (power * 0.2F), 0.6000000238418579);
        // Hover caps upward speed at 0, or 0.1 with jump. The second check replaces that cap with
        // -0.1 even while jump is held.
        if (hoverMode) {
            float maxHoverY = 0.0F;
            if (isKeyDown(player, JUMP_KEY_MASK)) {
                maxHoverY = 0.1F;
            }

            if (player.m_6144_()) {
                maxHoverY = -0.1F;
            }

            if (motionY > (double) maxHoverY) {
                motionY = maxHoverY;
                // An upward speed already above the cap is kept, so hover only withholds extra
                // thrust and never slows the player.
                if (vec3d.f_82480_ > motionY) {
                    motionY = vec3d.f_82480_;
                }
            }
        }
        player.m_20334_(player.m_20184_().f_82479_, motionY, player.m_20184_().f_82481_);

        if (!player.m_20096_()) {
            // Drains 7 eu per tick in hover mode and 8 otherwise, only when the preceding player
            // check is false. At 8 eu a full charge lasts 3750 ticks.
            drainEnergyUpTo(stack, hoverMode ? 7 : 8);
        }

        // reset fall distance
        player.f_19789_ = 0;

        player.f_19787_ = 0;
        if (!world.f_46443_ && player instanceof ServerPlayer) {
            // reset the server's floating tick counter so the player isn't kicked for flying
            ObfuscationReflectionHelper.setPrivateValue(
                    ServerGamePacketListenerImpl.class,
                    ((ServerPlayer) player).f_8906_,
                    0,
                    "f_9737_"
            );
        }

        // True means the jetpack fired this tick, so tickArmor refreshes the player server-side.
        return true;
    }

    protected static boolean isKeyDown(Player player, int mask) {
        synchronized (KEY_STATES) {
            Byte value = KEY_STATES.get(player);

            return value != null && (value & mask) != 0;
        }
    }

    protected ItemEnergy getEnergyStorage(ItemStack stack) {
        validateStack(stack);

        IEnergyStorage storage = stack.getCapability(
                ForgeCapabilities.ENERGY
        ).resolve().orElse(null);

        // Any other IEnergyStorage on the stack is treated as no storage, so energy reads as 0.
        return storage instanceof ItemEnergy ? (ItemEnergy) storage : null;
    }

    /**
     * Intentionally empty; every public entry point calls it before touching the stack.
     */
    protected void validateStack(ItemStack stack) {
    }

}
