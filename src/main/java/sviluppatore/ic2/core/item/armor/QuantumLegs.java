/*
 * Energy-powered leggings whose stacks each carry an ItemEnergy store of 10,000,000 units.
 * damageItem returns 0, and isBookEnchantable and m_6832_ return false. While the stack passes the
 * worn-slot check, onInventoryTick calls tickArmor. tickArmor reads per-player key bits that
 * setKeyState writes into KEY_STATES, and keeps a per-player counter in SPEED_TICKERS that spends
 * SPEED_ENERGY_COST once per ten boosted ticks. The stored energy also feeds m_142158_, m_142159_,
 * the tooltip and getHudInfo.
 */
package sviluppatore.ic2.core.item.armor;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.energy.ItemEnergy;
import sviluppatore.ic2.core.item.IItemHudInfo;
import sviluppatore.ic2.core.item.IMetalArmor;
import sviluppatore.ic2.core.item.Powered;

public class QuantumLegs extends ArmorItem implements IMetalArmor, IItemHudInfo, Powered {
    public static final int ENERGY_CAPACITY = 10_000_000;
    public static final int ENERGY_TRANSFER_LIMIT = 12_000;
    public static final int ENERGY_TIER = 4;
    public static final int ENERGY_PER_DAMAGE = 20_000;
    public static final int SPEED_ENERGY_COST = 1_000;

    private static final double DAMAGE_ABSORPTION_RATIO = 1.0D;
    private static final double BASE_ABSORPTION_RATIO = 0.3D;

    /**
     * These are bits of the per-player key byte. For example, forward plus boost gives 1 | 4 = 5,
     * and isKeyDown(player, BOOST_KEY_MASK) then tests 5 & 4 != 0.
     */
    private static final int FORWARD_KEY_MASK = 1;
    private static final int JUMP_KEY_MASK = 1 << 1;
    private static final int BOOST_KEY_MASK = 1 << 2;
    private static final int SPRINT_MODE_MASK = 1 << 3;

    /**
     * Both maps are static, so every QuantumLegs instance shares them. WeakHashMap drops an entry
     * once its Player is no longer strongly reachable, and every access holds the map's lock
     * because WeakHashMap is not synchronized.
     */
    private static final Map<Player, Byte> KEY_STATES = new WeakHashMap<>();
    private static final Map<Player, Byte> SPEED_TICKERS = new WeakHashMap<>();

    public QuantumLegs(Item.Properties properties) {
        super(QuantumMaterial.INSTANCE, ArmorItem.Type.LEGGINGS, properties);
    }

    public int getStoredEnergy(ItemStack stack) {
        ItemEnergy storage = this.getEnergyStorage(stack);
        return storage == null ? 0 : storage.getEnergyStored();
    }

    @Override
    public int getEnergyCapacity(ItemStack stack) {
        this.validateStack(stack);
        return ENERGY_CAPACITY;
    }

    @Override
    public int getEnergyTransferLimit(ItemStack stack) {
        this.validateStack(stack);
        return ENERGY_TRANSFER_LIMIT;
    }

    @Override
    public int getEnergyTier(ItemStack stack) {
        this.validateStack(stack);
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
     * Takes at most what is stored and returns the amount removed: with 300 stored and 1000 asked,
     * it tries 300. It returns 0 in four cases: no storage, a zero or negative amount (Math.min
     * keeps the negative, which fails drained > 0), an empty store, or useEnergy reporting false.
     */
    public int drainEnergyUpTo(ItemStack stack, int amount) {
        ItemEnergy storage = this.getEnergyStorage(stack);

        if (storage == null || amount == 0)
            return 0;

        int drained = Math.min(amount, storage.getEnergyStored());

        return drained > 0 && storage.useEnergy(drained) ? drained : 0;
    }

    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) {
        //Prevent quantum suit from losing durability
        return 0;
    }

