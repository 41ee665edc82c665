/*
 * Energy-storing boots that draw from their per-stack ItemEnergy capability when the wearer leaves
 * the ground with two keys held. tickArmor runs on each inventory tick in which the stack is the
 * exact instance the player returns for its armor type. It works with two shared weak maps keyed
 * by player: the held keys written by setKeyState, and the last ground state tickArmor recorded.
 * Each map is read and written under its own lock. The meter values, tooltip and HUD lines are
 * computed from stored energy.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.energy.ItemEnergy;
import sviluppatore.ic2.core.item.IItemHudInfo;
import sviluppatore.ic2.core.item.IMetalArmor;
import sviluppatore.ic2.core.item.Powered;

public class QuantumBoots extends ArmorItem implements IMetalArmor, IItemHudInfo, Powered {
   /**
    * The HUD string repeats the capacity as a literal, so keep it in step.
    */
   public static final int ENERGY_CAPACITY = 10000000;
   public static final int ENERGY_TRANSFER_LIMIT = 12000;
   public static final int ENERGY_TIER = 4;
   public static final int ENERGY_PER_DAMAGE = 20000;
   public static final int SUPER_JUMP_ENERGY_COST = 4000;
   private static final double DAMAGE_ABSORPTION_RATIO = 1.0;
   private static final double BASE_ABSORPTION_RATIO = 0.15;
   private static final int JUMP_KEY_MASK = 1;
   private static final int BOOST_KEY_MASK = 2;
   private static final Map<Player, Byte> KEY_STATES = new WeakHashMap<>();
   /**
    * Last ground state per player as recorded by tickArmor; absent players read as on ground, so a
    * first tick airborne with both keys held counts as leaving the ground.
    */
   private static final Map<Player, Boolean> GROUND_STATES = new WeakHashMap<>();

   public QuantumBoots(Properties props) {
      super(QuantumMaterial.INSTANCE, Type.BOOTS, props);
   }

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
    * Drains min(maxAmount, stored) in one call and returns what was taken. Example: 5000 stored
    * with maxAmount 20000 drains and returns 5000; a zero or negative maxAmount, an empty store or
    * a failed useEnergy returns 0.
    */
   public int drainEnergyUpTo(ItemStack stack, int maxAmount) {
      ItemEnergy energyCapability = this.getEnergyStorage(stack);
      if (energyCapability != null && maxAmount != 0) {
         int maxDrain = Math.min(maxAmount, energyCapability.getEnergyStored());
         return maxDrain > 0 && energyCapability.useEnergy(maxDrain) ? maxDrain : 0;
      } else {
         return 0;
      }
   }

   public static void setKeyState(Player player, boolean jump, boolean boost) {
      int newState = 0;
      if (jump) {
         newState |= JUMP_KEY_MASK;
      }

      if (boost) {
         newState |= BOOST_KEY_MASK;
      }

      // Shares its lock with isKeyDown, since WeakHashMap has no synchronization of its own.
      synchronized (KEY_STATES) {
         if (newState == 0) {
            KEY_STATES.remove(player);
         } else {
            KEY_STATES.put(player, (byte)newState);
         }
      }
   }

   public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
      return new ItemEnergy(stack, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, false);
   }

   @Override
   public void onInventoryTick(ItemStack stack, Level level, Player player, int invSlot, int selectedSlot) {
      if (stack.m_150930_(this) && player.m_6844_(this.m_266204_().m_266308_()) == stack) {
         this.tickArmor(stack, level, player);
      }

      super.onInventoryTick(stack, level, player, invSlot, selectedSlot);
   }

   protected void tickArmor(ItemStack stack, Level level, Player player) {
      if (!level.f_46443_ && stack.m_150930_(this)) {
         boolean wasOnGround = getWasOnGround(player);
         // Fires only on the tick the player goes from recorded-on-ground to airborne with both
         // keys held; the record is then updated, so holding the keys in mid-air does not fire
         // again.
         if (wasOnGround && !player.m_20096_() && isKeyDown(player, JUMP_KEY_MASK) && isKeyDown(player, BOOST_KEY_MASK)) {
            ItemEnergy energyStorage = this.getEnergyStorage(stack);
            if (energyStorage != null) {
               // The drain result is not checked, so the call below runs whether or not 4000 was
               // available.
               energyStorage.useEnergy(SUPER_JUMP_ENERGY_COST);
            }

            player.f_36095_.m_38946_();
         }

         // Writes only on a change, so most ticks take no write to the map.
         if (player.m_20096_() != wasOnGround) {
            setWasOnGround(player, player.m_20096_());
         }
      }
   }

   /**
    * Returns 0 for every requested amount, whatever the entity.
    */
   public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) {
      return 0;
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
      // Scales stored energy onto 0..13, for example 5,000,000 gives 6.5, rounding to 7. Unlike
      // the ratio below it is not clamped, so it relies on stored energy staying within the 1.0E7
      // divisor.
      return !stack.m_150930_(this) ? 0 : Math.round(13.0F * (float)this.getStoredEnergy(stack) / 1.0E7F);
   }

   public int m_142159_(ItemStack stack) {
      if (!stack.m_150930_(this)) {
         return 0;
      } else {
         // Clamped to 0..1, so the first argument below lies between 0 and about 0.33.
         float ratio = Mth.m_14036_((float)this.getStoredEnergy(stack) / 1.0E7F, 0.0F, 1.0F);
         return Mth.m_14169_(ratio / 3.0F, 1.0F, 1.0F);
      }
   }

   @Override
   public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
      super.m_7373_(stack, level, tooltip, flag);
      // Tier appears as the literal 4, equal to ENERGY_TIER; change both together.
      tooltip.add(Component.m_237110_("ic2.tooltip.power_tier", new Object[]{4}).m_130940_(ChatFormatting.GRAY));
   }

   @Override
   public List<String> getHudInfo(ItemStack stack) {
      // The second line joins the translated label and ENERGY_TIER with a space.
      return List.of(this.getStoredEnergy(stack) + "/10000000 FE", Component.m_237115_("ic2.item.tooltip.PowerTier").getString() + " " + ENERGY_TIER);
   }

   @Override
   public boolean isMetalArmor(ItemStack stack, Player player) {
      return true;
   }

   /**
    * True when any bit of mask is set for the player; absent players have none set.
    */
   protected static boolean isKeyDown(Player player, int mask) {
      synchronized (KEY_STATES) {
         Byte states = KEY_STATES.get(player);
         return states != null && (states & mask) != 0;
      }
   }

   protected static boolean getWasOnGround(Player player) {
      synchronized (GROUND_STATES) {
         // Defaults to true for players never recorded.
         return GROUND_STATES.getOrDefault(player, true);
      }
   }

   protected static void setWasOnGround(Player player, boolean onGround) {
      synchronized (GROUND_STATES) {
         GROUND_STATES.put(player, onGround);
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

   protected void validateStack(ItemStack stack) {
   }
}
