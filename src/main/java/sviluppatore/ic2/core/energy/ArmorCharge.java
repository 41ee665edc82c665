/*
 * Moves Forge energy from an entity's Powered armor pieces into a target ItemStack. A weak map
 * records which entity last held each stack, so the two-argument form can find the holder. That
 * holder is used only if it still carries that exact stack instance. Each armor piece is drained
 * in repeated simulate-then-execute rounds until the target is full or the piece is empty.
 */
package sviluppatore.ic2.core.energy;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.item.Powered;

public class ArmorCharge {
    private static final EquipmentSlot[] ARMOR_SLOTS = new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    /**
     * Keys are held weakly and values are WeakReferences, so the map keeps neither a stack nor an
     * entity alive. The synchronized wrapper guards access from more than one thread.
     */
    private static final Map<ItemStack, WeakReference<LivingEntity>> HOLDERS = Collections.synchronizedMap(new WeakHashMap<>());

    protected ArmorCharge() {
    }

    public static void rememberHolder(ItemStack stack, LivingEntity holder) {
        if (stack != null && !stack.m_41619_() && holder != null) {
            HOLDERS.put(stack, new WeakReference<LivingEntity>(holder));
        }
    }

    /**
     * Returns 0 when no live holder is recorded, or when the recorded holder no longer carries
     * this stack.
     */
    public static int chargeFromArmor(ItemStack target, int targetTier) {
        LivingEntity holder = ArmorCharge.getHolder(target);
        return holder == null ? 0 : ArmorCharge.chargeFromArmor(target, holder, targetTier);
    }

    public static int chargeFromArmor(ItemStack target, LivingEntity entity, int targetTier) {
        if (target != null && !target.m_41619_() && entity != null && targetTier >= 0) {
            IEnergyStorage targetStorage = target.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            if (targetStorage == null || !targetStorage.canReceive()) {
                return 0;
            }
            int transferred = 0;
            for (EquipmentSlot slot : ARMOR_SLOTS) {
                ItemStack source = entity.m_6844_(slot);
                // The identity check stops an armor piece from charging itself.
                if (source.m_41619_() || source == target || !(source.m_41720_() instanceof Powered)) continue;
                Powered power = (Powered)source.m_41720_();
                // A piece must have a tier at least targetTier. For example, a tier-2 target skips
                // a tier-1 piece.
                if (!power.canProvideEnergy(source) || targetTier > power.getEnergyTier(source)) continue;
                IEnergyStorage sourceStorage = source.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
                if (sourceStorage == null || !sourceStorage.canExtract()) continue;
                transferred += ArmorCharge.transferIgnoringLimits(sourceStorage, targetStorage);
                // Once the target is full, the remaining slots are not scanned.
                if (targetStorage.getEnergyStored() >= targetStorage.getMaxEnergyStored()) break;
            }
            // The call on the player's f_36096_ field runs only after energy was moved and while
            // f_46443_ is false.
            if (transferred > 0 && entity instanceof Player) {
                Player player = (Player)entity;
                if (!player.m_9236_().f_46443_) {
                    player.f_36096_.m_38946_();
                }
            }
            return transferred;
        }
        return 0;
    }

    @Nullable
    protected static LivingEntity getHolder(ItemStack target) {
        WeakReference<LivingEntity> reference = HOLDERS.get(target);
        LivingEntity holder = reference == null ? null : reference.get();
        // If the reference was cleared or the holder lacks the stack, the entry is removed so
        // later lookups skip it.
        if (holder != null && ArmorCharge.containsReference(holder, target)) {
            return holder;
        }
        HOLDERS.remove(target);
        return null;
    }

    /**
     * Matches by identity, not equality. For players it checks every inventory slot first, then
     * every equipment slot.
     */
    protected static boolean containsReference(LivingEntity holder, ItemStack target) {
        if (holder instanceof Player) {
            Player player = (Player)holder;
            for (int slot = 0; slot < player.m_150109_().m_6643_(); ++slot) {
                if (player.m_150109_().m_8020_(slot) != target) continue;
                return true;
            }
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (holder.m_6844_(slot) != target) continue;
            return true;
        }
        return false;
    }

    /**
     * Each round simulates how much the target takes of its free space and how much the source can
     * give. It then extracts and receives for real. The loop ends when any step yields 0. For
     * example, a target that takes 100 per call and a source with 250 move 100, 100 and 50.
     */
    protected static int transferIgnoringLimits(IEnergyStorage source, IEnergyStorage target) {
        int total = 0;
        while (source.getEnergyStored() > 0 && target.getEnergyStored() < target.getMaxEnergyStored()) {
            int free = target.getMaxEnergyStored() - target.getEnergyStored();
            if (free <= 0) break;
            int accepted = target.receiveEnergy(free, true);
            if (accepted <= 0) break;
            int available = source.extractEnergy(accepted, true);
            if (available <= 0) break;
            int extracted = source.extractEnergy(Math.min(accepted, available), false);
            if (extracted <= 0) break;
            int received = target.receiveEnergy(extracted, false);
            // Energy extracted but not received is pushed back into the source, and only received
            // energy counts toward the total.
            if (received < extracted) {
                ArmorCharge.restoreEnergy(source, extracted - received);
            }
            total += received;
            if (received <= 0) break;
        }
        return total;
    }

    /**
     * Keeps offering the remainder until all of it is back or the storage accepts nothing more in
     * a call.
     */
    protected static void restoreEnergy(IEnergyStorage storage, int amount) {
        int remaining = amount;
        while (remaining > 0) {
            int received = storage.receiveEnergy(remaining, false);
            if (received <= 0) {
                return;
            }
            remaining -= received;
        }
    }
}
