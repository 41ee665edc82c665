/*
 * Holds an energy buffer and exposes it through Forge IEnergyStorage capabilities: one per block
 * side, plus a general one returned for a null side. Each side's EnergyAccess drives that side's
 * adapter. The general adapter's access is the union of the receive and extract flags of all
 * sides. A capability is recreated only when a side moves between NONE and any other access.
 * invalidateCapabilities and reviveCapabilities bracket a period in which only empty capabilities
 * are handed out. Tier changes push new transfer limits to every adapter, and each real access
 * change runs the topology listener.
 */
package sviluppatore.ic2.core.energy;

import java.util.Arrays;
import java.util.function.LongSupplier;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

public class EnergyComponent {
    /**
     * Every per-side array is sized from Direction.values(), and index() uses the ordinal, so slot
     * i always belongs to Direction.values()[i].
     */
    private static final int SIDE_COUNT = Direction.values().length;
    /**
     * A do-nothing default lets setAccess call run() without a null check, so
     * setTopologyChangeListener must not be given null.
     */
    private static final Runnable NO_TOPOLOGY_LISTENER = () -> {};

    protected EnergyBuffer buffer;
    protected EnergyAccess[] sideAccess;
    protected ForgeEnergyAdapter[] sideAdapters;
    protected LazyOptional<IEnergyStorage>[] sideCapabilities;
    protected ForgeEnergyAdapter generalAdapter;
    protected LazyOptional<IEnergyStorage> generalCapability;
    protected Runnable topologyChangeListener;
    protected int sinkTier;
    protected int sourceTier;
    /**
     * False between invalidateCapabilities and reviveCapabilities; while false, access changes
     * still update the adapters but leave the empty capabilities in place.
     */
    protected boolean capabilitiesValid;

    public EnergyComponent(EnergyBuffer buffer, int sinkTier, int sourceTier) {
        this.sideAccess = new EnergyAccess[SIDE_COUNT];
        this.sideAdapters = new ForgeEnergyAdapter[SIDE_COUNT];
        this.topologyChangeListener = NO_TOPOLOGY_LISTENER;

        this.buffer = buffer;
        requireTier(sinkTier, "sinkTier");
        requireTier(sourceTier, "sourceTier");
        this.sinkTier = sinkTier;
        this.sourceTier = sourceTier;
        this.sideCapabilities = new LazyOptional[SIDE_COUNT];
        Arrays.fill(sideAccess, EnergyAccess.NONE);

        int receiveLimit = EnergyTier.getForgeTransferLimit(sinkTier);
        int extractLimit = EnergyTier.getForgeTransferLimit(sourceTier);
        for (int i = 0; i < SIDE_COUNT; i++) {
            // Every side starts with NONE access and empty capabilities, and the general adapter
            // below gets a null direction; all adapters share the one buffer.
            sideAdapters[i] = new ForgeEnergyAdapter(buffer, Direction.values()[i], EnergyAccess.NONE, receiveLimit, extractLimit);
            sideCapabilities[i] = LazyOptional.empty();
        }

        generalAdapter = new ForgeEnergyAdapter(buffer, null, EnergyAccess.NONE, receiveLimit, extractLimit);
        generalCapability = LazyOptional.empty();
        capabilitiesValid = true;
    }

    public EnergyBuffer getBuffer() {
        return buffer;
    }

    public void setTopologyChangeListener(Runnable topologyChangeListener) {
        this.topologyChangeListener = topologyChangeListener;
    }

    /**
     * The same tick source and monitor go to the general adapter and to every side adapter, so
     * receipts are reported whichever capability was used.
     */
    public void setForgeReceiveMonitor(LongSupplier tickSource, ForgeEnergyAdapter.ReceiveMonitor receiveMonitor) {
        generalAdapter.setReceiveMonitor(tickSource, receiveMonitor);
        for (ForgeEnergyAdapter adapter : sideAdapters) {
            adapter.setReceiveMonitor(tickSource, receiveMonitor);
        }
    }

