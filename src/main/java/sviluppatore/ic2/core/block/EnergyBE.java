/*
 * Adds a stored-energy component to an energy-network block entity, combining an EnergyBuffer with
 * separate sink and source tiers. The network hooks inherited from EnergyNetBE are answered from
 * that component: node mask, tiers, amounts, input and source draws. onLoad wires the component's
 * Forge energy monitors back into this class. Forge extraction is then charged against the shared
 * per-tick output budget, and Forge input is checked for overvoltage. The component's state is
 * saved under a nested "components" compound, keyed "energy".
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.energy.EnergyComponent;
import sviluppatore.ic2.core.energy.EnergyEndpoint;
import sviluppatore.ic2.core.energy.EnergyNodeType;

public abstract class EnergyBE
extends EnergyNetBE {
    private static final String COMPONENTS_TAG = "components";
    private static final String ENERGY_TAG = "energy";
    /**
     * Inner loss reported for both SOURCE and SINK nodes; conductor nodes report none.
     */
    private static final double TERMINAL_INNER_LOSS = 0.4;
    /**
     * Created in the constructor from the capacity and tiers passed in; every energy decision in
     * this class reads from it.
     */
    protected EnergyComponent energy;

    protected EnergyBE(BlockEntityType<?> type, BlockPos pos, BlockState state, double capacity, int sinkTier, int sourceTier) {
        super(type, pos, state);
        this.energy = new EnergyComponent(new EnergyBuffer(capacity), sinkTier, sourceTier);
    }

    public EnergyComponent getEnergyComponent() {
        return this.energy;
    }

    @Override
    public boolean acceptsEnergyFrom(EnergyNetBE emitter, Direction side) {
        if (emitter == null) {
            return false;
        }
        // Side rules come from the component, and subclasses can veto a specific emitter through
        // canAcceptEnergyFrom.
        return this.energy.acceptsEnergy(side) && this.canAcceptEnergyFrom(emitter, side);
    }

    protected boolean canAcceptEnergyFrom(EnergyNetBE emitter, Direction side) {
        return true;
    }

    @Override
    public boolean emitsEnergyTo(EnergyNetBE receiver, Direction side) {
        if (receiver == null) {
            return false;
        }
        return this.energy.emitsEnergy(side);
    }

    @Override
    protected boolean acceptsEnergyFromExternal(EnergyEndpoint emitter, Direction side) {
        // Non-block endpoints and a null side are handled here, with no subclass veto.
        return emitter != null && side != null && this.energy.acceptsEnergy(side);
    }

    @Override
    protected boolean emitsEnergyToExternal(EnergyEndpoint receiver, Direction side) {
        return receiver != null && side != null && this.energy.emitsEnergy(side);
    }

    @Override
    public void onLoad() {
        // The listeners are installed before super.onLoad registers this entity with the network,
        // so changes during registration already reach m_6596_ and refreshEnergyNet.
        this.energy.getBuffer().setChangeListener(this::m_6596_);
        this.energy.setTopologyChangeListener(this::refreshEnergyNet);
        this.energy.setForgeReceiveMonitor(this::getEnergyReceiveTick, this::handleForgeEnergyReceive);
        this.energy.setForgeExtractMonitor(this::handleForgeEnergyExtract);
        super.onLoad();
    }

    protected long getEnergyReceiveTick() {
        // Long.MIN_VALUE stands in for the game time when there is no Level, for the receive
        // monitor's use.
        return this.m_58904_() == null ? Long.MIN_VALUE : this.m_58904_().m_46467_();
    }

    protected int handleForgeEnergyExtract(@Nullable Direction side, int requested, boolean simulate) {
        // Nothing is extracted for non-positive requests, without a Level, when f_46443_ is set,
        // or after m_58901_().
        if (requested <= 0 || this.m_58904_() == null || this.m_58904_().f_46443_ || this.m_58901_()) {
            return 0;
        }
        // Only the per-tick output budget is charged here, and not at all when simulating.
        double allowed = this.consumeEnergyOutputBudget(requested, simulate);
        // The budget is floored to whole Forge units and clamped into int range, so an allowed
        // 127.9 becomes 127.
        return allowed >= (double)Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, (int)Math.floor(allowed));
    }

    protected boolean handleForgeEnergyReceive(@Nullable Direction side, int offered) {
        BlockEntity neighbor;
        if (this.m_58901_()) {
            return false;
        }
        if (offered <= 0 || this.m_58904_() == null || this.m_58904_().f_46443_) {
            // Trivial offers are accepted without any voltage check; false is only returned once
            // m_58901_() is true.
            return true;
        }
        double voltage = offered;
        // The input voltage is taken as the most the sending neighbour could hand over at once.
        if (side != null && (neighbor = this.m_58904_().m_7702_(this.m_58899_().m_121945_(side))) != null && neighbor != this) {
            LazyOptional<IEnergyStorage> capability = neighbor.getCapability(ForgeCapabilities.ENERGY, side.m_122424_());
            IEnergyStorage storage = capability.resolve().orElse(null);
            if (storage != null && storage.canExtract()) {
                // A simulated extract of Integer.MAX_VALUE moves no energy, so an offer of 32 from
                // a neighbour able to give 512 is judged at 512.
                voltage = Math.max(voltage, (double)storage.extractEnergy(Integer.MAX_VALUE, true));
            }
        }
        if (this.isEnergyNetInputOvervoltage(voltage)) {
            this.onEnergyNetInputOvervoltage(voltage);
        }
        // The overvoltage handler may destroy this block, so the result reports whether this
        // entity still stands.
        return !this.m_58901_();
    }

    protected boolean pushDirectForgeEnergy() {
        EnergyBuffer buffer = this.energy.getBuffer();
        double offered = this.energy.getOfferedEnergy();
        // The offered energy is floored and clamped into int range: an offer of 100.7 pushes at
        // most 100.
        int remaining = offered >= (double)Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)Math.floor(offered);
        if (remaining <= 0) {
            return false;
        }
        boolean transferred = false;
        for (Direction direction : Direction.values()) {
            int accepted;
            // Sides that do not emit, or where the neighbour takes nothing, are skipped.
            if (!this.energy.emitsEnergy(direction) || (accepted = this.pushForgeEnergy(direction, remaining)) <= 0) continue;
            double removed = buffer.removeEnergy(accepted);
            int removedWhole = Math.max(0, (int)Math.floor(removed));
            // The whole units actually removed from the buffer are deducted. With 100 to give, 60
            // taken east leaves 40 for the remaining sides.
            remaining -= removedWhole;
            transferred = true;
            if (remaining <= 0) break;
        }
        // True if at least one side took energy.
        return transferred;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The component reads its state from the "energy" entry inside "components".
        CompoundTag components = tag.m_128469_(COMPONENTS_TAG);
        this.energy.load(components.m_128469_(ENERGY_TAG));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Reusing any "components" compound already written by super keeps its other entries when
        // "energy" is added.
        CompoundTag components = tag.m_128469_(COMPONENTS_TAG);
        CompoundTag energyTag = new CompoundTag();
        this.energy.save(energyTag);
        components.m_128365_(ENERGY_TAG, energyTag);
        tag.m_128365_(COMPONENTS_TAG, components);
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ENERGY) {
            // Forge energy is only exposed for a real side; sideless queries get an empty
            // capability.
            if (side == null) {
                return LazyOptional.empty();
            }
            return this.energy.getCapability(side).cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // The component's capabilities are invalidated together with the inherited ones, and
        // revived together in reviveCaps.
        this.energy.invalidateCapabilities();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        this.energy.reviveCapabilities();
    }

    @Override
    protected int defineEnergyNodeMask() {
        // Only SOURCE and SINK bits can be set here, so getEnergyConductorProperties on this class
        // returns its no-conductor default.
        int mask = 0;
        if (this.energy.hasSourceConnection()) {
            mask |= EnergyNodeType.SOURCE.getMask();
        }
        if (this.energy.hasSinkConnection()) {
            mask |= EnergyNodeType.SINK.getMask();
        }
        return mask;
    }

    @Override
    protected int defineEnergyNodeTier(EnergyNodeType type) {
        return switch (type) {
            default -> throw new IncompatibleClassChangeError();
            case SOURCE -> this.energy.getSourceTier();
            case SINK -> this.energy.getSinkTier();
            // Conductor nodes get tier 0.
            case CONDUCTOR -> 0;
        };
    }

    @Override
    protected double defineEnergyNodeInnerLoss(EnergyNodeType type) {
        return switch (type) {
            default -> throw new IncompatibleClassChangeError();
            case SOURCE, SINK -> TERMINAL_INNER_LOSS;
            case CONDUCTOR -> 0.0;
        };
    }

    @Override
    protected double defineEnergyNodeAmount(EnergyNodeType type) {
        return switch (type) {
            default -> throw new IncompatibleClassChangeError();
            // The source offers what the component can give and the sink demands what it can hold.
            case SOURCE -> this.energy.getOfferedEnergy();
            case SINK -> this.energy.getDemandedEnergy();
            case CONDUCTOR -> 0.0;
        };
    }

    @Override
    protected double receiveEnergyFromEnergyNet(double amount, double voltage) {
        // Whatever addEnergy does not report as stored is returned as leftover, so 100 offered
        // with 70 stored hands back 30.
        double accepted = this.energy.getBuffer().addEnergy(amount);
        return amount - accepted;
    }

    @Override
    protected void changeEnergyFromEnergyNet(double amount) {
        EnergyBuffer buffer = this.energy.getBuffer();
        // A positive amount drains at most the stored energy (removeEnergy caps it, also when a
        // debit left the buffer below zero). A negative amount refunds at most the free space, so
        // -50 with 20 free adds 20.
        if (amount > 0.0) {
            buffer.removeEnergy(amount);
        } else if (amount < 0.0) {
            double refund = Math.min(-amount, buffer.getFreeEnergy());
            buffer.addEnergy(refund);
        }
    }
}