    @Override
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return false;
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack book) {
        //Prevent quantum suit from repairing in anvil
        return false;
    }

    public static void setKeyState(Player player, boolean forward, boolean jump, boolean boost, boolean sprintMode) {
        int keyState = 0;

        if (forward) {
            keyState |= FORWARD_KEY_MASK;
        }

        if (jump) {
            keyState |= JUMP_KEY_MASK;
        }

        if (boost) {
            keyState |= BOOST_KEY_MASK;
        }

        if (sprintMode) {
            keyState |= SPRINT_MODE_MASK;
        }

        synchronized (KEY_STATES) {
            // An all-clear state is removed rather than stored as 0, so a missing entry and no
            // keys held read the same in isKeyDown.
            if (keyState == 0) {
                KEY_STATES.remove(player);
            } else {
                KEY_STATES.put(player, (byte) keyState);
            }
        }
    }

    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        // Each stack gets its own ItemEnergy sized by ENERGY_CAPACITY and ENERGY_TRANSFER_LIMIT,
        // and the rest of the class reaches it through getEnergyStorage.
        return new ItemEnergy(stack, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, false);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        return stack.m_150930_(this);
    }

    @Override
    public int m_142158_(ItemStack stack) {
        if (!stack.m_150930_(this))
            return 0;

        // Scales stored energy to 0..13 in float math. For example, 5,000,000 stored gives 13 ×
        // 0.5 = 6.5, which Math.round turns into 7.
        return Math.round(13.0F * this.getStoredEnergy(stack) / ENERGY_CAPACITY);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        if (!stack.m_150930_(this))
            return 0;

        // The stored fraction is bounded to 0..1 and then divided by 3, so only the first argument
        // of Mth.m_14169_ changes with charge.
        float scale = Mth.m_14036_(this.getStoredEnergy(stack) / ((float) ENERGY_CAPACITY), 0.0F, 1.0F);
        return Mth.m_14169_(scale / 3.0F, 1.0F, 1.0F);
    }

    @Override
    public void onInventoryTick(ItemStack stack, Level level, Player player, int itemSlot, int selectedSlot) {
        //Only tick while worn in the armor slot
        if (stack.m_150930_(this) && player.m_6844_(this.m_266204_().m_266308_()) == stack)
            this.tickArmor(stack, level, player);

        super.onInventoryTick(stack, level, player, itemSlot, selectedSlot);
    }

    protected void tickArmor(ItemStack stack, Level level, Player player) {
        if (!stack.m_150930_(this))
            return;

        ItemEnergy storage = this.getEnergyStorage(stack);

        // This check runs on every tick, not only on the tick that spends energy, so no movement
        // is applied while canUseEnergy(SPEED_ENERGY_COST) is false.
        if (storage == null || !storage.canUseEnergy(SPEED_ENERGY_COST))
            return;

        // With level.f_46443_ true, the QUANTUM_SPEED_ON_SPRINT config decides which input counts
        // as boost. Otherwise the SPRINT_MODE_MASK bit stored for this player decides.
        boolean useSprintAsBoost = level.f_46443_
                ? IC2Config.QUANTUM_SPEED_ON_SPRINT.get()
                : isKeyDown(player, SPRINT_MODE_MASK);

        if (player.m_20096_() || player.m_20069_()) {
            // Forward must be held, plus m_20142_() in sprint-as-boost mode or the boost key bit
            // otherwise.
            if (isKeyDown(player, FORWARD_KEY_MASK) && ((useSprintAsBoost && player.m_20142_()) || (!useSprintAsBoost && isKeyDown(player, BOOST_KEY_MASK)))) {
                // The counter reaches at most 10 before the reset below, so the byte cast cannot
                // overflow. It is not cleared when boosting stops, so a partial count carries
                // over.
                byte speedTicker = (byte) (getSpeedTicker(player) + 1);

                // Every tenth qualifying tick spends 1,000, which averages 100 energy per boosted
                // tick.
                if (speedTicker >= 10) {
                    speedTicker = 0;

                    storage.useEnergy(SPEED_ENERGY_COST);

                    if (!level.f_46443_)
                        player.f_36095_.m_38946_();
                }

                setSpeedTicker(player, speedTicker);

                // Speed is 0.22, or 0.1 when m_20069_() is true; in that case holding jump also
                // adds 0.1 to the y of m_20184_().
                float speed = 0.22F;

                if (player.m_20069_()) {
                    speed = 0.1F;

                    if (isKeyDown(player, JUMP_KEY_MASK)) {
                        player.m_20256_(player.m_20184_().m_82520_(0.0D, 0.1F, 0.0D));
                    }
                }

                player.m_19920_(speed, new Vec3(0.0D, 0.0D, 1.0D));
            }
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipLines, TooltipFlag advanced) {
        super.m_7373_(stack, level, tooltipLines, advanced);

        tooltipLines.add(Component.m_237110_("ic2.tooltip.power_tier", ENERGY_TIER).m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public List<String> getHudInfo(ItemStack stack) {
        // Produces two lines, for example "5000000/10000000 FE" and then the translated power-tier
        // label followed by 4.
        return List.of(getStoredEnergy(stack) + "/" + ENERGY_CAPACITY + " FE",
                Component.m_237115_("ic2.item.tooltip.PowerTier").getString() + " " + ENERGY_TIER);
    }

    @Override
    public boolean isMetalArmor(ItemStack stack, Player player) {
        return true;
    }

    protected static boolean isKeyDown(Player player, int keyMask) {
        synchronized (KEY_STATES) {
            Byte keyState = KEY_STATES.get(player);

            return keyState != null && (keyState & keyMask) != 0;
        }
    }

    protected static byte getSpeedTicker(Player player) {
        synchronized (SPEED_TICKERS) {
            return SPEED_TICKERS.getOrDefault(player, (byte) 0);
        }
    }

    protected static void setSpeedTicker(Player player, byte speedTicker) {
        synchronized (SPEED_TICKERS) {
            if (speedTicker == 0) {
                SPEED_TICKERS.remove(player);
            } else {
                SPEED_TICKERS.put(player, speedTicker);
            }
        }
    }

    /**
     * Returns null when the capability is absent or is another IEnergyStorage type. Every caller
     * here treats null as no energy.
     */
    protected ItemEnergy getEnergyStorage(ItemStack stack) {
        this.validateStack(stack);

        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);

        return storage instanceof ItemEnergy ? (ItemEnergy) storage : null;
    }

    protected void validateStack(ItemStack stack) {

    }
}