    public void setForgeExtractMonitor(ForgeEnergyAdapter.ExtractMonitor extractMonitor) {
        generalAdapter.setExtractMonitor(extractMonitor);
        for (ForgeEnergyAdapter adapter : sideAdapters) {
            adapter.setExtractMonitor(extractMonitor);
        }
    }

    public int getSinkTier() {
        return sinkTier;
    }

    public void setSinkTier(int sinkTier) {
        requireTier(sinkTier, "sinkTier");
        // The early return for an unchanged tier skips recomputing and pushing the same limit to
        // every adapter.
        if (this.sinkTier == sinkTier) {
            return;
        }

        this.sinkTier = sinkTier;
        int receiveLimit = EnergyTier.getForgeTransferLimit(sinkTier);
        generalAdapter.setReceiveLimit(receiveLimit);
        for (ForgeEnergyAdapter adapter : sideAdapters) {
            adapter.setReceiveLimit(receiveLimit);
        }
    }

    public int getSourceTier() {
        return sourceTier;
    }

    public void setSourceTier(int sourceTier) {
        requireTier(sourceTier, "sourceTier");
        if (this.sourceTier == sourceTier) {
            return;
        }

        this.sourceTier = sourceTier;
        int extractLimit = EnergyTier.getForgeTransferLimit(sourceTier);
        generalAdapter.setExtractLimit(extractLimit);
        for (ForgeEnergyAdapter adapter : sideAdapters) {
            adapter.setExtractLimit(extractLimit);
        }
    }

    public EnergyAccess getAccess(Direction side) {
        return sideAccess[index(side)];
    }

