/*
 * Backs the mass fabricator's screen. On the server it wraps the live block entity with a data
 * view that reads energy, capacity, scrap and tank level on each request. On the client it finds
 * the block entity from the sent position and fills a nine-entry store from synced values. The
 * getters reassemble those values and feed the percentage text, the tank gauge and the fluid drawn
 * in the tank. Shift-clicking moves stacks between the player's 36 slots and the machine slots
 * that follow them.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.block.invslot.UpgradeSlotItemHandler;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.slot.SlotMove;
import sviluppatore.ic2.core.slot.SlotOutput;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class MassFabMu extends AbstractContainerMenu implements UpgradeMu {
   private static final int PLAYER_SLOT_COUNT = 36;
   private static final int MACHINE_SLOT_START = 36;
   /**
    * Slots 36–38 wrap machine inventory slots 0–2, with 37 as the output slot; 39–42 are the four
    * upgrade slots.
    */
   private static final int MENU_SLOT_COUNT = 43;
   /**
    * Data layout: 0–3 energy bits, 4–5 capacity, 6–7 scrap, 8 tank amount, each entry carrying 16
    * bits.
    */
   private static final int DATA_COUNT = 9;
   protected MassFabBE massFabricator;
   protected ContainerData data;

   public MassFabMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
      this(containerId, playerInventory, readMassFabricator(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
   }

   public MassFabMu(int containerId, Inventory playerInventory, MassFabBE massFabricator) {
      this(containerId, playerInventory, massFabricator, createServerData(massFabricator));
   }

   protected MassFabMu(int containerId, Inventory playerInventory, MassFabBE massFabricator, ContainerData data) {
      super((MenuType)IC2Registries.MASS_FABRICATOR_MENU.get(), containerId);
      this.massFabricator = massFabricator;
      this.data = data;

      for(int row = 0; row < 3; ++row) {
         for(int column = 0; column < 9; ++column) {
            this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
         }
      }

      for(int slot = 0; slot < 9; ++slot) {
         this.m_38897_(new Slot(playerInventory, slot, 8 + slot * 18, 142));
      }

      this.m_38897_(new SlotItemHandler(massFabricator.getInventory(), 0, 72, 40));
      this.m_38897_(new SlotOutput(massFabricator.getInventory(), 1, 125, 59));
      this.m_38897_(new SlotItemHandler(massFabricator.getInventory(), 2, 125, 23));

      for(int i = 0; i < 4; ++i) {
         this.m_38897_(new UpgradeSlotItemHandler(massFabricator.getUpgradeSlot(), i, 152, 8 + i * 18));
      }

      this.m_38884_(data);
   }

   public double getEnergy() {
      // Reverses the split in createServerData: four 16-bit pieces, lowest first, form the
      // double's bit pattern.
      long bits = combineLong(this.data.m_6413_(0), this.data.m_6413_(1), this.data.m_6413_(2), this.data.m_6413_(3));
      return Double.longBitsToDouble(bits);
   }

   public int getEnergyCapacity() {
      return combine(this.data.m_6413_(4), this.data.m_6413_(5));
   }

   public int getScrap() {
      // Uses the same two-halves encoding as the capacity, in entries 6 and 7.
      return combine(this.data.m_6413_(6), this.data.m_6413_(7));
   }

   public int getTankAmount() {
      // Only one 16-bit entry is synced, so the amount read here lies between 0 and 65535.
      return this.data.m_6413_(8) & '\uffff';
   }

   public String getProgress() {
      // Progress is stored energy as a share of capacity, truncated and capped at 100. For
      // example, 250000 of 1000000 gives 25%, and a zero or negative capacity gives 0%.
      int capacity = this.getEnergyCapacity();
      if (capacity <= 0) {
         return "0%";
      } else {
         double energy = this.getEnergy();
         int percent = Math.min((int)(energy * 100.0D / (double)capacity), 100);
         return percent + "%";
      }
   }

   public int gaugeLiquidScaled(int size) {
      // Treats 8000 as a full tank. An amount of 4000 with size 47 gives 4000*47/8000 = 23 after
      // integer division, and amounts above 8000 clamp to size.
      return Math.min(size, Math.max(0, this.getTankAmount()) * size / 8000);
   }

   public FluidStack getTankFluid() {
      int amount = this.getTankAmount();
      // Builds a stack of the registered UU-matter fluid for drawing the tank; an empty tank
      // yields the empty stack.
      return amount > 0 ? new FluidStack((Fluid)IC2Registries.UU_MATTER_SOURCE.get(), amount) : FluidStack.EMPTY;
   }

   public boolean m_6875_(Player player) {
      // Closes the menu once the machine is removed or sits in another level, or once the player
      // is more than 8 blocks from the block's centre.
      if (!this.massFabricator.m_58901_() && this.massFabricator.m_58904_() == player.m_9236_()) {
         BlockPos pos = this.massFabricator.m_58899_();
         return player.m_20275_((double)pos.m_123341_() + 0.5D, (double)pos.m_123342_() + 0.5D, (double)pos.m_123343_() + 0.5D) <= 64.0D;
      } else {
         return false;
      }
   }

   /**
    * Shift-click: returns a copy of the original stack when anything moved, and an empty stack
    * otherwise.
    */
   public ItemStack m_7648_(Player player, int index) {
      if (index >= 0 && index < 43) {
         Slot source = this.f_38839_.get(index);
         if (!source.m_6657_() || !source.m_8010_(player)) {
            return ItemStack.f_41583_;
         } else {
            ItemStack sourceStack = source.m_7993_();
            ItemStack result = sourceStack.m_41777_();
            // Player slots send their stack through SlotMove.transfer over menu slots 36–42.
            // Machine slots send theirs to the player inventory, filling from the end.
            if (index < 36) {
               if (!SlotMove.transfer(this.f_38839_, sourceStack, 36, 43, false)) {
                  return ItemStack.f_41583_;
               }
            } else if (!this.m_38903_(sourceStack, 0, 36, true)) {
               return ItemStack.f_41583_;
            }

            // An emptied slot is cleared; otherwise it is marked changed so the new count is kept.
            if (sourceStack.m_41619_()) {
               source.m_5852_(ItemStack.f_41583_);
            } else {
               source.m_6654_();
            }

            // An unchanged count means nothing moved, and returning empty ends the base menu's
            // repeated shift-click.
            if (sourceStack.m_41613_() == result.m_41613_()) {
               return ItemStack.f_41583_;
            } else {
               source.m_142406_(player, sourceStack);
               return result;
            }
         }
      } else {
         return ItemStack.f_41583_;
      }
   }

   protected static MassFabBE readMassFabricator(Inventory playerInventory, FriendlyByteBuf buffer) {
      // Reads the position the server sent when opening the screen; the cast throws if a different
      // block entity is there.
      BlockPos pos = buffer.m_130135_();
      return (MassFabBE)playerInventory.f_35978_.m_9236_().m_7702_(pos);
   }

   /**
    * Joins two 16-bit halves, low first: 34464 and 1 give 100000.
    */
   protected static int combine(int low, int high) {
      return low & '\uffff' | (high & '\uffff') << 16;
   }

   protected static long combineLong(int part0, int part1, int part2, int part3) {
      return (long)part0 & 65535L | ((long)part1 & 65535L) << 16 | ((long)part2 & 65535L) << 32 | ((long)part3 & 65535L) << 48;
   }

   protected static ContainerData createServerData(MassFabBE massFabricator) {
      return new ContainerData() {
         public int m_6413_(int index) {
            // Energy is read again for each index, and raw bits keep the exact pattern so the
            // client rebuilds the same double.
            long energyBits = Double.doubleToRawLongBits(massFabricator.getEnergy());
            int value;
            switch(index) {
            case 0:
               value = (int)energyBits & '\uffff';
               break;
            case 1:
               value = (int)(energyBits >>> 16) & '\uffff';
               break;
            case 2:
               value = (int)(energyBits >>> 32) & '\uffff';
               break;
            case 3:
               value = (int)(energyBits >>> 48) & '\uffff';
               break;
            case 4:
               value = massFabricator.getConfiguredEnergyCapacity() & '\uffff';
               break;
            case 5:
               value = massFabricator.getConfiguredEnergyCapacity() >>> 16 & '\uffff';
               break;
            case 6:
               value = massFabricator.getScrap() & '\uffff';
               break;
            case 7:
               value = massFabricator.getScrap() >>> 16 & '\uffff';
               break;
            case 8:
               // Only the low 16 bits of the tank amount are sent.
               value = massFabricator.getTankAmount() & '\uffff';
               break;
            default:
               value = 0;
            }

            return value;
         }

         // Writes are ignored, so the values always come from the machine.
         public void m_8050_(int index, int value) {
         }

         public int m_6499_() {
            // Matches the client store, which is also sized with DATA_COUNT.
            return DATA_COUNT;
         }
      };
   }

   public MassFabBE getUpgradeHost() {
      return this.massFabricator;
   }
}
