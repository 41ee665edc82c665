/*
 * Helmet that keeps energy in a per-stack ItemEnergy capability and, while switched on, spends it
 * to keep a light-dependent effect on the wearer. tickArmor runs on each inventory tick in which
 * the stack is the exact instance the player returns for its armor type. It reads an "active" flag
 * and a "toggleTimer" countdown from the stack's tag. Key state arrives separately through the
 * static setKeyState and is held in a shared weak map keyed by player, which tickArmor checks for
 * the toggle. The meter values and the HUD line are derived from stored energy.
 */
package sviluppatore.ic2.core.item.armor;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.energy.ArmorCharge;
import sviluppatore.ic2.core.energy.ItemEnergy;
import sviluppatore.ic2.core.item.IItemHudInfo;
import sviluppatore.ic2.core.item.IMetalArmor;
import sviluppatore.ic2.core.item.Powered;

public class NightGoggles extends ArmorItem implements IMetalArmor, IItemHudInfo, Powered {
   /**
    * The HUD text repeats the capacity as a literal, so a change here must be made there too.
    */
   public static final int ENERGY_CAPACITY = 200000;
   public static final int ENERGY_TRANSFER_LIMIT = 200;
   public static final int ENERGY_TIER = 1;
   public static final int ENERGY_PER_TICK = 1;
   /**
    * Same value as the literal 27 used by the meter methods, which divide display damage by it.
    */
   private static final int DISPLAY_MAX_DAMAGE = 27;
   private static final int ALT_KEY_MASK = 1;
   private static final int MODE_SWITCH_KEY_MASK = 2;
   private static final String ACTIVE_TAG = "active";
   private static final String TOGGLE_TIMER_TAG = "toggleTimer";
   /**
    * Per-player bit mask of held keys; a missing entry means neither key is held, and weak keys
    * let an entry go once nothing else references the player.
    */
   private static final Map<Player, Byte> KEY_STATES = new WeakHashMap<>();

   public NightGoggles(Properties props) {
      super(NightGoggleMat.INSTANCE, Type.HELMET, props);
   }

   /**
    * Zero when the stack exposes no ItemEnergy, so callers never have to handle null here.
    */
   public int getStoredEnergy(ItemStack stack) {
      ItemEnergy energyCapability = this.getEnergyStorage(stack);
      return energyCapability == null ? 0 : energyCapability.getEnergyStored();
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

   @Override
   public boolean canProvideEnergy(ItemStack stack) {
      this.validateStack(stack);
      return false;
   }

   public boolean isActive(ItemStack stack) {
      this.validateStack(stack);
      CompoundTag nbt = stack.m_41783_();
      return nbt != null && nbt.m_128471_("active");
   }

   /**
    * Stores only non-zero masks, so with both keys up the entry is removed, which reads the same
    * as zero. Example: alt and toggle both true store mask 3.
    */
   public static void setKeyState(Player player, boolean alt, boolean toggle) {
      int newState = 0;
      if (alt) {
         newState |= ALT_KEY_MASK;
      }

      if (toggle) {
         newState |= MODE_SWITCH_KEY_MASK;
      }

      if (newState == 0) {
         KEY_STATES.remove(player);
      } else {
         KEY_STATES.put(player, (byte)newState);
      }
   }

   /**
    * Each stack gets its own ItemEnergy sized by the class constants; getEnergyStorage finds it
    * again through the Forge energy capability.
    */
   public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
      return new ItemEnergy(stack, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, false);
   }

   @Override
   public void onInventoryTick(ItemStack stack, Level level, Player player, int invSlot, int selectedSlot) {
      // The == is a reference check, so only the very stack object the player returns for this
      // armor's type ticks; an equal copy elsewhere in the inventory does not.
      if (stack.m_150930_(this) && player.m_6844_(this.m_266204_().m_266308_()) == stack) {
         this.tickArmor(stack, level, player);
      }

      super.onInventoryTick(stack, level, player, invSlot, selectedSlot);
   }

