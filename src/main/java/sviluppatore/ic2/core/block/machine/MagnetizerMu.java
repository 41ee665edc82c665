/*
 * Backs the magnetizer's screen on both sides. The server builds it around the live block entity
 * and a data view that reads the machine's energy each time a value is requested. The client
 * rebuilds it from a block position sent when the screen opens, plus an empty six-entry store that
 * synced values fill. Energy (a double) and capacity (an int) travel as 16-bit pieces, and
 * getEnergy and getEnergyCapacity reassemble them for the gauge. Slots are added in a fixed order,
 * and the shift-click logic relies on those indices.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.block.invslot.UpgradeSlotItemHandler;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class MagnetizerMu extends AbstractContainerMenu implements UpgradeMu {
   /**
    * Menu indices follow the order slots are added in the constructor: 0–26 main inventory, 27–35
    * hotbar, 36 discharge, 37–40 upgrades, 41 boots.
    */
   private static final int PLAYER_SLOT_COUNT = 36;
   private static final int DISCHARGE_MENU_SLOT = 36;
   private static final int UPGRADE_MENU_SLOT_START = 37;
   private static final int BOOTS_MENU_SLOT = 41;
   private static final int MENU_SLOT_COUNT = 42;
   /**
    * Data entries 0–3 hold the raw bits of the energy double, lowest piece first; entries 4–5 hold
    * the capacity, low half first.
    */
   private static final int DATA_COUNT = 6;
   protected MagnetizerBE magnetizer;
   protected ContainerData data;

   /**
    * Client side: the position written when the screen was opened locates the block entity, and
    * synced values land in a plain store of six entries.
    */
   public MagnetizerMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
      this(containerId, playerInventory, readMagnetizer(playerInventory, buffer), new SimpleContainerData(6));
   }

   /**
    * Server side: values are read straight from the machine whenever the menu syncs.
    */
   public MagnetizerMu(int containerId, Inventory playerInventory, MagnetizerBE magnetizer) {
      this(containerId, playerInventory, magnetizer, createServerData(magnetizer));
   }

   protected MagnetizerMu(int containerId, Inventory playerInventory, MagnetizerBE magnetizer, ContainerData data) {
      super((MenuType)IC2Registries.MAGNETIZER_MENU.get(), containerId);
      this.magnetizer = magnetizer;
      this.data = data;

      for(int row = 0; row < 3; ++row) {
         for(int column = 0; column < 9; ++column) {
            // Player inventory slots 9–35 form the 3×9 grid, so row 1, column 2 maps to inventory
            // index 2 + 9 + 9 = 20.
            this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
         }
      }

      for(int slot = 0; slot < 9; ++slot) {
         this.m_38897_(new Slot(playerInventory, slot, 8 + slot * 18, 142));
      }

      this.m_38897_(new SlotItemHandler(magnetizer.getInventory(), 0, 8, 44));

      for(int i = 0; i < 4; ++i) {
         this.m_38897_(new UpgradeSlotItemHandler(magnetizer.getUpgradeSlot(), i, 152, 8 + i * 18));
      }

      // Wraps player inventory index 36 and accepts only stacks this inventory's player can equip
      // on the feet, holding at most one item.
      this.m_38897_((Slot)(new Slot(playerInventory, 36, 45, 26) {
         public boolean m_5857_(ItemStack stack) {
            return stack.canEquip(EquipmentSlot.FEET, playerInventory.f_35978_);
         }

         public int m_6641_() {
            return 1;
         }
      }));
      // Registers the data so its six values sync to the client, whose store is sized to the same
      // six entries.
      this.m_38884_(data);
   }

   /**
    * Rebuilds the 64-bit pattern from four 16-bit pieces and reinterprets it as a double,
    * reversing the split in createServerData.
    */
   public double getEnergy() {
      return Double.longBitsToDouble(combineLong(this.data.m_6413_(0), this.data.m_6413_(1), this.data.m_6413_(2), this.data.m_6413_(3)));
   }

   /**
    * A capacity of 100000 (0x186A0) arrives as 34464 and 1, and combine turns those back into
    * 100000.
    */
   public int getEnergyCapacity() {
      return combine(this.data.m_6413_(4), this.data.m_6413_(5));
   }

   /**
    * Returns 0 for a non-positive capacity or a non-finite or non-positive energy. Otherwise it
    * scales linearly and clamps at size: size 14 with 50000 of 100000 gives 7, and any energy
    * above capacity gives 14.
    */
   public int gaugeChargeScaled(int size) {
      int capacity = this.getEnergyCapacity();
      double energy = this.getEnergy();
      return capacity <= 0 || !Double.isFinite(energy) || energy <= 0.0D ? 0 : (int)Math.min((double)size, (double)size * energy / (double)capacity);
   }

   /**
    * Closes the menu once the machine is removed or sits in another level, or once the player is
    * more than 8 blocks (64 squared) from the block's centre.
    */
   public boolean m_6875_(Player player) {
      if (!this.magnetizer.m_58901_() && this.magnetizer.m_58904_() == player.m_9236_()) {
         BlockPos pos = this.magnetizer.m_58899_();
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
      if (index >= 0 && index < 42) {
         Slot source = this.f_38839_.get(index);
         if (!source.m_6657_() || !source.m_8010_(player)) {
            return ItemStack.f_41583_;
         } else {
            ItemStack sourceStack = source.m_7993_();
            // The copy keeps the starting count for the check below, because the merge calls
            // shrink sourceStack in place. From player slots the target range 36–40 covers the
            // discharge and upgrade slots, but not the boots slot.
            ItemStack result = sourceStack.m_41777_();
            // Covers the discharge, upgrade and boots slots. Boots are tried first, and only into an
            // empty boots slot, so an equippable item is worn rather than stored. Whatever is left
            // goes into the player inventory, filling from the end.
            if (index >= 36) {
               Slot bootsSlot = this.f_38839_.get(41);
               if (!sourceStack.m_41619_() && bootsSlot.m_5857_(sourceStack) && !bootsSlot.m_6657_()) {
                  this.m_38903_(sourceStack, 41, 42, false);
               }

               if (!sourceStack.m_41619_() && !this.m_38903_(sourceStack, 0, 36, true)) {
                  return ItemStack.f_41583_;
               }
            } else if (!this.m_38903_(sourceStack, 36, 41, false)) {
               return ItemStack.f_41583_;
            }

            // An emptied slot is cleared; a partly moved stack is marked changed so the new count
            // is kept.
            if (sourceStack.m_41619_()) {
               source.m_5852_(ItemStack.f_41583_);
            } else {
               source.m_6654_();
            }

            // Returning empty when the count did not change ends the base menu's repeated
            // shift-click.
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

   protected static MagnetizerBE readMagnetizer(Inventory playerInventory, FriendlyByteBuf buffer) {
      // Reads the position the server wrote when opening the screen; the cast throws if another
      // kind of block entity stands there.
      BlockPos pos = buffer.m_130135_();
      return (MagnetizerBE)playerInventory.f_35978_.m_9236_().m_7702_(pos);
   }

   protected static int combine(int low, int high) {
      return low & '\uffff' | (high & '\uffff') << 16;
   }

   /**
    * Joins four 16-bit pieces into a long, with part0 as the lowest bits.
    */
   protected static long combineLong(int part0, int part1, int part2, int part3) {
      return (long)part0 & 65535L | ((long)part1 & 65535L) << 16 | ((long)part2 & 65535L) << 32 | ((long)part3 & 65535L) << 48;
   }

   protected static ContainerData createServerData(MagnetizerBE magnetizer) {
      return new ContainerData() {
         public int m_6413_(int index) {
            // Energy is read again for each index and split into 16-bit pieces, lowest first. For
            // an energy of 1.0, index 0 gives 0 and index 3 gives 0x3FF0.
            long energyBits = Double.doubleToRawLongBits(magnetizer.getEnergy());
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
               value = magnetizer.getConfiguredEnergyCapacity() & '\uffff';
               break;
            case 5:
               value = magnetizer.getConfiguredEnergyCapacity() >>> 16 & '\uffff';
               break;
            default:
               value = 0;
            }

            return value;
         }

         // Writes are ignored, so this view always mirrors the machine.
         public void m_8050_(int index, int value) {
         }

         public int m_6499_() {
            return 6;
         }
      };
   }

   public MagnetizerBE getUpgradeHost() {
      return this.magnetizer;
   }
}
