/*
 * A menu that carries a steam generator's state to the client through twelve integer data slots
 * and sends button presses back to the generator. On the server, the block-entity constructor
 * wraps live generator getters in a read-only ContainerData. On the client, the buffer constructor
 * reads the block position and starts with blank SimpleContainerData slots for sync to fill. The
 * getters then decode those slots. Button ids pass through NETWORK_EVENTS and are applied on the
 * server side only.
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;

import sviluppatore.ic2.core.init.IC2Registries;

public class SteamGenMu extends AbstractContainerMenu {
   private static final int DATA_COUNT = 12;
   /**
    * Button id n sends NETWORK_EVENTS[n] to the generator, so id 0 sends -1000 and id 13 sends
    * 2100; any id outside 0..13 is rejected.
    */
   private static final int[] NETWORK_EVENTS = new int[]{-1000, -100, -10, -1, 1, 10, 100, 1000, -2100, -2010, -2001, 2001, 2010, 2100};
   protected SteamGenBE generator;
   protected ContainerData data;

   /**
    * Client-side constructor: the buffer must start with the generator's block position, and the
    * slots begin at zero until sync fills them.
    */
   public SteamGenMu(int windowId, Inventory player, FriendlyByteBuf buffer) {
      this(windowId, player, readGenerator(player, buffer), new SimpleContainerData(DATA_COUNT));
   }

   public SteamGenMu(int windowId, Inventory player, SteamGenBE generator) {
      this(windowId, player, generator, createServerData(generator));
   }

   protected SteamGenMu(int windowId, Inventory player, SteamGenBE generator, ContainerData data) {
      super((MenuType)IC2Registries.STEAM_GENERATOR_MENU.get(), windowId);
      this.generator = generator;
      this.data = data;
      this.m_38884_(data);
   }

   public int getWaterAmount() {
      // Slot values travel as 16-bit numbers, so the mask turns a sign-extended value back into
      // 0..65535.
      return this.data.m_6413_(0) & '\uffff';
   }

   public int getHeatInput() {
      // Heat input can pass 65535, so it is split over slots 1 (low half) and 2 (high half).
      return combine(this.data.m_6413_(1), this.data.m_6413_(2));
   }

   public int getInputMb() {
      return this.data.m_6413_(3) & '\uffff';
   }

   public int getOutputMb() {
      return combine(this.data.m_6413_(4), this.data.m_6413_(5));
   }

   public int getPressureValve() {
      return this.data.m_6413_(6) & '\uffff';
   }

   public float getSystemHeat() {
      // Slot 7 holds the heat times ten, rounded, which keeps one decimal place; for example 37.25
      // becomes 373 and decodes to 37.3.
      return (float)(this.data.m_6413_(7) & '\uffff') / 10.0F;
   }

   public int getOutputType() {
      return this.data.m_6413_(8);
   }

   public int getCalcificationRaw() {
      return combine(this.data.m_6413_(9), this.data.m_6413_(10));
   }

   public float getCalcificationPercent() {
      // A raw value of 100000 counts as 100%, and the result is rounded to two decimals; for
      // example raw 12345 gives 1234.5, rounds to 1235, and returns 12.35.
      return (float)Math.round((float)this.getCalcificationRaw() / 100000.0F * 10000.0F) / 100.0F;
   }

   public FluidStack getWaterFluid() {
      int amount = this.getWaterAmount();
      // An empty tank returns the empty stack whatever type code slot 11 holds.
      if (amount <= 0) {
         return FluidStack.EMPTY;
      } else {
         Fluid fluidSource;
         switch (this.data.m_6413_(11)) {
            case 0:
               fluidSource = Fluids.f_76193_;
               break;
            case 1:
               fluidSource = IC2Registries.DISTILLED_WATER_SOURCE.get();
               break;
            case 2:
               fluidSource = IC2Registries.STEAM_SOURCE.get();
               break;
            case 3:
               fluidSource = IC2Registries.SUPERHEATED_STEAM_SOURCE.get();
               break;
            // Any type code outside 0..3 lands here and is reported below as an empty stack.
            default:
               fluidSource = Fluids.f_76191_;
         }

         Fluid fluid = fluidSource;
         return fluid == Fluids.f_76191_ ? FluidStack.EMPTY : new FluidStack(fluid, amount);
      }
   }

   public boolean m_6366_(Player player, int id) {
      if (id >= 0 && id < NETWORK_EVENTS.length) {
         // Both sides accept a valid id, but only the non-client side changes the generator.
         if (!player.m_9236_().f_46443_) {
            this.generator.applyNetworkEvent(NETWORK_EVENTS[id]);
         }

         return true;
      } else {
         return false;
      }
   }

   public boolean m_6875_(Player player) {
      if (!this.generator.m_58901_() && this.generator.m_58904_() == player.m_9236_()) {
         BlockPos pos = this.generator.m_58899_();
         // The player must be within 8 blocks of the block centre (64 is 8 squared) and in the
         // same level, and the block entity must pass the m_58901_ check.
         return player.m_20275_((double)pos.m_123341_() + 0.5, (double)pos.m_123342_() + 0.5, (double)pos.m_123343_() + 0.5) <= 64.0;
      } else {
         return false;
      }
   }

   public ItemStack m_7648_(Player player, int index) {
      // The constructors add no slots, so shift-clicking never moves anything.
      return ItemStack.f_41583_;
   }

   protected static SteamGenBE readGenerator(Inventory player, FriendlyByteBuf buffer) {
      BlockPos pos = buffer.m_130135_();
      return (SteamGenBE)player.f_35978_.m_9236_().m_7702_(pos);
   }

   // Rebuilds a 32-bit value from two 16-bit data slots.
   protected static int combine(int lo, int hi) {
      // Example: lo 34464 (0x86A0) and hi 1 give 0x186A0, which is 100000.
      return lo & '\uffff' | (hi & '\uffff') << 16;
   }

   protected static ContainerData createServerData(SteamGenBE generator) {
      // Each read queries the generator anew, using the same slot layout the getters decode, and
      // writes through the setter are ignored.
      return new ContainerData() {
         public int m_6413_(int index) {
            return switch (index) {
               case 0 -> generator.getWaterTank().getFluidAmount();
               case 1 -> generator.getHeatInput() & '\uffff';
               case 2 -> generator.getHeatInput() >>> 16 & '\uffff';
               case 3 -> generator.getInputMb();
               case 4 -> generator.getOutputMb() & '\uffff';
               case 5 -> generator.getOutputMb() >>> 16 & '\uffff';
               case 6 -> generator.getPressureValve();
               case 7 -> Math.round(generator.getSystemHeat() * 10.0F);
               case 8 -> generator.getOutputType();
               case 9 -> generator.getCalcificationRaw() & '\uffff';
               case 10 -> generator.getCalcificationRaw() >>> 16 & '\uffff';
               case 11 -> generator.getWaterTankFluidType();
               default -> 0;
            };
         }

         public void m_8050_(int index, int value) {
         }

         public int m_6499_() {
            return DATA_COUNT;
         }
      };
   }
}
