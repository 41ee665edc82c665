/*
 * A consumable charger. Using it on the server spends a fixed budget of 1200 energy across
 * chargeable stacks in the first nine player inventory slots, then removes one battery if any
 * energy went out. canCharge filters targets by tier and by an energy capability that accepts
 * input. chargeIgnoringTransferLimit feeds energy in repeated calls, so a per-call receive cap
 * does not leave budget unused.
 */
package sviluppatore.ic2.core.item;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

public class SingleBattery extends Item implements IBoxable, IItemHudInfo {
   // 1200 FE di capacità, carica solo oggetti fino al tier 1
   public static final int ENERGY_CAPACITY = 1200;
   public static final int ENERGY_TIER = 1;
   public SingleBattery(Item.Properties pProperties) {
      super(pProperties);
   }

   public InteractionResultHolder<ItemStack> m_7203_(Level pLevel, Player pPlayer, InteractionHand pUsedHand) {
      ItemStack itemstack = pPlayer.m_21120_(pUsedHand);
      // Only this item's own stack proceeds; anything else passes.
      if (!itemstack.m_150930_(this)) {
         return InteractionResultHolder.m_19098_(itemstack);
      } else {
         if (pLevel.f_46443_) {
            return InteractionResultHolder.m_19090_(itemstack);
         } else {
            int energy = ENERGY_CAPACITY;

          // Slots are charged in order until the budget runs out. For example, with targets taking
          // 500 and then up to 1000, the first gets 500 and the second the remaining 700. The
          // identity check skips the battery's own stack.
          for (int i = 0; i < 9 && energy > 0; i++) {
            ItemStack target = pPlayer.m_150109_().m_8020_(i);
            if (!target.m_41619_() && target != itemstack && canCharge(target))
               energy -= chargeIgnoringTransferLimit(target, energy);
          }

            // An untouched budget means no target accepted energy, so the battery is kept; any
            // partial use consumes a whole one.
            if (energy == ENERGY_CAPACITY) {
               return InteractionResultHolder.m_19098_(itemstack);
            } else {
               itemstack.m_41774_(1);
               return InteractionResultHolder.m_19096_(itemstack);
            }
         }
      }
   }

    protected static boolean canCharge(ItemStack stack) {
        // Items exposing Powered with a tier above ENERGY_TIER are refused before their capability
        // is checked.
        if (stack.m_41720_() instanceof Powered powered && powered.getEnergyTier(stack) > ENERGY_TIER)
            return false;
        IEnergyStorage energy = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        return energy != null && energy.canReceive();
    }

    protected static int chargeIgnoringTransferLimit(ItemStack stack, int amount) {
        IEnergyStorage energy = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        if (energy == null || !energy.canReceive() || amount <= 0) return 0;
        int remaining = amount;
        // Loops because one receiveEnergy call may accept less than offered. For example, a cap of
        // 100 per call turns 350 into 100, 100, 100 and 50. The loop stops once a call accepts
        // nothing, so a full target ends it.
        while (remaining > 0) {
            int accepted = energy.receiveEnergy(remaining, false);
            if (accepted <= 0) break;
            remaining -= accepted;
        }
        return amount - remaining;
    }

    @Override
    public java.util.List<String> getHudInfo(ItemStack stack) {
        // Shows the fixed capacity as text, not any stored charge.
        return List.of(ENERGY_CAPACITY + " FE");
    }

    @Override
    public boolean canBeStoredInToolbox(ItemStack itemstack) {
        // Only stacks of this same item are accepted.
        return itemstack.m_150930_(this);
    }
}