   protected void tickArmor(ItemStack stack, Level level, Player player) {
      // Does nothing when the level flag f_46443_ is set.
      if (!level.f_46443_ && stack.m_150930_(this)) {
         CompoundTag nbt = stack.m_41784_();
         boolean wasActive = nbt.m_128471_("active");
         byte toggleTimer = nbt.m_128445_("toggleTimer");
         // Flips only with both keys held and the countdown at zero, then reloads it to 10; with
         // the decrement below, holding the keys flips the flag at most once every 10 calls.
         if (isToggleKeyCombinationDown(player) && toggleTimer == 0) {
            toggleTimer = 10;
            wasActive = !wasActive;
            nbt.m_128379_("active", wasActive);
            if (wasActive) {
               player.m_213846_(Component.m_237113_("Nightvision enabled."));
            } else {
               player.m_213846_(Component.m_237113_("Nightvision disabled."));
            }
         }

         // The timer is written back only while counting down, so a resting stack's tag is left
         // unchanged.
         if (toggleTimer > 0) {
            toggleTimer--;
            nbt.m_128344_("toggleTimer", toggleTimer);
         }

         // Energy is spent only while active; at 1 per tick a full 200000 store lasts 200000 ticks
         // without recharge, and nothing is applied if the drain fails.
         if (wasActive && this.useEnergy(stack, ENERGY_PER_TICK, player)) {
            BlockPos pos = BlockPos.m_274561_(player.m_20185_(), player.m_20186_(), player.m_20189_());
            int light = level.m_46803_(pos);
            // Above light 8 one effect is removed and the other granted for 100 ticks; at 8 or
            // below they swap and the 300-tick one is granted, renewed every tick while active.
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
   }

   public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
      return false;
   }

   public boolean m_6832_(ItemStack oldStack, ItemStack newStack) {
      return false;
   }

   public boolean m_142522_(ItemStack stack) {
      return stack.m_150930_(this);
   }

   public int m_142158_(ItemStack stack) {
      // Maps display damage onto 0..13 and clamps. Full 200000 gives damage 1 and 13 - 13/27 ≈
      // 12.5, rounding to 13; 100000 gives damage 14 and 6.26, rounding to 6; empty gives 0.
      return !stack.m_150930_(this) ? 0 : Mth.m_14045_(Math.round(13.0F - (float)this.getDisplayDamage(stack) * 13.0F / 27.0F), 0, 13);
   }

   public int m_142159_(ItemStack stack) {
      if (!stack.m_150930_(this)) {
         return 0;
      } else {
         // Ratio runs from 1/27 when empty to 26/27 when full, so the first argument below lies
         // between about 0.012 and 0.32.
         float ratio = Math.max(0.0F, (27 - this.getDisplayDamage(stack)) / 27.0F);
         return Mth.m_14169_(ratio / 3.0F, 1.0F, 1.0F);
      }
   }

   @Override
   public List<String> getHudInfo(ItemStack stack) {
      return List.of(this.getStoredEnergy(stack) + "/200000 FE");
   }

   @Override
   public boolean isMetalArmor(ItemStack stack, Player player) {
      this.validateStack(stack);
      return true;
   }

   /**
    * True only while both bits are set in the stored mask.
    */
   protected static boolean isToggleKeyCombinationDown(Player player) {
      Byte mask = KEY_STATES.get(player);
      return mask != null && (mask & ALT_KEY_MASK) != 0 && (mask & MODE_SWITCH_KEY_MASK) != 0;
   }

   /**
    * chargeFromArmor runs once before the drain and once more only if the drain succeeds; false
    * means nothing was spent.
    */
   protected boolean useEnergy(ItemStack stack, int amount, Player player) {
      ArmorCharge.chargeFromArmor(stack, player, 1);
      ItemEnergy energyCapability = this.getEnergyStorage(stack);
      if (energyCapability != null && energyCapability.useEnergy(amount)) {
         ArmorCharge.chargeFromArmor(stack, player, 1);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Null when the capability is missing or not an ItemEnergy; callers treat that as no stored
    * energy.
    */
   protected ItemEnergy getEnergyStorage(ItemStack stack) {
      this.validateStack(stack);
      IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
      return storage instanceof ItemEnergy ? (ItemEnergy)storage : null;
   }

   protected int getDisplayDamage(ItemStack stack) {
      // Charge is 0 to 25, so the result runs from 26 when empty down to 1 when full. Example:
      // 100000 stored gives charge 12 and damage 14.
      int charge = (int)((long)this.getStoredEnergy(stack) * 25L / ENERGY_CAPACITY);
      return 26 - charge;
   }

   protected void validateStack(ItemStack stack) {
   }
}
