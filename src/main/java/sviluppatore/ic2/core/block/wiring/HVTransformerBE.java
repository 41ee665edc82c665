/*
 * Runs a two-tier energy transformer that buffers energy and passes it between tier 3 and tier 4,
 * both through the mod's energy net and through Forge energy capabilities. The redstone flag is
 * recomputed each server tick from the mode and the block's signal, and it picks the direction.
 * With the flag off, the facing side takes tier 4 input and the other sides give tier 3 output;
 * with the flag on, the sides and tiers swap. Each switch of the flag or of the facing empties the
 * buffer and refreshes the net. Transfer sizes are recorded as flows for the menu, and mode and
 * energy are saved in NBT.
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
import net.minecraft.world.level.ItemLike;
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

public class HVTransformerBE extends EnergyNetBE implements MenuProvider, IWrenchable {

    /**
     * The low side is tier 3 and the high side tier 4; the buffer holds eight low-side packets.
     */
    public static final int TIER = 3;
    public static final int LOW_POWER = (int) EnergyTier.getPowerFromTier(TIER);
    public static final int HIGH_POWER = (int) EnergyTier.getPowerFromTier(TIER + 1);
    public static final int MAX_STORAGE = LOW_POWER * 8;

    /**
     * This inner loss is reported for the source and sink nodes; the conductor node reports none.
     */
    private static final double TERMINAL_INNER_LOSS = 0.4D;
    private static final String MODE_TAG = "mode";
    private static final String ENERGY_TAG = "energy";

    /**
     * One storage per Direction, indexed by ordinal, and each one checks its own side.
     * generalEnergy has a null side, so it passes both side checks.
     */
    protected TransformerEnergyStorage[] sidedEnergy = new TransformerEnergyStorage[Direction.values().length];
    protected LazyOptional<IEnergyStorage>[] sidedEnergyCapabilities;
    protected TransformerEnergyStorage generalEnergy = new TransformerEnergyStorage(null);
    protected LazyOptional<IEnergyStorage> generalEnergyCapability = LazyOptional.of(() -> this.generalEnergy);

    /**
     * Mode 0 follows the block's redstone signal, 1 forces the flag off and 2 forces it on; see
     * updateRedstone.
     */
    protected int mode;
    protected double energy;
    /**
     * This is the direction flag rather than the raw signal: in modes 1 and 2 it ignores the
     * signal.
     */
    protected boolean redstone;
    /**
     * Set by GUI event 3. While it is set, demand is reported as 1, and the next accepted energy
     * clears it and refreshes the net again.
     */
    protected boolean needRefresh;
    /**
     * The last transfer sizes are kept as doubles and are clamped to int only when read.
     */
    protected double inputFlow;
    protected double outputFlow;

    public HVTransformerBE(BlockPos pos, BlockState state) {
        this((BlockEntityType) IC2Registries.HV_TRANSFORMER_BLOCK_ENTITY.get(), pos, state);
    }

    protected HVTransformerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Each storage is captured in its own lambda, so every side's LazyOptional hands out that
        // side's storage.
        this.sidedEnergyCapabilities = new LazyOptional[Direction.values().length];

        for (Direction direction : Direction.values()) {
            TransformerEnergyStorage storage = new TransformerEnergyStorage(direction);
            this.sidedEnergy[direction.ordinal()] = storage;
            this.sidedEnergyCapabilities[direction.ordinal()] = LazyOptional.of(() -> storage);
        }
    }

    /**
     * Only the redstone state is polled here; energy moves through net callbacks and capability
     * calls.
     */
    public void serverTick() {
        this.updateRedstone();
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Clamps to the int range: zero or negative reads 0, values at or above Integer.MAX_VALUE read
     * Integer.MAX_VALUE, and the rest truncate, so 12.9 gives 12.
     */
    public int getStoredEnergy() {
        if (this.energy <= 0) {
            return 0;
        } else if (this.energy >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else {
            return (int) this.energy;
        }
    }

    public int getInputFlow() {
        return clampFlow(this.inputFlow);
    }

    public int getOutputFlow() {
        return clampFlow(this.outputFlow);
    }

    /**
     * Events 0-2 set the mode, but only when it changes. Event 3 resets both flows to the nominal
     * power of their current tiers and forces a net refresh. Other values do nothing.
     */
    public void handleGuiEvent(int event) {
        switch (event) {
            case 0:
            case 1:
            case 2: {
                if (this.mode != event) {
                    this.mode = event;
                    this.m_6596_();
                }
                break;
            }
            case 3: {
                this.outputFlow = EnergyTier.getPowerFromTier(this.getSourceTier());
                this.inputFlow = EnergyTier.getPowerFromTier(this.getSinkTier());
                this.needRefresh = true;
                this.refreshEnergyNet();
                this.m_6596_();
                break;
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("block.ic2.transformerhv");
    }

    @Override
    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new HVTransformerMu(containerId, playerInventory, this);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);

        int loadedMode = tag.m_128451_(MODE_TAG);
        // A stored mode outside 0-2 falls back to 0, the signal-following mode.
        this.mode = loadedMode >= 0 && loadedMode <= 2 ? loadedMode : 0;
        // The redstone flag starts from ACTIVE, which mirrors it in the saved block state.
        BlockState state = this.m_58900_();
        this.redstone = state.m_61138_(HVTransformerBlock.ACTIVE) && state.m_61143_(HVTransformerBlock.ACTIVE);

        double loadedEnergy = tag.m_128459_(ENERGY_TAG);
        // Stored energy that is NaN, infinite or not positive loads as 0, and anything above
        // MAX_STORAGE is cut down to it.
        this.energy = Double.isFinite(loadedEnergy) && loadedEnergy > 0.0D
                ? Math.min(loadedEnergy, MAX_STORAGE)
                : 0.0D;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(MODE_TAG, this.mode);
        tag.m_128347_(ENERGY_TAG, this.energy);
    }

    @Override
    public boolean acceptsEnergyFrom(EnergyNetBE emitter, Direction side) {
        if (emitter == null) {
            return false;
        }

        return this.redstone ? side != this.getFacingDirection() : side == this.getFacingDirection();
    }

    @Override
    public boolean emitsEnergyTo(EnergyNetBE receiver, Direction side) {
        if (receiver == null) {
            return false;
        }

        return this.redstone ? side == this.getFacingDirection() : side != this.getFacingDirection();
    }

    @Override
    protected boolean acceptsEnergyFromExternal(EnergyEndpoint emitter, Direction side) {
        return emitter != null && side != null && (this.redstone ? side != this.getFacingDirection()
                : side == this.getFacingDirection());
    }

    @Override
    protected boolean emitsEnergyToExternal(EnergyEndpoint receiver, Direction side) {
        return receiver != null && side != null && (this.redstone ? side == this.getFacingDirection()
                : side != this.getFacingDirection());
    }

    @Override
    protected boolean isEnergyNetOvervoltageSensitive() {
        return this.redstone;
    }

    @Override
    protected int defineEnergyNodeMask() {
        return EnergyNodeType.SOURCE.getMask() | EnergyNodeType.SINK.getMask();
    }

    @Override
    protected int defineEnergyNodeTier(EnergyNodeType type) {
        return switch (type) {
            case SOURCE -> this.getSourceTier();
            case SINK -> this.getSinkTier();
            case CONDUCTOR -> 0;
        };
    }

    @Override
    protected double defineEnergyNodeInnerLoss(EnergyNodeType type) {
        return switch (type) {
            case SOURCE, SINK -> TERMINAL_INNER_LOSS;
            case CONDUCTOR -> 0.0D;
        };
    }

    @Override
    protected double defineEnergyNodeAmount(EnergyNodeType type) {
        return switch (type) {
            case SOURCE -> this.getOfferedEnergy();
            case SINK -> this.getDemandedEnergy();
            case CONDUCTOR -> 0.0D;
        };
    }

    @Override
    protected double receiveEnergyFromEnergyNet(double amount, double voltage) {
        // Takes at most the free space and returns the rest: with 100 free and 150 offered, 100 is
        // stored and 50 is returned. The flow and the refresh flag change only when something was
        // taken.
        double free = Math.max(0.0D, MAX_STORAGE - this.energy);
        double accepted = Math.min(amount, free);
        if (accepted > 0.0D) {
            this.inputFlow = accepted;
            this.energy += accepted;
            if (this.needRefresh) {
                this.needRefresh = false;
                this.refreshEnergyNet();
            }
            this.m_6596_();
        }
        return amount - accepted;
    }

    @Override
    protected void changeEnergyFromEnergyNet(double amount) {
        if (amount > 0.0D) {
            double removed = Math.min(amount, Math.max(0.0D, this.energy));
            this.energy -= removed;
            this.outputFlow = removed;
            this.m_6596_();
        } else if (amount < 0.0D) {
            double refund = Math.min(-amount, Math.max(0.0D, MAX_STORAGE - this.energy));
            this.energy += refund;
            this.outputFlow = Math.max(0.0D, this.outputFlow - refund);
            this.m_6596_();
        }
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // Energy requests with a null side get empty. Each other side returns its own storage,
        // which applies that side's direction rule.
        if (capability == ForgeCapabilities.ENERGY) {
            if (side == null) {
                return LazyOptional.empty();
            } else {
                return this.sidedEnergyCapabilities[side.ordinal()].cast();
            }
        } else {
            return super.getCapability(capability, side);
        }
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.generalEnergyCapability.invalidate();
        // Every sided handle is invalidated along with the general one.
        for (LazyOptional<IEnergyStorage> capability : this.sidedEnergyCapabilities) {
            capability.invalidate();
        }
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // New LazyOptionals are built because invalidated ones stay invalid. Each one captures the
        // same storage object as before, so the energy state is untouched.
        this.generalEnergyCapability = LazyOptional.of(() -> this.generalEnergy);
        for (Direction direction : Direction.values()) {
            TransformerEnergyStorage storage = this.sidedEnergy[direction.ordinal()];
            this.sidedEnergyCapabilities[direction.ordinal()] = LazyOptional.of(() -> storage);
        }
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // Side indexes outside the range of Direction values, or equal to the current facing, are
        // refused.
        if (side < 0 || side >= Direction.values().length) {
            return false;
        } else {
            return this.getFacing() != side;
        }
    }

    @Override
    public short getFacing() {
        return (short) this.getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short side) {
        // Does nothing when the state has no FACING property or already faces that way.
        Direction facing = Direction.m_122376_(side);
        BlockState state = this.m_58900_();
        if (!state.m_61138_(HVTransformerBlock.FACING) || state.m_61143_(HVTransformerBlock.FACING) == facing) {
            return;
        }
        // Energy is cleared before rotating, because the input and output sides change with the
        // facing.
        this.energy = 0.0D;
        Level level = this.m_58904_();
        if (level != null) {
            // With a null level the block state is not written, but the net refresh and the dirty
            // mark still run.
            level.m_7731_(this.f_58858_, state.m_61124_(HVTransformerBlock.FACING, facing), Block.UPDATE_ALL);
        }
        this.refreshEnergyNet();
        this.m_6596_();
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
        // Drops a fresh item with no tag, so stored energy and mode are not carried over.
        return new ItemStack((ItemLike) IC2Registries.HV_TRANSFORMER_ITEM.get());
    }

    protected void updateRedstone() {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        // Mode 0 reads the block's signal through m_276867_; any unknown mode acts like mode 1.
        boolean nextRedstone = switch (this.mode) {
            case 0 -> level.m_276867_(this.f_58858_);
            case 1 -> false;
            case 2 -> true;
            default -> false;
        };
        // Nothing happens while the flag stays the same, so the reset below runs only on a switch.
        if (nextRedstone == this.redstone) {
            return;
        }

        this.energy = 0.0D;
        this.redstone = nextRedstone;

        BlockState state = this.m_58900_();
        // ACTIVE is written only when the state has it and it differs, which avoids a block update
        // every tick.
        if (state.m_61138_(HVTransformerBlock.ACTIVE)
                && state.m_61143_(HVTransformerBlock.ACTIVE) != this.redstone) {
            level.m_7731_(this.f_58858_, state.m_61124_(HVTransformerBlock.ACTIVE, this.redstone), Block.UPDATE_ALL);
        }

        this.refreshEnergyNet();
        this.m_6596_();
    }

    /**
     * Flag off gives source 3 and sink 4 (high in, low out); flag on gives source 4 and sink 3.
     */
    protected int getSourceTier() {
        return this.redstone ? TIER + 1 : TIER;
    }

    protected int getSinkTier() {
        return this.redstone ? TIER : TIER + 1;
    }

    protected double getOfferedEnergy() {
        double power = EnergyTier.getPowerFromTier(this.getSourceTier());
        // Offers a full source-tier packet only when that much is stored; any smaller amount
        // offers 0.
        return this.energy >= power ? power : 0.0D;
    }

    protected double getDemandedEnergy() {
        // While a refresh is pending, a demand of 1 keeps the sink nonzero, so the next delivery
        // can clear the flag.
        if (this.needRefresh) {
            return 1.0D;
        }
        return Math.max(0.0D, MAX_STORAGE - this.energy);
    }

    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        // A block without a FACING property is treated as facing UP.
        return state.m_61138_(HVTransformerBlock.FACING)
                ? state.m_61143_(HVTransformerBlock.FACING)
                : Direction.UP;
    }

    protected static int clampFlow(double flow) {
        // NaN or non-positive flow reads 0; infinite flow, or flow at or above Integer.MAX_VALUE,
        // reads -1.
        if (Double.isNaN(flow) || flow <= 0.0D) {
            return 0;
        } else if (!Double.isFinite(flow) || flow >= Integer.MAX_VALUE) {
            return -1;
        } else {
            return (int) flow;
        }
    }

    /**
     * A Forge-facing view of the shared energy field. Each instance only adds its side check, so
     * all seven storages read and change the same buffer.
     */
    protected class TransformerEnergyStorage implements IEnergyStorage {

        @Nullable
        protected Direction side;

        protected TransformerEnergyStorage(@Nullable Direction side) {
            this.side = side;
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Refuses a non-positive request, a wrong side and a full buffer.
            if (maxReceive <= 0 || !this.canReceive() || HVTransformerBE.this.energy >= MAX_STORAGE) {
                return 0;
            }

            int transferLimit = EnergyTier.getForgeTransferLimit(HVTransformerBE.this.getSinkTier());
            int free = (int) Math.min(Integer.MAX_VALUE, Math.floor(MAX_STORAGE - HVTransformerBE.this.energy));
            // Takes the least of the request, the sink tier's Forge limit and the floored free
            // space: with a limit of 2048, 50.5 free and 100 asked, 50 is accepted.
            int accepted = Math.min(Math.min(maxReceive, transferLimit), free);
            // A simulated call only computes the amount; the energy, the flow and the refresh flag
            // change only on real calls.
            if (!simulate && accepted > 0) {
                HVTransformerBE.this.energy += accepted;
                HVTransformerBE.this.inputFlow = accepted;
                if (HVTransformerBE.this.needRefresh) {
                    HVTransformerBE.this.needRefresh = false;
                    HVTransformerBE.this.refreshEnergyNet();
                }
                HVTransformerBE.this.m_6596_();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            if (maxExtract <= 0 || !this.canExtract()) {
                return 0;
            }

            int power = EnergyTier.getForgeTransferLimit(HVTransformerBE.this.getSourceTier());
            // As with the net source, extraction needs at least one full transfer limit in store,
            // otherwise it returns 0.
            if (HVTransformerBE.this.energy < power) {
                return 0;
            }

            int available = HVTransformerBE.this.energy >= Integer.MAX_VALUE
                    ? Integer.MAX_VALUE
                    : (int) HVTransformerBE.this.energy;
            int requested = Math.min(Math.min(maxExtract, power), available);
            // The amount granted by consumeEnergyOutputBudget can lower the request; the result is
            // floored and never negative.
            double allowed = HVTransformerBE.this.consumeEnergyOutputBudget(requested, simulate);
            int extracted = allowed >= Integer.MAX_VALUE
                    ? Integer.MAX_VALUE
                    : Math.max(0, (int) Math.floor(allowed));
            if (!simulate && extracted > 0) {
                HVTransformerBE.this.energy -= extracted;
                HVTransformerBE.this.outputFlow = extracted;
                HVTransformerBE.this.m_6596_();
            }
            return extracted;
        }

        @Override
        public int getEnergyStored() {
            // Reports the int-clamped buffer, never more than MAX_STORAGE.
            return Math.min(HVTransformerBE.this.getStoredEnergy(), MAX_STORAGE);
        }

        @Override
        public int getMaxEnergyStored() {
            return MAX_STORAGE;
        }

        @Override
        public boolean canExtract() {
            // A storage with no side can always extract; sided ones follow the same output rule as
            // emitsEnergyTo.
            if (this.side == null) {
                return true;
            } else {
                return HVTransformerBE.this.redstone ? this.side == HVTransformerBE.this.getFacingDirection()
                        : this.side != HVTransformerBE.this.getFacingDirection();
            }
        }

        @Override
        public boolean canReceive() {
            if (this.side == null) {
                return true;
            } else {
                return HVTransformerBE.this.redstone ? this.side != HVTransformerBE.this.getFacingDirection()
                        : this.side == HVTransformerBE.this.getFacingDirection();
            }
        }
    }
}
