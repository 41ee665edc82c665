/*
 * Builds the pump machine's screen menu and keeps its numbers in step between the two sides. The
 * server constructor wraps the live block entity in a read-only ContainerData that cuts energy,
 * capacity, progress, operation length, tank amount and fluid id into 16-bit pieces. The buffer
 * constructor finds the block entity from a position and starts with a blank SimpleContainerData
 * that the synced values fill in. The getters rebuild each value with combine or combineLong. The
 * slots are added in a fixed order (36 player slots, then 7 machine slots), and the shift-click
 * transfer depends on that order.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.block.invslot.UpgradeSlotItemHandler;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.slot.SlotMove;
import sviluppatore.ic2.core.slot.SlotOutput;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class PumpMu extends AbstractContainerMenu implements UpgradeMu
{
   /**
    * Index map for the data slots. A split value keeps its low 16 bits at the LOW index and its
    * high bits at the next ones, and the server writer and the client getters must agree on it.
    */
   private static final class DataLayout
   {
      private static final int ENERGY_LOW = 0;
      private static final int ENERGY_MID_LOW = 1;
      private static final int ENERGY_MID_HIGH = 2;
      private static final int ENERGY_HIGH = 3;
      private static final int ENERGY_CAP_LOW = 4;
      private static final int ENERGY_CAP_HIGH = 5;
      private static final int PROG_LOW = 6;
      private static final int PROG_HIGH = 7;
      private static final int LENGTH_LOW = 8;
      private static final int LENGTH_HIGH = 9;
      private static final int FLUID_AMOUNT = 10;
      private static final int FLUID_ID_LOW = 11;
      private static final int FLUID_ID_HIGH = 12;
      private static final int COUNT = 13;
   }

   /**
    * The player slots take menu indices 0 to 35 and the machine slots 36 to 42, so MENU_SLOT_COUNT
    * is 43.
    */
   private static final int PLAYER_SLOT_COUNT = 36;
   private static final int MACHINE_SLOT_START = 36;
   private static final int MACHINE_VISIBLE_SLOT_COUNT = 7;
   private static final int MENU_SLOT_COUNT = MACHINE_SLOT_START + MACHINE_VISIBLE_SLOT_COUNT;

   protected PumpBE pump;
   protected ContainerData data;

   /**
    * Client path: the block position read from the buffer finds the pump, and the 13 data values
    * start at zero until synced.
    */
   public PumpMu(int id, Inventory playerInventory, FriendlyByteBuf buffer)
   {
      this(id, playerInventory, readPump(playerInventory, buffer), new SimpleContainerData(DataLayout.COUNT));
   }

   public PumpMu(int id, Inventory playerInventory, PumpBE pump)
   {
      this(id, playerInventory, pump, createServerData(pump));
   }

   protected PumpMu(int id, Inventory playerInventory, PumpBE pump, ContainerData data)
   {
      super((MenuType) IC2Registries.PUMP_MENU.get(), id);
      this.pump = pump;
      this.data = data;

      // The main grid uses player inventory indices 9 to 35, three rows of nine at 18-pixel
      // spacing; the hotbar that follows uses indices 0 to 8.
      for (int inventoryRow = 0; inventoryRow < 3; inventoryRow++)
      {
         for (int inventoryColumn = 0; inventoryColumn < 9; inventoryColumn++)
         {
            m_38897_(new Slot(playerInventory, inventoryColumn + inventoryRow * 9 + 9, 8 + inventoryColumn * 18, 84 + inventoryRow * 18));
         }
      }

      for (int hotbarColumn = 0; hotbarColumn < 9; hotbarColumn++)
      {
         m_38897_(new Slot(playerInventory, hotbarColumn, 8 + hotbarColumn * 18, 142));
      }

      // Machine inventory slots 0, 2 and 3 are shown; slot 3 is a SlotOutput.
      m_38897_(new SlotItemHandler(pump.getInventory(), 0, 8, 44));
      m_38897_(new SlotItemHandler(pump.getInventory(), 2, 99, 17));
      m_38897_(new SlotOutput(pump.getInventory(), 3, 132, 34));

      // Four upgrade slots stacked down one column, at y = 8, 26, 44 and 62.
      for (int i = 0; i < 4; i++)
      {
         m_38897_(new UpgradeSlotItemHandler(pump.getUpgradeSlot(), i, 152, 8 + i * 18));
      }

      m_38884_(data);
   }

   /**
    * Energy is sent as the raw bits of a double in four 16-bit pieces, so the bits come back
    * exactly, fraction included.
    */
   public double getEnergy()
   {
      return Double.longBitsToDouble(combineLong(data.m_6413_(DataLayout.ENERGY_LOW),
              data.m_6413_(DataLayout.ENERGY_MID_LOW),
              data.m_6413_(DataLayout.ENERGY_MID_HIGH),
              data.m_6413_(DataLayout.ENERGY_HIGH)));
   }

   public int getEnergyCapacity()
   {
      return combine(data.m_6413_(DataLayout.ENERGY_CAP_LOW), data.m_6413_(DataLayout.ENERGY_CAP_HIGH));
   }

   public int getProgress()
   {
      return combine(data.m_6413_(DataLayout.PROG_LOW), data.m_6413_(DataLayout.PROG_HIGH));
   }

   public int getOperationLength()
   {
      return combine(data.m_6413_(DataLayout.LENGTH_LOW), data.m_6413_(DataLayout.LENGTH_HIGH));
   }

   public int getTankAmount()
   {
      return data.m_6413_(DataLayout.FLUID_AMOUNT);
   }

   public FluidStack getTankFluid()
   {
      return fluidStack(combine(data.m_6413_(DataLayout.FLUID_ID_LOW), data.m_6413_(DataLayout.FLUID_ID_HIGH)), getTankAmount());
   }

   /**
    * Scales stored energy to a gauge of i pixels, capped at i. Example: capacity 10000, energy
    * 2500, i 14 gives 3.5, cut to 3. A capacity of zero or less, or energy that is zero, negative,
    * NaN or infinite, gives 0.
    */
   public int gaugeChargeScaled(int i)
   {
      int capacity = getEnergyCapacity();
      double energy = getEnergy();
      if (capacity <= 0 || !Double.isFinite(energy) || energy <= 0.0D)
      {
         return 0;
      }

      return (int) Math.min(i, (i * energy) / capacity);
   }

   /**
    * The long cast keeps i times progress from overflowing. A negative progress counts as 0.
    * Example: length 200, progress 50, i 24 gives 6.
    */
   public int gaugeProgressScaled(int i)
   {
      int length = getOperationLength();
      if (length <= 0)
      {
         return 0;
      }

      return (int) Math.min(i, (long) i * Math.max(0, getProgress()) / length);
   }

   @Override
   public boolean m_6875_(Player player)
   {
      // The menu closes once the block entity is removed or the player is in another level.
      if (pump.m_58901_() || pump.m_58904_() != player.m_9236_())
      {
         return false;
      }

      BlockPos pos = pump.m_58899_();
      // Compares the squared distance to the block's centre with 64, which is a reach of 8 blocks.
      return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
   }

   @Override
   public ItemStack m_7648_(Player player, int index)
   {
      // Shift-click: a move from a player slot goes into the machine slots (36 to 42) through
      // SlotMove. A move from a machine slot goes into the player slots, filled from the last one
      // backwards.
      if (index < 0 || index >= MENU_SLOT_COUNT)
      {
         return ItemStack.f_41583_;
      }

      Slot source = f_38839_.get(index);
      if (!source.m_6657_() || !source.m_8010_(player))
      {
         return ItemStack.f_41583_;
      }

      ItemStack sourceStack = source.m_7993_();
      // The copy keeps the original count so the move can be detected after sourceStack is changed
      // in place.
      ItemStack result = sourceStack.m_41777_();

      if (index < PLAYER_SLOT_COUNT)
      {
         if (!SlotMove.transfer(f_38839_, sourceStack, MACHINE_SLOT_START, MENU_SLOT_COUNT, false))
         {
            return ItemStack.f_41583_;
         }
      }
      else if (!m_38903_(sourceStack, 0, PLAYER_SLOT_COUNT, true))
      {
         return ItemStack.f_41583_;
      }

      if (sourceStack.m_41619_())
      {
         source.m_5852_(ItemStack.f_41583_);
      }
      else
      {
         source.m_6654_();
      }

      // If the count did not change, nothing moved and an empty stack is returned.
      if (sourceStack.m_41613_() == result.m_41613_())
      {
         return ItemStack.f_41583_;
      }

      source.m_142406_(player, sourceStack);
      return result;
   }

   protected static PumpBE readPump(Inventory playerInventory, FriendlyByteBuf buffer)
   {
      // Client side only: the cast assumes the block entity at the sent position is a PumpBE.
      BlockPos pos = buffer.m_130135_();
      return (PumpBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
   }

   /**
    * Gives EMPTY when the amount is zero or less, or when the id finds no fluid or only the empty
    * fluid.
    */
   protected static FluidStack fluidStack(int rawId, int amount)
   {
      if (amount <= 0)
      {
         return FluidStack.EMPTY;
      }

      Fluid fluid = BuiltInRegistries.f_257020_.m_7942_(rawId);
      if (fluid == null || fluid == Fluids.f_76191_)
      {
         return FluidStack.EMPTY;
      }

      return new FluidStack(fluid, amount);
   }

   /**
    * Joins two 16-bit halves, ignoring any higher bits. Example: low 0x1234 and high 0x0001 give
    * 0x11234, which is 70196.
    */
   protected static int combine(int low, int high)
   {
      return (low & 0xFFFF) | ((high & 0xFFFF) << 16);
   }

   /**
    * Same packing over four pieces for a 64-bit value, with part0 as the lowest 16 bits.
    */
   protected static long combineLong(int part0, int part1, int part2, int part3)
   {
      return (part0 & 0xFFFFL)
              | ((part1 & 0xFFFFL) << 16)
              | ((part2 & 0xFFFFL) << 32)
              | ((part3 & 0xFFFFL) << 48);
   }

   protected static ContainerData createServerData(PumpBE pump)
   {
      return new ContainerData()
      {
         // Every read asks the pump for fresh values, so synced data always follows the block
         // entity's current state. Index numbers outside the layout give 0.
         @Override
         public int m_6413_(int index)
         {
            long energyBits = Double.doubleToRawLongBits(pump.getEnergy());
            return switch (index)
            {
               case DataLayout.ENERGY_LOW -> (int) energyBits & 0xFFFF;
               case DataLayout.ENERGY_MID_LOW -> (int) (energyBits >>> 16) & 0xFFFF;
               case DataLayout.ENERGY_MID_HIGH -> (int) (energyBits >>> 32) & 0xFFFF;
               case DataLayout.ENERGY_HIGH -> (int) (energyBits >>> 48) & 0xFFFF;
               case DataLayout.ENERGY_CAP_LOW -> pump.getConfiguredEnergyCapacity() & 0xFFFF;
               case DataLayout.ENERGY_CAP_HIGH -> (pump.getConfiguredEnergyCapacity() >>> 16) & 0xFFFF;
               case DataLayout.PROG_LOW -> pump.getProgress() & 0xFFFF;
               case DataLayout.PROG_HIGH -> (pump.getProgress() >>> 16) & 0xFFFF;
               case DataLayout.LENGTH_LOW -> pump.getOperationLength() & 0xFFFF;
               case DataLayout.LENGTH_HIGH -> (pump.getOperationLength() >>> 16) & 0xFFFF;
               case DataLayout.FLUID_AMOUNT -> pump.getFluidTank().getFluidAmount();
               case DataLayout.FLUID_ID_LOW -> BuiltInRegistries.f_257020_.m_7447_(pump.getFluidTank().getFluid().getFluid()) & 0xFFFF;
               case DataLayout.FLUID_ID_HIGH -> (BuiltInRegistries.f_257020_.m_7447_(pump.getFluidTank().getFluid().getFluid()) >>> 16) & 0xFFFF;
               default -> 0;
            };
         }

         @Override
         public void m_8050_(int index, int value)
         {
         }

         @Override
         public int m_6499_()
         {
            return DataLayout.COUNT;
         }
      };
   }

   @Override
   public PumpBE getUpgradeHost()
   {
      return pump;
   }
}