    public boolean hasSinkConnection() {
        for (EnergyAccess access : sideAccess) {
            if (access.canReceive()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSourceConnection() {
        for (EnergyAccess access : sideAccess) {
            if (access.canExtract()) {
                return true;
            }
        }
        return false;
    }

    public boolean acceptsEnergy(Direction side) {
        return getAccess(side).canReceive();
    }

    public boolean emitsEnergy(Direction side) {
        return getAccess(side).canExtract();
    }

    public void setAccess(Direction side, EnergyAccess access) {
        int index = index(side);
        EnergyAccess previous = sideAccess[index];
        if (previous == access) {
            return;
        }

        // The union is captured before the side changes, so refreshGeneralAccess can tell whether
        // the general capability crosses the NONE boundary.
        EnergyAccess previousGeneral = generalAdapterAccess();
        sideAccess[index] = access;
        sideAdapters[index].setAccess(access);

        // Because == binds tighter than !=, this reads (previous == NONE) != (access == NONE): it
        // is true only when one side of the change is NONE. A switch between two non-NONE values
        // keeps the same LazyOptional, because the adapter already carries the new access.
        if (capabilitiesValid && previous == EnergyAccess.NONE != (access == EnergyAccess.NONE)) {
            sideCapabilities[index].invalidate();
            sideCapabilities[index] = createCapability(sideAdapters[index], access);
        }

        refreshGeneralAccess(previousGeneral);
        // The listener runs on every real change, even while capabilities are invalid.
        this.topologyChangeListener.run();
    }

    /**
     * Applies one access to every side; the general refresh and the listener run once, and only if
     * at least one side actually changed.
     */
    public void setAccess(EnergyAccess access) {
        EnergyAccess previousGeneral = generalAdapterAccess();
        boolean changed = false;

        for (int i = 0; i < SIDE_COUNT; i++) {
            EnergyAccess previous = sideAccess[i];
            if (previous == access) {
                continue;
            }

            changed = true;
            sideAccess[i] = access;
            sideAdapters[i].setAccess(access);
            if (capabilitiesValid && previous == EnergyAccess.NONE != (access == EnergyAccess.NONE)) {
                sideCapabilities[i].invalidate();
                sideCapabilities[i] = createCapability(sideAdapters[i], access);
            }
        }

        if (!changed) {
            return;
        }

        refreshGeneralAccess(previousGeneral);

        this.topologyChangeListener.run();
    }

    /**
     * Demand is the buffer's whole free space whenever any side can receive; otherwise it is 0.
     */
    public double getDemandedEnergy() {
        if (!generalAdapter.canReceive()) {
            return 0;
        }
        return buffer.getFreeEnergy();
    }

    public double getOfferedEnergy() {
        if (!generalAdapter.canExtract()) {
            return 0;
        }
        // The offer is capped by the source tier's power and floored at 0. For example, a buffer
        // holding 500 with a tier power of 128 offers 128, and a buffer holding 40 offers 40.
        return Math.max(0, Math.min(buffer.getEnergy(), EnergyTier.getPowerFromTier(sourceTier)));
    }

    /**
     * A null side gets the general capability; a direction gets its own side's capability.
     */
    public LazyOptional<IEnergyStorage> getCapability(Direction side) {
        if (side == null) {
            return generalCapability;
        }
        return sideCapabilities[index(side)];
    }

    /**
     * Repeated calls do nothing; afterwards getCapability returns empty for every side until
     * reviveCapabilities runs.
     */
    public void invalidateCapabilities() {
        if (!capabilitiesValid) {
            return;
        }
        capabilitiesValid = false;
        generalCapability.invalidate();
        generalCapability = LazyOptional.empty();
        for (int i = 0; i < SIDE_COUNT; i++) {
            sideCapabilities[i].invalidate();
            sideCapabilities[i] = LazyOptional.empty();
        }
    }

    /**
     * Capabilities are rebuilt from the current access, so a side whose access changed while they
     * were invalid comes back with the right one; NONE sides stay empty.
     */
    public void reviveCapabilities() {
        if (capabilitiesValid) {
            return;
        }
        capabilitiesValid = true;
        for (int i = 0; i < SIDE_COUNT; i++) {
            sideCapabilities[i] = createCapability(sideAdapters[i], sideAccess[i]);
        }
        generalCapability = createCapability(generalAdapter, generalAdapterAccess());
    }

    /**
     * Only the buffer is read and written here; side access and tiers are not part of this tag.
     */
    public void load(CompoundTag tag) {
        buffer.load(tag);
    }

    public void save(CompoundTag tag) {
        buffer.save(tag);
    }

    /**
     * previous is the union taken before the change. The general capability is only replaced when
     * the union crosses NONE.
     */
    protected void refreshGeneralAccess(EnergyAccess previous) {
        EnergyAccess current = generalAdapterAccess();
        generalAdapter.setAccess(current);
        if (capabilitiesValid && previous == EnergyAccess.NONE != (current == EnergyAccess.NONE)) {
            generalCapability.invalidate();
            generalCapability = createCapability(generalAdapter, current);
        }
    }

    /**
     * Example: one side that can only receive and another that can only extract give
     * EnergyAccess.of(true, true).
     */
    protected EnergyAccess generalAdapterAccess() {
        boolean receive = false;
        boolean extract = false;
        for (EnergyAccess access : sideAccess) {
            receive |= access.canReceive();
            extract |= access.canExtract();
        }
        return EnergyAccess.of(receive, extract);
    }

    /**
     * The supplier returns the same adapter instance each time, so later setAccess or limit
     * changes on the adapter show through an existing capability.
     */
    protected static LazyOptional<IEnergyStorage> createCapability(ForgeEnergyAdapter adapter, EnergyAccess access) {
        return access == EnergyAccess.NONE
                ? LazyOptional.empty()
                : LazyOptional.of(() -> adapter);
    }

    protected static int index(Direction side) {
        return side.ordinal();
    }

    protected static void requireTier(int tier, String name) {
        // Tiers start at 0; getForgeTransferLimit has no meaning below that.
        if (tier < 0) {
            throw new IllegalArgumentException(name + " must not be negative: " + tier);
        }
    }
}
