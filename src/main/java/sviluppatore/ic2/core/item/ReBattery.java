/*
 * Rechargeable battery item holding up to 10,000 energy, exposing its charge through
 * ReBatteryEnergy. Using it shares energy with the rest of the hotbar. Each eligible slot is
 * charged first and then the same amount is taken from the battery, with both steps looping past
 * per-call transfer limits. getChargeLevel maps stored energy to a 0–4 level through a 0–26
 * display damage.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.energy.ReBatteryEnergy;
import sviluppatore.ic2.core.init.IC2Registries;

public class ReBattery extends BaseEnergy {
    public static final int ENERGY_CAPACITY = 10_000;
    public static final int DISCHARGED_TRANSFER_LIMIT = 100;
    public static final int CHARGED_TRANSFER_LIMIT = 32;
    public static final int ENERGY_TIER = 1;
    private static final int DISPLAY_MAX_DAMAGE = 27;

    public ReBattery(Item.Properties properties) {
        // The battery is built with the charged transfer limit of 32 and output enabled.
        super(properties, ENERGY_CAPACITY, CHARGED_TRANSFER_LIMIT, ENERGY_TIER, true);
    }

    /**
     * Damage 0–1 is level 4 and damage 25 or more is level 0; values in between scale linearly.
     * For example, 5000 energy gives a chargeStep of 12 and a damage of 14, so the level is 3 -
     * 3*12/24 = 2.
     */
    public int getChargeLevel(ItemStack stack) {
        int damage = getDisplayDamage(stack);
        if (damage <= 1) {
            return 4;
        } else if (damage >= DISPLAY_MAX_DAMAGE - 1) {
            return 0;
        } else {
            return 3 - 3 * (damage - 2) / (DISPLAY_MAX_DAMAGE - 3);
        }
    }

    @Override
    @Nullable
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag tag) {
        return new ReBatteryEnergy(stack);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack source = player.m_21120_(hand);
        // Ignores the call if the hand no longer holds this item.
        if (!source.m_150930_(this)) {
            return InteractionResultHolder.m_19098_(source);
        }

        IEnergyStorage sourceStorage = source.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        // A stack of several batteries cannot give energy out, so it hands none.
        if (sourceStorage == null || sourceStorage.getEnergyStored() <= 0 || !sourceStorage.canExtract()) {
            return InteractionResultHolder.m_19098_(source);
        }
        // The client only signals success; the transfer itself happens on the server.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(source);
        }

        boolean transferred = false;
        // Hand out up to 64 energy to each chargeable item in the hotbar
        for (int slot = 0; slot < 9; slot++) {
            ItemStack target = player.m_150109_().m_8020_(slot);
            // Skips empty slots, other storage items, and items above tier 1 or unable to receive.
            if (target.m_41619_() || isStorageItem(target) || !canCharge(target)) {
                continue;
            }
            // The available amount is re-read for every slot, so a battery running dry stops the
            // loop.
            int available = Math.min(64, sourceStorage.getEnergyStored());
            if (available <= 0) {
                break;
            }
            // The target is charged first, and then exactly the accepted amount is pulled from the
            // battery.
            int accepted = chargeIgnoringTransferLimit(target, available);
            if (accepted <= 0) {
                continue;
            }
            int extracted = extractIgnoringTransferLimit(sourceStorage, accepted);
            if (extracted != accepted) {
                // If the battery yields less than was accepted, the method returns a failure
                // result at once and skips the inventory refresh below.
                return InteractionResultHolder.m_19100_(source);
            }
            transferred = true;
        }
        if (!transferred) {
            return InteractionResultHolder.m_19098_(source);
        }
        // Marks the inventory changed and syncs the open menu so the new charges show up.
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        return InteractionResultHolder.m_19096_(source);
    }

    protected int getDisplayDamage(ItemStack stack) {
        if (!stack.m_150930_(this)) {
            // Any other item reads as fully drained.
            return DISPLAY_MAX_DAMAGE - 1;
        }
        // Maps energy to 0–25 steps using long arithmetic. For example, 10,000 energy gives 25 and
        // a damage of 1, while 0 energy gives a damage of 26.
        int chargeStep = (int) (getStoredEnergy(stack) * 25L / ENERGY_CAPACITY);
        return DISPLAY_MAX_DAMAGE - 1 - chargeStep;
    }

    protected static boolean isStorageItem(ItemStack stack) {
        return stack.m_150930_(IC2Registries.RE_BATTERY_DISCHARGED.get())
                || stack.m_150930_(IC2Registries.ADVANCED_RE_BATTERY.get())
                || stack.m_150930_(IC2Registries.ENERGY_CRYSTAL.get())
                || stack.m_150930_(IC2Registries.LAPOTRON_CRYSTAL.get());
    }

    protected static boolean canCharge(ItemStack stack) {
        if (stack.m_41720_() instanceof Powered energyItem && energyItem.getEnergyTier(stack) > ENERGY_TIER) {
            return false;
        }
        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        return storage != null && storage.canReceive();
    }

    /**
     * Calls receiveEnergy repeatedly because one call may accept less than offered. For example,
     * with a 32-per-call cap, 64 arrives as 32 + 32. The loop stops at the first call that accepts
     * nothing.
     */
    protected static int chargeIgnoringTransferLimit(ItemStack stack, int amount) {
        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        if (storage == null || !storage.canReceive() || amount <= 0) {
            return 0;
        }

        int remaining = amount;
        while (remaining > 0) {
            int accepted = storage.receiveEnergy(remaining, false);
            if (accepted <= 0) {
                break;
            }
            remaining -= accepted;
        }
        return amount - remaining;
    }

    /**
     * Same repeated-call pattern for extraction. It returns the total actually removed, which may
     * be below the amount requested.
     */
    protected static int extractIgnoringTransferLimit(IEnergyStorage storage, int amount) {
        int remaining = amount;
        while (remaining > 0) {
            int extracted = storage.extractEnergy(remaining, false);
            if (extracted <= 0) {
                break;
            }
            remaining -= extracted;
        }
        return amount - remaining;
    }
}
