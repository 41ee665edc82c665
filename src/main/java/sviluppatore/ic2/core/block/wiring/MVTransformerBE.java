/*
 * Runs a two-tier transformer: energy goes into a buffer holding eight packets of tier-2 power and
 * leaves by another side, both on the custom energy net and through Forge IEnergyStorage
 * capabilities on each side. With the redstone flag off, the facing side takes tier-3 input and
 * the other five sides emit tier 2; with it on, the roles and tiers swap. serverTick re-evaluates
 * the flag from the mode (0 follows the redstone signal, 1 forces off, 2 forces on), and any flip,
 * like a facing change, empties the buffer and refreshes the net. Buffer and flow fields are
 * shared by the net callbacks and the per-side storages.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.EnergyNetBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.EnergyEndpoint;
import sviluppatore.ic2.core.energy.EnergyNodeType;
import sviluppatore.ic2.core.energy.EnergyTier;
import sviluppatore.ic2.core.init.IC2Registries;

public class MVTransformerBE extends EnergyNetBE implements MenuProvider, IWrenchable {

    /**
     * Tier 2 is the low side and tier 3 the high side; MAX_STORAGE is eight packets of the
     * low-side power.
     */
    public static final int TIER = 2;
    public static final int LOW_POWER = (int)EnergyTier.getPowerFromTier(TIER);
    public static final int HIGH_POWER = (int)EnergyTier.getPowerFromTier(TIER + 1);
    public static final int MAX_STORAGE = LOW_POWER * 8;

    private static final double TERMINAL_INNER_LOSS = 0.4D;
    private static final String MODE_TAG = "mode";
    private static final String ENERGY_TAG = "energy";
    /**
     * One storage per Direction, indexed by ordinal, decides receive and extract by its side; the
     * general storage has a null side and allows both.
     */
    protected TransformerEnergyStorage[] sidedEnergy;
    protected LazyOptional<IEnergyStorage>[] sidedEnergyCapabilities;
    protected TransformerEnergyStorage generalEnergy;
    protected LazyOptional<IEnergyStorage> generalEnergyCapability;

    protected int mode;
    protected double energy;
    protected boolean redstone;
    /**
     * While set, the block demands just 1.0 from the net; the next accepted energy clears it and
     * refreshes the net again.
     */
    protected boolean needRefresh;
    /**
     * Last accepted input and last emitted output, exposed through getInputFlow and getOutputFlow
     * via clampFlow.
     */
    protected double inputFlow;
    protected double outputFlow;

    public MVTransformerBE(BlockPos pos, BlockState state) {
        this(IC2Registries.MV_TRANSFORMER_BLOCK_ENTITY.get(), pos, state);
    }

    @SuppressWarnings("unchecked")
    protected MVTransformerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.sidedEnergy = new TransformerEnergyStorage[Direction.values().length];
        this.sidedEnergyCapabilities = (LazyOptional<IEnergyStorage>[])new LazyOptional[Direction.values().length];
        this.generalEnergy = new TransformerEnergyStorage(null);
        this.generalEnergyCapability = LazyOptional.of(() -> this.generalEnergy);

        // Each lambda captures its own storage, so the capability for a side always serves that
        // side's object.
        for (Direction direction : Direction.values()) {
            TransformerEnergyStorage storage = new TransformerEnergyStorage(direction);
            this.sidedEnergy[direction.ordinal()] = storage;
            this.sidedEnergyCapabilities[direction.ordinal()] = LazyOptional.of(() -> storage);
        }
    }

    public void serverTick() {
        updateRedstone();
    }

    public int getMode() {
        return this.mode;
    }

    public int getStoredEnergy() {
        if (this.energy <= 0.0D) {
            return 0;
        }
        // Clamps the fractional buffer to 0..Integer.MAX_VALUE and truncates, so 511.9 reads as
        // 511.
        return this.energy >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)this.energy;
    }

    public int getInputFlow() {
        return clampFlow(this.inputFlow);
    }

    public int getOutputFlow() {
        return clampFlow(this.outputFlow);
    }

    public void handleGuiEvent(int event) {
        switch (event) {
            // Events 0–2 pick the mode, saving only on a real change; event 3 resets both flows to
            // the full tier power and starts the two-step refresh through needRefresh.
            case 0, 1, 2 -> {
                if (this.mode != event) {
                    this.mode = event;
                    m_6596_();
                }
            }
            case 3 -> {
                this.outputFlow = EnergyTier.getPowerFromTier(getSourceTier());
                this.inputFlow = EnergyTier.getPowerFromTier(getSinkTier());
                this.needRefresh = true;
                refreshEnergyNet();
                m_6596_();
            }
            default -> {
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("block.ic2.transformermv");
    }

    @Override
    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new MVTransformerMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        int loadedMode = nbt.m_128451_(MODE_TAG);
        // Out-of-range modes fall back to 0, and a non-finite or non-positive energy loads as 0;
        // otherwise energy is capped at MAX_STORAGE.
        this.mode = loadedMode >= 0 && loadedMode <= 2 ? loadedMode : 0;
        double loadedEnergy = nbt.m_128459_(ENERGY_TAG);
        this.energy = !Double.isFinite(loadedEnergy) || loadedEnergy <= 0.0D ? 0.0D : Math.min(loadedEnergy, MAX_STORAGE);
        // The redstone state is taken from the saved ACTIVE property, which mirrors it.
        BlockState state = m_58900_();
        this.redstone = state.m_61138_(MVTransformerBlock.ACTIVE) && state.m_61143_(MVTransformerBlock.ACTIVE);
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        // The redstone flag is not written here; load rebuilds it from the block state.
        super.m_183515_(nbt);
        nbt.m_128405_(MODE_TAG, this.mode);
        nbt.m_128347_(ENERGY_TAG, this.energy);
    }

    @Override
    public boolean acceptsEnergyFrom(EnergyNetBE emitter, Direction side) {
        if (emitter == null) {
            return false;
        }
        // Without redstone, energy enters only from the facing side and leaves by the other five;
        // redstone swaps this. For facing NORTH and no redstone, NORTH accepts and SOUTH emits.
        return this.redstone ? side != getFacingDirection() : side == getFacingDirection();
    }

    @Override
    public boolean emitsEnergyTo(EnergyNetBE receiver, Direction side) {
        if (receiver == null) {
            return false;
        }
        return this.redstone ? side == getFacingDirection() : side != getFacingDirection();
    }

    @Override
    protected boolean acceptsEnergyFromExternal(EnergyEndpoint emitter, Direction side) {
        // External endpoints follow the same side rule, but a null side is refused.
        return emitter != null
                && side != null
                && (this.redstone ? side != getFacingDirection() : side == getFacingDirection());
    }

    @Override
    protected boolean emitsEnergyToExternal(EnergyEndpoint receiver, Direction side) {
        return receiver != null
                && side != null
                && (this.redstone ? side == getFacingDirection() : side != getFacingDirection());
    }

    @Override
    protected int defineEnergyNodeMask() {
        return EnergyNodeType.SOURCE.getMask() | EnergyNodeType.SINK.getMask();
    }

    @Override
    protected int defineEnergyNodeTier(EnergyNodeType type) {
        return switch (type) {
            case SOURCE -> getSourceTier();
            case SINK -> getSinkTier();
            case CONDUCTOR -> 0;
        };
    }

    @Override
    protected double defineEnergyNodeInnerLoss(EnergyNodeType type) {
        return switch (type) {
            // Both terminal roles use the 0.4 inner loss; the conductor role has none.
            case SOURCE, SINK -> TERMINAL_INNER_LOSS;
            case CONDUCTOR -> 0.0D;
        };
    }

    @Override
    protected double defineEnergyNodeAmount(EnergyNodeType type) {
        return switch (type) {
            case SOURCE -> getOfferedEnergy();
            case SINK -> getDemandedEnergy();
            case CONDUCTOR -> 0.0D;
        };
    }

    @Override
    protected double receiveEnergyFromEnergyNet(double packetAmount, double packetVoltage) {
        // Accepts up to the free space and returns the rest: with 100 free and a 512 packet, 100
        // is stored and 412 returned. Nothing changes when the buffer is full.
        double free = Math.max(0.0D, MAX_STORAGE - this.energy);
        double accepted = Math.min(packetAmount, free);
        if (accepted > 0.0D) {
            this.inputFlow = accepted;
            this.energy += accepted;
            if (this.needRefresh) {
                this.needRefresh = false;
                refreshEnergyNet();
            }
            m_6596_();
        }
        return packetAmount - accepted;
    }

    @Override
    protected void changeEnergyFromEnergyNet(double amount) {
        // A positive amount is energy drawn by the net, limited to what is stored; a negative
        // amount is a refund, limited to free space, that also lowers outputFlow but not below 0.
        if (amount > 0.0D) {
            double removed = Math.min(amount, Math.max(0.0D, this.energy));
            this.energy -= removed;
            this.outputFlow = removed;
            m_6596_();
        } else if (amount < 0.0D) {
            double refund = Math.min(-amount, Math.max(0.0D, MAX_STORAGE - this.energy));
            this.energy += refund;
            this.outputFlow = Math.max(0.0D, this.outputFlow - refund);
            m_6596_();
        }
    }

    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        if (cap == ForgeCapabilities.ENERGY) {
            // Only side-specific energy capabilities are offered; a null side gets an empty
            // result.
            if (side == null) {
                return LazyOptional.empty();
            }
            return this.sidedEnergyCapabilities[side.ordinal()].cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.generalEnergyCapability.invalidate();
        for (LazyOptional<IEnergyStorage> capability : this.sidedEnergyCapabilities) {
            capability.invalidate();
        }
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // Invalidated LazyOptionals stay invalid, so revival wraps the same storage objects in
        // fresh ones.
        this.generalEnergyCapability = LazyOptional.of(() -> this.generalEnergy);
        for (Direction direction : Direction.values()) {
            TransformerEnergyStorage storage = this.sidedEnergy[direction.ordinal()];
            this.sidedEnergyCapabilities[direction.ordinal()] = LazyOptional.of(() -> storage);
        }
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // The side must be a valid Direction index and differ from the current facing.
        return side >= 0 && side < Direction.values().length && getFacing() != side;
    }

    @Override
    public short getFacing() {
        return (short)getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction facing = Direction.m_122376_(side);
        BlockState state = m_58900_();
        // Does nothing if the block has no FACING property or already faces that way; otherwise
        // the buffer is emptied before the new state is set and the net is refreshed.
        if (!state.m_61138_(MVTransformerBlock.FACING) || state.m_61143_(MVTransformerBlock.FACING) == facing) {
            return;
        }

        this.energy = 0.0D;
        Level level = m_58904_();
        if (level != null) {
            level.m_7731_(this.f_58858_, state.m_61124_(MVTransformerBlock.FACING, facing), Block.UPDATE_ALL);
        }
        refreshEnergyNet();
        m_6596_();
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        return 1.0F;
    }

    @Override
    @Nullable
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(IC2Registries.MV_TRANSFORMER_ITEM.get());
    }

    protected void updateRedstone() {
        Level level = m_58904_();
        if (level == null) {
            return;
        }

        // Mode 0 takes the level's m_276867_ result for this position, 1 forces off, 2 forces on,
        // and any other value counts as off.
        boolean nextRedstone = switch (this.mode) {
            case 0 -> level.m_276867_(this.f_58858_);
            case 1 -> false;
            case 2 -> true;
            default -> false;
        };
        if (nextRedstone == this.redstone) {
            return;
        }

        // A flip discards the buffered energy and writes the flag into ACTIVE only when the state
        // differs, avoiding a needless block update; the net is then refreshed so the swapped
        // tiers take effect.
        this.energy = 0.0D;
        this.redstone = nextRedstone;
        BlockState state = m_58900_();
        if (state.m_61138_(MVTransformerBlock.ACTIVE) && state.m_61143_(MVTransformerBlock.ACTIVE) != this.redstone) {
            level.m_7731_(this.f_58858_, state.m_61124_(MVTransformerBlock.ACTIVE, this.redstone), Block.UPDATE_ALL);
        }
        refreshEnergyNet();
        m_6596_();
    }

    protected int getSourceTier() {
        // Without redstone the block emits at tier 2 and accepts tier 3; with redstone it emits
        // tier 3 and accepts tier 2.
        return this.redstone ? TIER + 1 : TIER;
    }

    protected int getSinkTier() {
        return this.redstone ? TIER : TIER + 1;
    }

    protected double getOfferedEnergy() {
        double power = EnergyTier.getPowerFromTier(getSourceTier());
        // Offers nothing until a whole packet at the source tier is buffered, so output to the net
        // comes only in full packets.
        return this.energy >= power ? power : 0.0D;
    }

    protected double getDemandedEnergy() {
        if (this.needRefresh) {
            return 1.0D;
        }
        // Demand is the free space, never negative.
        return Math.max(0.0D, MAX_STORAGE - this.energy);
    }

    protected Direction getFacingDirection() {
        BlockState state = m_58900_();
        // Falls back to UP when the block state lacks FACING.
        return state.m_61138_(MVTransformerBlock.FACING) ? state.m_61143_(MVTransformerBlock.FACING) : Direction.UP;
    }

    protected static int clampFlow(double flow) {
        // NaN and non-positive flows read 0, infinite or too large ones read -1, and the rest
        // truncate: 2048.7 gives 2048.
        if (Double.isNaN(flow) || flow <= 0.0D) {
            return 0;
        }
        return !Double.isFinite(flow) || flow >= Integer.MAX_VALUE ? -1 : (int)flow;
    }

    protected class TransformerEnergyStorage implements IEnergyStorage {

        @Nullable
        protected Direction side;

        protected TransformerEnergyStorage(@Nullable Direction side) {
            this.side = side;
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            if (maxReceive <= 0 || !canReceive() || MVTransformerBE.this.energy >= MAX_STORAGE) {
                return 0;
            }

            // Intake is bounded by the request, the Forge limit at the sink tier and the free
            // space rounded down, so 10.6 free allows 10.
            int transferLimit = EnergyTier.getForgeTransferLimit(getSinkTier());
            int free = (int)Math.min(Integer.MAX_VALUE, Math.floor(MAX_STORAGE - MVTransformerBE.this.energy));
            int accepted = Math.min(Math.min(maxReceive, transferLimit), free);
            // A simulated call reports the amount without changing state; a real one also performs
            // the needRefresh step.
            if (!simulate && accepted > 0) {
                MVTransformerBE.this.energy += accepted;
                MVTransformerBE.this.inputFlow = accepted;
                if (MVTransformerBE.this.needRefresh) {
                    MVTransformerBE.this.needRefresh = false;
                    refreshEnergyNet();
                }
                m_6596_();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            if (maxExtract <= 0 || !canExtract()) {
                return 0;
            }

            int power = EnergyTier.getForgeTransferLimit(getSourceTier());
            // As in getOfferedEnergy, nothing is extracted until a full packet at the source-tier
            // limit is stored.
            if (MVTransformerBE.this.energy < power) {
                return 0;
            }
            int available = MVTransformerBE.this.energy >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)MVTransformerBE.this.energy;
            int requested = Math.min(Math.min(maxExtract, power), available);
            // The request is further limited by consumeEnergyOutputBudget, whose result is floored
            // and kept at least 0 before being taken from the buffer.
            double allowed = MVTransformerBE.this.consumeEnergyOutputBudget(requested, simulate);
            int extracted = allowed >= Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, (int)Math.floor(allowed));
            if (!simulate && extracted > 0) {
                MVTransformerBE.this.energy -= extracted;
                MVTransformerBE.this.outputFlow = extracted;
                m_6596_();
            }
            return extracted;
        }

        @Override
        public int getEnergyStored() {
            return Math.min(getStoredEnergy(), MAX_STORAGE);
        }

        @Override
        public int getMaxEnergyStored() {
            return MAX_STORAGE;
        }

        @Override
        public boolean canExtract() {
            if (this.side == null) {
                return true;
            }
            // Per-side rules mirror emitsEnergyTo and acceptsEnergyFrom; the general storage, with
            // a null side, allows both directions.
            return MVTransformerBE.this.redstone ? this.side == getFacingDirection() : this.side != getFacingDirection();
        }

        @Override
        public boolean canReceive() {
            if (this.side == null) {
                return true;
            }
            return MVTransformerBE.this.redstone ? this.side != getFacingDirection() : this.side == getFacingDirection();
        }
    }
}
