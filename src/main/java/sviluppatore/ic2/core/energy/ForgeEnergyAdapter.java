/*
 * Exposes an EnergyBuffer as a Forge IEnergyStorage for one side, or no side when side is null.
 * Receiving and extracting both depend on the EnergyAccess and on a positive limit, and amounts
 * are capped by that limit and by the buffer's whole free or stored energy. Optional monitors can
 * veto a real receive or shrink an extract. Simulated receives above the limit are remembered per
 * tick so that a later real receive from the null side in that tick reports the largest offer to
 * the receive monitor.
 */
package sviluppatore.ic2.core.energy;

import java.util.function.LongSupplier;

import net.minecraft.core.Direction;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public class ForgeEnergyAdapter implements IEnergyStorage {
   /**
    * Default tick source returns one constant, so every call counts as the same tick.
    */
   private static final LongSupplier NO_TICK_SOURCE = () -> Long.MIN_VALUE;
   private static final ForgeEnergyAdapter.ReceiveMonitor NO_RECEIVE_MONITOR = (side, offered) -> true;
   private static final ForgeEnergyAdapter.ExtractMonitor NO_EXTRACT_MONITOR = (side, requested, simulate) -> requested;
   protected EnergyBuffer buffer;
   protected Direction side;
   protected EnergyAccess access;
   protected int receiveLimit;
   protected int extractLimit;
   protected LongSupplier tickSource = NO_TICK_SOURCE;
   protected ForgeEnergyAdapter.ReceiveMonitor receiveMonitor = NO_RECEIVE_MONITOR;
   protected ForgeEnergyAdapter.ExtractMonitor extractMonitor = NO_EXTRACT_MONITOR;
   protected long pendingSimulationTick = Long.MIN_VALUE;
   protected int pendingSimulationOffer;

   public ForgeEnergyAdapter(EnergyBuffer buffer, @Nullable Direction side, EnergyAccess access, int receiveLimit, int extractLimit) {
      super();
      this.buffer = buffer;
      this.side = side;
      this.access = access;
      this.setReceiveLimit(receiveLimit);
      this.setExtractLimit(extractLimit);
   }

   public void setAccess(EnergyAccess access) {
      this.access = access;
   }

   public void setReceiveLimit(int receiveLimit) {
      this.receiveLimit = receiveLimit;
      // Changing the limit drops any remembered simulated offer.
      this.pendingSimulationTick = Long.MIN_VALUE;
      this.pendingSimulationOffer = 0;
   }

   public void setExtractLimit(int extractLimit) {
      this.extractLimit = extractLimit;
   }

   public void setReceiveMonitor(LongSupplier tickSource, ForgeEnergyAdapter.ReceiveMonitor receiveMonitor) {
      this.tickSource = tickSource;
      this.receiveMonitor = receiveMonitor;
      this.pendingSimulationTick = Long.MIN_VALUE;
      this.pendingSimulationOffer = 0;
   }

   public void setExtractMonitor(ForgeEnergyAdapter.ExtractMonitor extractMonitor) {
      this.extractMonitor = extractMonitor;
   }

   public int receiveEnergy(int maxReceive, boolean simulate) {
      if (this.canReceive() && maxReceive > 0) {
         // For maxReceive 500, limit 128 and 100 free, accepted is 100.
         int accepted = Math.min(maxReceive, Math.min(this.receiveLimit, this.buffer.getWholeFreeEnergy()));
         if (accepted <= 0) {
            return 0;
         } else {
            long tick = this.tickSource.getAsLong();
            if (simulate) {
               // Remember the largest over-limit offer simulated during this tick
               if (maxReceive > this.receiveLimit) {
                  if (this.pendingSimulationTick != tick) {
                     this.pendingSimulationTick = tick;
                     this.pendingSimulationOffer = maxReceive;
                  } else if (maxReceive > this.pendingSimulationOffer) {
                     this.pendingSimulationOffer = maxReceive;
                  }
               }

               return accepted;
            } else {
               int offered = maxReceive;
               // Substitutes the larger simulated offer only for the null side and only within the
               // same tick.
               if (this.side == null && this.pendingSimulationTick == tick && this.pendingSimulationOffer > maxReceive) {
                  offered = this.pendingSimulationOffer;
               }

               // The remembered offer is cleared before the monitor runs, so it is used at most
               // once.
               this.pendingSimulationTick = Long.MIN_VALUE;
               this.pendingSimulationOffer = 0;
               // A vetoed receive stores nothing and reports 0.
               if (!this.receiveMonitor.onReceive(this.side, offered)) {
                  return 0;
               } else {
                  this.buffer.addEnergy(accepted);
                  return accepted;
               }
            }
         }
      } else {
         return 0;
      }
   }

   public int extractEnergy(int maxExtract, boolean simulate) {
      if (this.canExtract() && maxExtract > 0) {
         int requested = Math.min(maxExtract, Math.min(this.extractLimit, this.buffer.getWholeEnergy()));
         if (requested <= 0) {
            return 0;
         } else {
            int monitored = this.extractMonitor.limitExtract(this.side, requested, simulate);
            // A monitor result is clamped to [0, requested], so it can lower but never raise the
            // amount.
            int extracted = Math.max(0, Math.min(requested, monitored));
            if (!simulate && extracted > 0) {
               this.buffer.removeEnergy(extracted);
            }

            return extracted;
         }
      } else {
         return 0;
      }
   }

   public int getEnergyStored() {
      // Reported stored energy never exceeds reported capacity.
      return Math.min(this.buffer.getWholeEnergy(), this.buffer.getWholeCapacity());
   }

   public int getMaxEnergyStored() {
      return this.buffer.getWholeCapacity();
   }

   public boolean canExtract() {
      return this.access.canExtract() && this.extractLimit > 0;
   }

   public boolean canReceive() {
      return this.access.canReceive() && this.receiveLimit > 0;
   }

   @FunctionalInterface
   public interface ExtractMonitor {
      int limitExtract(@Nullable Direction side, int requested, boolean simulate);
   }

   @FunctionalInterface
   public interface ReceiveMonitor {
      boolean onReceive(@Nullable Direction side, int offered);
   }
}
