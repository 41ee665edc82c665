/*
 * Reacts to Forge living-entity events to give nano, quantum and hazmat armor its effects: a sound
 * when nano or quantum armor is put on, falls cancelled at a cost in stored energy or durability,
 * and reduced hurt damage. Hurt damage is multiplied by 25 into a scaled unit. Each recognized
 * piece becomes a ProtectionEntry with a requested absorb ratio and a cap from its energy or
 * durability. standardizeProtection sorts and rescales those ratios, and each piece then pays
 * energy or durability for its share. The handlers share only the fixed ARMOR_SLOTS array and keep
 * no other state.
 */
package sviluppatore.ic2.core.item.armor;

import java.util.Arrays;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NanoArmorEvents {
    /**
     * The order FEET, LEGS, CHEST, HEAD sets the order in which applyPriorityZeroProtection builds
     * its entries before sorting, and the length of 4 sizes its entries array, one per slot.
     */
    private static final EquipmentSlot[] ARMOR_SLOTS = new EquipmentSlot[] { EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD };

    protected NanoArmorEvents() {
    }

    @SubscribeEvent
    public static void onLivingEquipmentChange(LivingEquipmentChangeEvent event) {
        LivingEntity entity = event.getEntity();
        // Returns while entity.f_19797_ is at most 1, so no sound plays for changes reported at
        // that point.
        if (entity.f_19797_ <= 1) {
            return;
        }

        // The check below compares the m_41720_ results of from and to with !=, so replacing a
        // stack with one whose m_41720_ result is the same object plays no sound.
        ItemStack from = event.getFrom();
        ItemStack to = event.getTo();
        // The sound plays only when the item in an armor slot changes to a nano or quantum piece.
        // Taking armor off plays nothing.
        if (Arrays.asList(ARMOR_SLOTS).contains(event.getSlot()) && from.m_41720_() != to.m_41720_() && isNanoOrQuantumArmor(to)) {
            entity.m_5496_(SoundEvents.f_11673_, 1.0F, 1.0F);
        }
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        LivingEntity entity = event.getEntity();
        // Nothing happens when entity.m_9236_().f_46443_ is true, so energy drain and cancellation
        // run only in the other case.
        if (entity.m_9236_().f_46443_) {
            return;
        }

        // Only the FEET slot decides fall handling, and the first matching branch wins,
        // QuantumBoots first. NanoArmor or HazmatArmor count only when their m_266204_() type is
        // BOOTS.
        ItemStack stack = entity.m_6844_(EquipmentSlot.FEET);
        if (stack.m_41720_() instanceof QuantumBoots) {
            QuantumBoots armor = (QuantumBoots) stack.m_41720_();
            applyQuantumFallCancellation(event, stack, armor);
        } else if (stack.m_41720_() instanceof NanoArmor && ((NanoArmor) stack.m_41720_()).m_266204_() == ArmorItem.Type.BOOTS) {
            applyNanoFallCancellation(event, entity, stack, (NanoArmor) stack.m_41720_());
        } else if (stack.m_41720_() instanceof HazmatArmor && ((HazmatArmor) stack.m_41720_()).m_266204_() == ArmorItem.Type.BOOTS) {
            applyHazmatFallCancellation(event, entity, stack, (HazmatArmor) stack.m_41720_());
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        // Zero or negative amounts are left untouched, as is every event for which
        // entity.m_9236_().f_46443_ is true.
        if (entity.m_9236_().f_46443_ || event.getAmount() <= 0.0F) {
            return;
        }

        // A complete hazmat set cancels any source that HazmatArmor.absorbs accepts, before any
        // other protection is considered.
        if (HazmatArmor.hasCompleteHazmat(entity) && HazmatArmor.absorbs(event.getSource())) {
            if (HazmatArmor.addsFireResistance(event.getSource())) {
                // The MobEffectInstance lasts 60 ticks at amplifier 1.
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 60, 1));
            }

            event.setAmount(0.0F);
        } else if (event.getSource().m_276093_(DamageTypes.f_268671_)) {
            applyFallProtection(event, entity);
        } else {
            // When the source has the DamageTypeTags.f_268490_ tag, nano and quantum pieces give
            // no protection and only hazmat pieces take part. Feet are included on this path.
            boolean bypassesArmor = event.getSource().m_269533_(DamageTypeTags.f_268490_);
            event.setAmount((float) NanoArmorEvents.applyPriorityZeroProtection(event.getAmount(), entity, true, bypassesArmor));
        }
    }

    /**
     * Any NanoArmor piece counts, whatever its slot type, plus the four quantum classes. Hazmat is
     * not included, so equipping it plays no sound.
     */
    protected static boolean isNanoOrQuantumArmor(ItemStack stack) {
        return stack.m_41720_() instanceof NanoArmor
                || stack.m_41720_() instanceof QuantumHelmet
                || stack.m_41720_() instanceof QuantumChest
                || stack.m_41720_() instanceof QuantumLegs
                || stack.m_41720_() instanceof QuantumBoots;
    }

    protected static void applyQuantumFallCancellation(LivingFallEvent event, ItemStack stack, QuantumBoots armor) {
        // Falls up to 10 cost nothing. For example, distance 15.7 truncates to 15, giving
        // fallDamage 5 and, with getEnergyPerDamage() of 100, energyCost 500. If stored energy is
        // short, the fall goes ahead uncancelled. A cost of 0 cancels the fall even with no stored
        // energy.
        int fallDamage = Math.max((int) event.getDistance() - 10, 0);
        int energyCost = armor.getEnergyPerDamage() * fallDamage;
        if (energyCost > armor.getStoredEnergy(stack)) {
            return;
        }

        if (energyCost > 0) {
            armor.drainEnergyUpTo(stack, energyCost);
        }

        event.setCanceled(true);
    }

    protected static void applyNanoFallCancellation(LivingFallEvent event, LivingEntity entity, ItemStack stack, NanoArmor armor) {
        // Unlike the quantum path, fallDamage is measured from 3 and not clamped. Distance 7.5
        // gives 4, costing 4 × getEnergyPerDamage(). Any distance truncating to 11 or more gives 8
        // or more and returns, so the fall is not cancelled. Distances below 3 give a negative
        // cost, which passes the energy check when stored energy is zero or more, drains nothing
        // and cancels.
        int fallDamage = (int) event.getDistance() - 3;
        if (fallDamage >= 8) {
            return;
        }

        int energyCost = armor.getEnergyPerDamage() * fallDamage;
        if (energyCost > armor.getStoredEnergy(stack)) {
            return;
        }

        if (energyCost > 0) {
            armor.drainEnergyUpTo(stack, energyCost);
        }

        event.setCanceled(true);
    }

    protected static void applyHazmatFallCancellation(LivingFallEvent event, LivingEntity entity, ItemStack stack, HazmatArmor armor) {
        int fallDamage = (int) event.getDistance() - 3;
        if (fallDamage >= 8) {
            return;
        }

        // Durability cost is half the fall damage rounded up: distance 8 gives fallDamage 5 and
        // armorDamage 3, so at least 3 remaining durability is needed. Integer division truncates
        // toward zero, so fallDamage -1 and -2 give 0 and the fall is cancelled at no cost. Only a
        // truncated distance of 0 gives -1 and returns.
        int armorDamage = (fallDamage + 1) / 2;
        int remainingDurability = stack.m_41776_() - stack.m_41773_();
        if (armorDamage < 0 || armorDamage > remainingDurability) {
            return;
        }

        armor.damageArmor(stack, entity, armorDamage);
        event.setCanceled(true);
    }

    protected static void applyFallProtection(LivingHurtEvent event, LivingEntity entity) {
        // remainingDamage is in normal units, and only the boots step scales it by 25. Whatever
        // the boots leave passes to the other slots with feet excluded, so the boots are not
        // charged a second time.
        double remainingDamage = event.getAmount();
        ItemStack boots = entity.m_6844_(EquipmentSlot.FEET);
        if (boots.m_41720_() instanceof QuantumBoots) {
            QuantumBoots armor = (QuantumBoots) boots.m_41720_();
            // Quantum boots ask to absorb everything. For example, 6 damage scales to 150. An
            // energy limit of 100 gives ratio 100/150 ≈ 0.667, which drains 4 units of
            // getEnergyPerDamage() and leaves 6 × 0.333 = 2 damage.
            double scaledDamage = remainingDamage * 25.0;
            double ratio = getQuantumEnergyLimitedRatio(boots, armor, scaledDamage, 1.0);
            if (ratio > 0.0) {
                drainQuantumForAbsorbedDamage(boots, armor, scaledDamage * ratio);
                remainingDamage *= Math.max(0.0, 1.0 - ratio);
            }
        } else if (boots.m_41720_() instanceof NanoArmor && ((NanoArmor) boots.m_41720_()).m_266204_() == ArmorItem.Type.BOOTS) {
            NanoArmor armor = (NanoArmor) boots.m_41720_();
            double scaledDamage = remainingDamage * 25.0;
            // Below 8 damage, nano boots ask to absorb all of it, otherwise 87.5%. For example, 10
            // damage scales to 250, of which 0.875 is 218.75; this drains 8 units (8.75 truncated)
            // and leaves 1.25 damage if energy suffices.
            double requestedRatio = remainingDamage < 8.0 ? 1.0 : 0.875;
            double ratio = getNanoEnergyLimitedRatio(boots, armor, scaledDamage, requestedRatio);
            if (ratio > 0.0) {
                drainNanoForAbsorbedDamage(boots, armor, scaledDamage * ratio);
                remainingDamage *= Math.max(0.0, 1.0 - ratio);
            }
        } else if (boots.m_41720_() instanceof HazmatArmor && ((HazmatArmor) boots.m_41720_()).m_266204_() == ArmorItem.Type.BOOTS) {
            HazmatArmor armor = (HazmatArmor) boots.m_41720_();
            double scaledDamage = remainingDamage * 25.0;
            double requestedRatio = remainingDamage < 8.0 ? 1.0 : 0.875;
            // Hazmat boots use the fall durability limit, (remaining durability + 2) × 2 × 25, and
            // the fall rate in damageHazmatForAbsorbedDamage.
            double ratio = getHazmatLimitedRatio(boots, scaledDamage, requestedRatio, true);
            if (ratio > 0.0) {
                double absorbedScaledDamage = scaledDamage * ratio;
                damageHazmatForAbsorbedDamage(boots, armor, entity, absorbedScaledDamage, true);
                remainingDamage *= Math.max(0.0, 1.0 - ratio);
            }
        }

        // Fully absorbed damage skips the other slots entirely.
        if (remainingDamage <= 0.0) {
            event.setAmount(0.0F);
            return;
        }

        // bypassesArmor is passed as false here whatever the source.
        event.setAmount((float) applyPriorityZeroProtection(remainingDamage, entity, false, false));
    }

    protected static double applyPriorityZeroProtection(double damage, LivingEntity entity, boolean includeFeet, boolean bypassesArmor) {
        // Non-positive damage is returned as is, before any entry is built or any energy is
        // drained.
        if (damage <= 0.0) {
            return damage;
        }

        double scaledDamage = damage * 25.0;
        // There is at most one entry per slot, so ARMOR_SLOTS.length is enough, and count tracks
        // how many entries are filled.
        ProtectionEntry[] entries = new ProtectionEntry[ARMOR_SLOTS.length];
        int count = 0;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            if (!includeFeet && slot == EquipmentSlot.FEET) {
                continue;
            }

            ItemStack stack = entity.m_6844_(slot);
            // Electric pieces request getBaseAbsorptionRatio() × getDamageAbsorptionRatio(),
            // capped by the scaled damage their stored energy can pay for. NanoArmor matches in
            // any slot.
            if (!bypassesArmor && (stack.m_41720_() instanceof NanoArmor)) {
                NanoArmor armor = (NanoArmor) stack.m_41720_();
                entries[count++] = new ProtectionEntry(stack, armor, armor.getBaseAbsorptionRatio() * armor.getDamageAbsorptionRatio(), getElectricDamageLimit(armor.getStoredEnergy(stack), armor.getEnergyPerDamage()));
            } else if (!bypassesArmor && (stack.m_41720_() instanceof QuantumBoots)) {
                QuantumBoots armor = (QuantumBoots) stack.m_41720_();
                entries[count++] = new ProtectionEntry(stack, armor, armor.getBaseAbsorptionRatio() * armor.getDamageAbsorptionRatio(), getElectricDamageLimit(armor.getStoredEnergy(stack), armor.getEnergyPerDamage()));
            } else if (!bypassesArmor && (stack.m_41720_() instanceof QuantumLegs)) {
                QuantumLegs armor = (QuantumLegs) stack.m_41720_();
                entries[count++] = new ProtectionEntry(stack, armor, armor.getBaseAbsorptionRatio() * armor.getDamageAbsorptionRatio(), getElectricDamageLimit(armor.getStoredEnergy(stack), armor.getEnergyPerDamage()));
            } else if (!bypassesArmor && (stack.m_41720_() instanceof QuantumChest)) {
                QuantumChest armor = (QuantumChest) stack.m_41720_();
                entries[count++] = new ProtectionEntry(stack, armor, armor.getBaseAbsorptionRatio() * armor.getDamageAbsorptionRatio(), getElectricDamageLimit(armor.getStoredEnergy(stack), armor.getEnergyPerDamage()));
            } else if (!bypassesArmor && (stack.m_41720_() instanceof QuantumHelmet)) {
                QuantumHelmet armor = (QuantumHelmet) stack.m_41720_();
                entries[count++] = new ProtectionEntry(stack, armor, armor.getBaseAbsorptionRatio() * armor.getDamageAbsorptionRatio(), getElectricDamageLimit(armor.getStoredEnergy(stack), armor.getEnergyPerDamage()));
            } else if (stack.m_41720_() instanceof HazmatArmor) {
                // Hazmat pieces take part even when bypassesArmor is true. Each requests a flat
                // 0.05, capped by the non-fall durability limit.
                entries[count++] = new ProtectionEntry(stack, (HazmatArmor) stack.m_41720_(), 0.05, getHazmatDamageLimit(stack, false));
            }
        }

        // With no recognized piece, the damage passes through unchanged.
        if (count == 0) {
            return damage;
        }

        standardizeProtection(entries, count, scaledDamage);
        // The total uses the ratios after standardizeProtection, so the result is damage × (1 −
        // sum of the adjusted ratios). For example, 4 damage with only a hazmat piece at 0.05
        // returns 3.8.
        double totalAbsorptionRatio = 0.0;
        for (int i = 0; i < count; i++) {
            ProtectionEntry entry = entries[i];
            totalAbsorptionRatio += entry.absorbRatio;
            double absorbedScaledDamage = scaledDamage * entry.absorbRatio;
            // Entries whose ratio ended at 0 pay nothing. Any positive share pays at least one
            // unit, because the drain and damage helpers round small amounts up to 1.
            if (absorbedScaledDamage <= 0.0) {
                continue;
            }

            // armor is held as Object, so the instanceof chain picks the overload that matches its
            // class.
            if (entry.armor instanceof NanoArmor) {
                drainNanoForAbsorbedDamage(entry.stack, (NanoArmor) entry.armor, absorbedScaledDamage);
            } else if (entry.armor instanceof QuantumBoots) {
                drainQuantumForAbsorbedDamage(entry.stack, (QuantumBoots) entry.armor, absorbedScaledDamage);
            } else if (entry.armor instanceof QuantumLegs) {
                drainQuantumForAbsorbedDamage(entry.stack, (QuantumLegs) entry.armor, absorbedScaledDamage);
            } else if (entry.armor instanceof QuantumChest) {
                drainQuantumForAbsorbedDamage(entry.stack, (QuantumChest) entry.armor, absorbedScaledDamage);
            } else if (entry.armor instanceof QuantumHelmet) {
                drainQuantumForAbsorbedDamage(entry.stack, (QuantumHelmet) entry.armor, absorbedScaledDamage);
            } else if (entry.armor instanceof HazmatArmor) {
                damageHazmatForAbsorbedDamage(entry.stack, (HazmatArmor) entry.armor, entity, absorbedScaledDamage, false);
            }
        }

        return damage * (1.0 - totalAbsorptionRatio);
    }

    protected static int getElectricDamageLimit(int storedEnergy, int energyPerDamage) {
        // Zero or negative energy, or a non-positive cost per damage, means the piece can absorb
        // nothing.
        if (storedEnergy <= 0 || energyPerDamage <= 0) {
            return 0;
        }
        // Converts energy to scaled damage: 1000 stored at 100 per damage gives 25 × 10 = 250,
        // which is 10 normal damage. The double result is capped at Integer.MAX_VALUE before the
        // cast.
        return (int) Math.min(Integer.MAX_VALUE, 25.0 * storedEnergy / energyPerDamage);
    }

    protected static int getHazmatDamageLimit(ItemStack stack, boolean fallDamage) {
        // Falls and other damage convert durability at different rates. With 10 remaining, a fall
        // gets 12 × 2 × 25 = 600 and other damage gets 12 / 2 × 25 = 150. The integer division
        // truncates, so 9 remaining gives 11 / 2 = 5, which is 125.
        int remainingDurability = stack.m_41776_() - stack.m_41773_();
        return fallDamage
                ? (remainingDurability + 2) * 2 * 25
                : (remainingDurability + 2) / 2 * 25;
    }

    // Sorts the entries and scales their absorb ratios so the total stays at most 1 and each entry within its absorbMax.
    protected static void standardizeProtection(ProtectionEntry[] entries, int count, double damage) {
        // Only the first count entries are sorted, by ProtectionEntry.compareTo. Pieces with the
        // smallest cap per requested ratio come first, so they are clamped first.
        Arrays.sort(entries, 0, count);
        int start = 0;
        double total = 0.0;
        // priorityStart stays 0, so every recomputed total starts from the first entry.
        int priorityStart = 0;
        for (int x = 0; x < count; x++) {
            total += entries[x].absorbRatio;
            // Ratios are only summed until the last entry, so all adjustment waits until the sum
            // over every entry is known.
            if (x != count - 1) {
                continue;
            }

            // When the total is over 1, each entry from start is divided by it. The first entry
            // whose share would exceed its cap is set to absorbMax / damage; the total is
            // recomputed up to it and the scan resumes after it. For example, with damage 100, A
            // (0.6, cap 30) sorts before B (0.6, cap 1000). A would get 0.5 × 100 = 50, over its
            // cap, so A becomes 0.3. Re-adding B gives 0.9, which takes the branch below and
            // leaves B at 0.6.
            if (total > 1.0) {
                for (int y = start; y <= x; y++) {
                    double newRatio = entries[y].absorbRatio / total;
                    if (newRatio * damage > entries[y].absorbMax) {
                        entries[y].absorbRatio = entries[y].absorbMax / damage;
                        total = 0.0;
                        for (int z = priorityStart; z <= y; z++) {
                            total += entries[z].absorbRatio;
                        }

                        x = y;
                        start = y + 1;
                        break;
                    }

                    entries[y].absorbRatio = newRatio;
                }
                continue;
            }

            // At or below 1, each entry from start is only clamped to its cap, with total adjusted
            // to match.
            for (int y = start; y <= x; y++) {
                total -= entries[y].absorbRatio;
                if (damage * entries[y].absorbRatio > entries[y].absorbMax) {
                    entries[y].absorbRatio = entries[y].absorbMax / damage;
                }

                total += entries[y].absorbRatio;
            }
        }
    }

    /**
     * Uses the same energy cap as getElectricDamageLimit, computed inline. The requested ratio is
     * kept if its share fits, otherwise it drops to limit / scaledDamage. For example, 400 stored
     * at 100 per damage gives a limit of 100, so 150 scaled damage at ratio 1 drops to 0.667.
     */
    protected static double getNanoEnergyLimitedRatio(ItemStack stack, NanoArmor armor, double scaledDamage, double requestedRatio) {
        int storedEnergy = armor.getStoredEnergy(stack);
        if (storedEnergy <= 0 || scaledDamage <= 0.0 || requestedRatio <= 0.0) {
            return 0.0;
        }

        int damageLimit = (int) Math.min(Integer.MAX_VALUE, 25.0 * (double) storedEnergy / (double) armor.getEnergyPerDamage());
        if (damageLimit <= 0) {
            return 0.0;
        }

        if (scaledDamage * requestedRatio > damageLimit) {
            return (double) damageLimit / scaledDamage;
        }

        return requestedRatio;
    }

    protected static void drainNanoForAbsorbedDamage(ItemStack stack, NanoArmor armor, double absorbedScaledDamage) {
        double absorbedDamage = absorbedScaledDamage / 25.0;
        // Converts back to normal damage and truncates, with a minimum of one unit: 218.75 scaled
        // gives 8 units and 10 scaled gives 1, each unit costing getEnergyPerDamage().
        int armorDamage = absorbedDamage < 1.0 ? 1 : (int) absorbedDamage;
        armor.drainEnergyUpTo(stack, armorDamage * armor.getEnergyPerDamage());
    }

    /**
     * There is one overload per quantum class, picked by the static type at the call. Each one
     * computes the same limit as getNanoEnergyLimitedRatio.
     */
    protected static double getQuantumEnergyLimitedRatio(ItemStack stack, QuantumBoots armor, double scaledDamage, double requestedRatio) {
        int storedEnergy = armor.getStoredEnergy(stack);
        if (storedEnergy <= 0 || scaledDamage <= 0.0 || requestedRatio <= 0.0) {
            return 0.0;
        }

        int damageLimit = (int) Math.min(Integer.MAX_VALUE, 25.0 * (double) storedEnergy / (double) armor.getEnergyPerDamage());
        if (damageLimit <= 0) {
            return 0.0;
        }

        if (scaledDamage * requestedRatio > damageLimit) {
            return (double) damageLimit / scaledDamage;
        }

        return requestedRatio;
    }

    /**
     * Uses the same truncation and one-unit minimum as drainNanoForAbsorbedDamage.
     */
    protected static void drainQuantumForAbsorbedDamage(ItemStack stack, QuantumBoots armor, double absorbedScaledDamage) {
        double absorbedDamage = absorbedScaledDamage / 25.0;
        int armorDamage = absorbedDamage < 1.0 ? 1 : (int) absorbedDamage;
        armor.drainEnergyUpTo(stack, armorDamage * armor.getEnergyPerDamage());
    }

    /**
     * This is the QuantumLegs form of the same energy-limited ratio.
     */
    protected static double getQuantumEnergyLimitedRatio(ItemStack stack, QuantumLegs armor, double scaledDamage, double requestedRatio) {
        int storedEnergy = armor.getStoredEnergy(stack);
        if (storedEnergy <= 0 || scaledDamage <= 0.0 || requestedRatio <= 0.0) {
            return 0.0;
        }

        int damageLimit = (int) Math.min(Integer.MAX_VALUE, 25.0 * (double) storedEnergy / (double) armor.getEnergyPerDamage());
        if (damageLimit <= 0) {
            return 0.0;
        }

        if (scaledDamage * requestedRatio > damageLimit) {
            return (double) damageLimit / scaledDamage;
        }

        return requestedRatio;
    }

    /**
     * This is the QuantumLegs form of the same drain, also at least one unit.
     */
    protected static void drainQuantumForAbsorbedDamage(ItemStack stack, QuantumLegs armor, double absorbedScaledDamage) {
        double absorbedDamage = absorbedScaledDamage / 25.0;
        int armorDamage = absorbedDamage < 1.0 ? 1 : (int) absorbedDamage;
        armor.drainEnergyUpTo(stack, armorDamage * armor.getEnergyPerDamage());
    }

    /**
     * This is the QuantumChest form of the same energy-limited ratio.
     */
    protected static double getQuantumEnergyLimitedRatio(ItemStack stack, QuantumChest armor, double scaledDamage, double requestedRatio) {
        int storedEnergy = armor.getStoredEnergy(stack);
        if (storedEnergy <= 0 || scaledDamage <= 0.0 || requestedRatio <= 0.0) {
            return 0.0;
        }

        int damageLimit = (int) Math.min(Integer.MAX_VALUE, 25.0 * (double) storedEnergy / (double) armor.getEnergyPerDamage());
        if (damageLimit <= 0) {
            return 0.0;
        }

        if (scaledDamage * requestedRatio > damageLimit) {
            return (double) damageLimit / scaledDamage;
        }

        return requestedRatio;
    }

    protected static void drainQuantumForAbsorbedDamage(ItemStack stack, QuantumChest armor, double absorbedScaledDamage) {
        double absorbedDamage = absorbedScaledDamage / 25.0;
        int armorDamage = absorbedDamage < 1.0 ? 1 : (int) absorbedDamage;
        armor.drainEnergyUpTo(stack, armorDamage * armor.getEnergyPerDamage());
    }

    /**
     * This is the QuantumHelmet form of the same energy-limited ratio.
     */
    protected static double getQuantumEnergyLimitedRatio(ItemStack stack, QuantumHelmet armor, double scaledDamage, double requestedRatio) {
        int storedEnergy = armor.getStoredEnergy(stack);
        if (storedEnergy <= 0 || scaledDamage <= 0.0 || requestedRatio <= 0.0) {
            return 0.0;
        }

        int damageLimit = (int) Math.min(Integer.MAX_VALUE, 25.0 * (double) storedEnergy / (double) armor.getEnergyPerDamage());
        if (damageLimit <= 0) {
            return 0.0;
        }

        if (scaledDamage * requestedRatio > damageLimit) {
            return (double) damageLimit / scaledDamage;
        }

        return requestedRatio;
    }

    /**
     * This is the QuantumHelmet form of the same drain rule.
     */
    protected static void drainQuantumForAbsorbedDamage(ItemStack stack, QuantumHelmet armor, double absorbedScaledDamage) {
        double absorbedDamage = absorbedScaledDamage / 25.0;
        int armorDamage = absorbedDamage < 1.0 ? 1 : (int) absorbedDamage;
        armor.drainEnergyUpTo(stack, armorDamage * armor.getEnergyPerDamage());
    }

    /**
     * Uses the same durability limits as getHazmatDamageLimit but returns a ratio. With zero
     * remaining durability, a fall still allows (0 + 2) × 2 × 25 = 100 and other damage (0 + 2) /
     * 2 × 25 = 25.
     */
    protected static double getHazmatLimitedRatio(ItemStack stack, double scaledDamage, double requestedRatio, boolean fallDamage) {
        if (scaledDamage <= 0.0 || requestedRatio <= 0.0) {
            return 0.0;
        }

        int remainingDurability = stack.m_41776_() - stack.m_41773_();
        int damageLimit = fallDamage
                ? (remainingDurability + 2) * 2 * 25
                : (remainingDurability + 2) / 2 * 25;
        if (damageLimit <= 0) {
            return 0.0;
        }

        if (scaledDamage * requestedRatio > damageLimit) {
            return (double) damageLimit / scaledDamage;
        }

        return requestedRatio;
    }

    protected static void damageHazmatForAbsorbedDamage(ItemStack stack, HazmatArmor armor, LivingEntity entity, double absorbedScaledDamage, boolean fallDamage) {
        double absorbedDamage = absorbedScaledDamage / 25.0;
        // For each absorbed unit, a fall costs half the units rounded up in durability and other
        // damage costs double. For example, 8.75 absorbed gives 8 units, so 4 durability for a
        // fall and 16 otherwise.
        int armorDamage = absorbedDamage < 1.0 ? 1 : (int) absorbedDamage;
        int durabilityDamage = fallDamage ? (armorDamage + 1) / 2 : armorDamage * 2;
        armor.damageArmor(stack, entity, durabilityDamage);
    }

    /**
     * Holds one piece's stack and its armor as Object, so every armor class shares one entry type.
     * absorbMax is the cap in scaled damage, and standardizeProtection overwrites absorbRatio in
     * place.
     */
    protected static class ProtectionEntry implements Comparable<ProtectionEntry> {
        protected ItemStack stack;
        protected Object armor;
        protected int absorbMax;
        protected double absorbRatio;

        protected ProtectionEntry(ItemStack stack, Object armor, double absorbRatio, int absorbMax) {
            this.stack = stack;
            this.armor = armor;
            this.absorbRatio = absorbRatio;
            this.absorbMax = absorbMax;
        }

        @Override
        public int compareTo(ProtectionEntry other) {
            // Orders by absorbMax × 100 / absorbRatio, with a zero ratio giving key 0 so it sorts
            // before positive keys. The difference is truncated to int, so keys less than 1 apart
            // compare as equal.
            double left = this.absorbRatio == 0.0 ? 0.0 : (double) this.absorbMax * 100.0 / this.absorbRatio;
            double right = other.absorbRatio == 0.0 ? 0.0 : (double) other.absorbMax * 100.0 / other.absorbRatio;
            return (int) (left - right);
        }
    }
}
