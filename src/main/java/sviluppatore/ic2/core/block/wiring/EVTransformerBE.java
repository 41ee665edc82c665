/*
 * A block entity for a transformer that keeps energy in one double buffer and moves it between the
 * mod's energy net and Forge energy capabilities. The redstone flag sets the direction. When it is
 * false, energy enters only through the facing side and leaves through every other side at TIER.
 * When it is true, energy enters through the other sides at TIER and leaves through the facing
 * side at TIER + 1. serverTick calls updateRedstone, which recomputes the flag from mode; any
 * change clears the buffer and refreshes the net. The net callbacks and the per-side
 * TransformerEnergyStorage views all read and write the same energy, inputFlow and outputFlow
 * fields.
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

public class EVTransformerBE extends EnergyNetBE implements MenuProvider, IWrenchable {

    public static final int TIER = 4;
    public static final int LOW_POWER = (int) EnergyTier.getPowerFromTier(TIER);
    public static final int HIGH_POWER = (int) EnergyTier.getPowerFromTier(TIER + 1);
    public static final int MAX_STORAGE = LOW_POWER * 8;
    /**
     * The same loss value is reported for both the source and the sink node types.
     */
    private static final double TERMINAL_INNER_LOSS = 0.4;
    private static final String MODE_TAG = "mode";
    private static final String ENERGY_TAG = "energy";

    /**
     * One storage per Direction, indexed by ordinal; both arrays are filled together in the
     * constructor and rebuilt together in reviveCaps.
     */
    protected TransformerEnergyStorage[] sidedEnergy = new TransformerEnergyStorage[Direction.values().length];
    protected LazyOptional<IEnergyStorage>[] sidedEnergyCapabilities;
    /**
     * Its side is null, so its canReceive and canExtract checks pass for every direction.
     */
    protected TransformerEnergyStorage generalEnergy = new TransformerEnergyStorage(null);
    protected LazyOptional<IEnergyStorage> generalEnergyCapability = LazyOptional.of(() -> this.generalEnergy);

    /**
     * 0 follows the block's redstone signal, 1 forces the flag false and 2 forces it true, as
     * decided in updateRedstone.
     */
    protected int mode;
    protected double energy;
    protected boolean redstone;
    /**
     * Set by GUI event 3. While it is set, getDemandedEnergy asks for only 1, and the first energy
     * that arrives clears it and triggers a second refresh.
     */
    protected boolean needRefresh;
    /**
     * Both flows hold the last non-zero transfer, because they are only written when something
     * actually moved.
     */
    protected double inputFlow;
    protected double outputFlow;

    public EVTransformerBE(BlockPos pos, BlockState state) {
        this(IC2Registries.EV_TRANSFORMER_BLOCK_ENTITY.get(), pos, state);
    }

    protected EVTransformerBE(BlockEntityType<?> blockEntityType, BlockPos pos, BlockState state) {
        super(blockEntityType, pos, state);
        // Java cannot create a generic array, so a raw LazyOptional array is allocated here.
        this.sidedEnergyCapabilities = new LazyOptional[Direction.values().length];
        for (Direction direction : Direction.values()) {
            TransformerEnergyStorage storage = new TransformerEnergyStorage(direction);
            this.sidedEnergy[direction.ordinal()] = storage;
            // The lambda captures the local storage, so each side's capability resolves to its own
            // view rather than the last one built.
            this.sidedEnergyCapabilities[direction.ordinal()] = LazyOptional.of(() -> storage);
        }
    }

    public void serverTick() {
        this.updateRedstone();
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Clamps the double buffer into int range: -3.5 gives 0, 42.9 gives 42 and 1.0E10 gives
     * Integer.MAX_VALUE.
     */
    public int getStoredEnergy() {
        if (this.energy <= 0.0D) {
            return 0;
        }
        return this.energy >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) this.energy;
    }

    public int getInputFlow() {
        return clampFlow(this.inputFlow);
    }

    public int getOutputFlow() {
        return clampFlow(this.outputFlow);
    }

    public void handleGuiEvent(int event) {
        // 0-2 select the redstone mode, 3 forces an energy net refresh
        switch (event) {
            case 0:
            case 1:
            case 2:
                // Only the mode is stored here; the redstone flag itself follows on the next
                // serverTick through updateRedstone.
                if (this.mode != event) {
                    this.mode = event;
                    this.m_6596_();
                }
                break;
            case 3:
                // Sets both flows to the tier power for the current direction before forcing the
                // refresh.
                this.outputFlow = EnergyTier.getPowerFromTier(this.getSourceTier());
                this.inputFlow = EnergyTier.getPowerFromTier(this.getSinkTier());
                this.needRefresh = true;
                this.refreshEnergyNet();
                this.m_6596_();
                break;
            default:
                break;
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("block.ic2.transformerev");
    }

    @Override
    public @Nullable AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new EVTransformerMu(id, inventory, this);
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);

        int loadedMode = nbt.m_128451_(MODE_TAG);
        // Any saved mode outside 0..2 loads as 0; for example, 7 becomes 0.
        this.mode = loadedMode >= 0 && loadedMode <= 2
                ? loadedMode
                : 0;

        // NaN, infinite and non-positive values load as 0, and anything above MAX_STORAGE is cut
        // to it. redstone starts from the saved ACTIVE property, which mirrors it, so the first
        // tick does not clear this energy.
        double loadedEnergy = nbt.m_128459_(ENERGY_TAG);
        this.energy = Double.isFinite(loadedEnergy) && loadedEnergy > 0.0D ? Math.min(loadedEnergy, MAX_STORAGE) : 0.0D;
        BlockState state = this.m_58900_();
        this.redstone = state.m_61138_(EVTransformerBlock.ACTIVE) && state.m_61143_(EVTransformerBlock.ACTIVE);
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        nbt.m_128405_(MODE_TAG, this.mode);
        // The raw double is written unclamped; clamping happens only when loading.
        nbt.m_128347_(ENERGY_TAG, this.energy);
    }

    @Override
    public boolean acceptsEnergyFrom(EnergyNetBE emitter, Direction direction) {
        if (emitter == null) {
            return false;
        }

        // This rule is shared with emitsEnergyTo, the external variants and
        // TransformerEnergyStorage: the facing side is the only input unless redstone is set, and
        // then it is the only output.
        return this.redstone ? direction != this.getFacingDirection() : direction == this.getFacingDirection();
    }

    @Override
    public boolean emitsEnergyTo(EnergyNetBE receiver, Direction direction) {
        if (receiver == null) {
            return false;
        }

        return this.redstone ? direction == this.getFacingDirection() : direction != this.getFacingDirection();
    }

    @Override
    protected boolean acceptsEnergyFromExternal(EnergyEndpoint emitter, Direction direction) {
        // A null direction is refused here, whereas the net-side methods above refuse only a null
        // partner.
        return emitter != null && direction != null
                && (this.redstone ? direction != this.getFacingDirection() : direction == this.getFacingDirection());
    }

    @Override
    protected boolean emitsEnergyToExternal(EnergyEndpoint receiver, Direction direction) {
        return receiver != null && direction != null
                && (this.redstone ? direction == this.getFacingDirection() : direction != this.getFacingDirection());
    }

    @Override
    protected int defineEnergyNodeMask() {
        // The block registers as both a source and a sink, so the net queries tier, loss and
        // amount for each type.
        return EnergyNodeType.SOURCE.getMask() | EnergyNodeType.SINK.getMask();
    }

    @Override
    protected int defineEnergyNodeTier(EnergyNodeType type) {
        return switch (type) {
            case SOURCE -> this.getSourceTier();
            // In the non-redstone state the sink tier is Integer.MAX_VALUE, so no input tier is
            // treated as too high.
            case SINK -> this.getSinkTier();
            default -> 0;
        };
    }

    @Override
    protected double defineEnergyNodeInnerLoss(EnergyNodeType type) {
        return switch (type) {
            case SOURCE, SINK -> TERMINAL_INNER_LOSS;
            default -> 0.0D;
        };
    }

    @Override
    protected double defineEnergyNodeAmount(EnergyNodeType type) {
        return switch (type) {
            case SOURCE -> this.getOfferedEnergy();
            case SINK -> this.getDemandedEnergy();
            default -> 0.0D;
        };
    }

    @Override
    protected double receiveEnergyFromEnergyNet(double amount, double voltage) {
        // Takes what fits and returns the rest. If energy is 100 below MAX_STORAGE and 150
        // arrives, 100 is stored and 50 is returned.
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
        // A positive amount drains at most what is stored. A negative amount is a refund: it goes
        // back into the buffer up to the free space and lowers outputFlow by the same value. For
        // example, with outputFlow 512 and a refund of 100 that fits, energy rises by 100 and
        // outputFlow drops to 412.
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
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ENERGY) {
            // Energy is only exposed per side; a null side gets an empty optional, and other
            // capabilities fall through to the superclass.
            if (side == null) {
                return LazyOptional.empty();
            }
            return this.sidedEnergyCapabilities[side.ordinal()].cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.generalEnergyCapability.invalidate();
        // All per-side optionals are invalidated along with the general one, so reviveCaps must
        // rebuild every one of them.
        for (LazyOptional<IEnergyStorage> sidedEnergyCapability : this.sidedEnergyCapabilities) {
            sidedEnergyCapability.invalidate();
        }
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // An invalidated LazyOptional cannot be reused, so fresh ones are built around the same
        // storage objects.
        this.generalEnergyCapability = LazyOptional.of(() -> this.generalEnergy);
        for (Direction direction : Direction.values()) {
            TransformerEnergyStorage storage = this.sidedEnergy[direction.ordinal()];
            this.sidedEnergyCapabilities[direction.ordinal()] = LazyOptional.of(() -> storage);
        }
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // Accepts only a valid Direction index that differs from the current facing.
        return side >= 0 && side < Direction.values().length && this.getFacing() != side;
    }

    @Override
    public short getFacing() {
        return (short) this.getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction facing = Direction.m_122376_(side);
        BlockState state = this.m_58900_();
        // Does nothing if the state lacks FACING or already points that way, so the buffer is not
        // cleared for a no-op.
        if (!state.m_61138_(EVTransformerBlock.FACING) || state.m_61143_(EVTransformerBlock.FACING) == facing) {
            return;
        }

        // Moving the facing swaps which sides are inputs and outputs, so the buffer is emptied
        // before the net is refreshed.
        this.energy = 0.0D;
        Level level = this.m_58904_();
        if (level != null) {
            level.m_7731_(this.f_58858_, state.m_61124_(EVTransformerBlock.FACING, facing), Block.UPDATE_ALL);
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
    public @Nullable ItemStack getWrenchDrop(Player player) {
        return new ItemStack((ItemLike) IC2Registries.EV_TRANSFORMER_ITEM.get());
    }

    protected void updateRedstone() {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        // mode 0 reads the level's signal at this position; unknown modes act like mode 1.
        boolean nextRedstone = switch (this.mode) {
            case 0 -> level.m_276867_(this.f_58858_);
            case 1 -> false;
            case 2 -> true;
            default -> false;
        };
        if (nextRedstone == this.redstone) {
            return;
        }

        // Any change of direction discards the stored energy before the net is rebuilt with the
        // new tiers.
        this.energy = 0.0D;
        this.redstone = nextRedstone;
        BlockState state = this.m_58900_();
        // ACTIVE is rewritten only when it differs, keeping it a mirror of redstone that loading
        // relies on.
        if (state.m_61138_(EVTransformerBlock.ACTIVE) && state.m_61143_(EVTransformerBlock.ACTIVE) != this.redstone) {
            level.m_7731_(this.f_58858_, state.m_61124_(EVTransformerBlock.ACTIVE, this.redstone), Block.UPDATE_ALL);
        }

        this.refreshEnergyNet();
        this.m_6596_();
    }

    protected int getSourceTier() {
        // In redstone mode the output is one tier above the input; otherwise output uses TIER and
        // input is unbounded.
        return this.redstone ? TIER + 1 : TIER;
    }

    protected int getSinkTier() {
        return this.redstone ? TIER : Integer.MAX_VALUE;
    }

    protected double getOfferedEnergy() {
        double power = EnergyTier.getPowerFromTier(this.getSourceTier());
        // All or nothing: the full tier power is offered only once the buffer holds at least that
        // much; any smaller amount offers 0.
        return this.energy >= power ? power : 0.0D;
    }

    protected double getDemandedEnergy() {
        // During a pending refresh, a demand of 1 is enough to draw the first packet that clears
        // needRefresh.
        return this.needRefresh ? 1.0D : Math.max(0.0D, MAX_STORAGE - this.energy);
    }

    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        // Falls back to UP when the state has no FACING property.
        return state.m_61138_(EVTransformerBlock.FACING) ? state.m_61143_(EVTransformerBlock.FACING) : Direction.UP;
    }

    protected static int clampFlow(double flow) {
        if (Double.isNaN(flow) || flow <= 0.0D) {
            return 0;
        }
        // NaN or non-positive values give 0, infinite values or values at or above
        // Integer.MAX_VALUE give -1, and the rest are truncated, so 37.8 gives 37.
        return !Double.isFinite(flow) || flow >= Integer.MAX_VALUE ? -1 : (int) flow;
    }

    /**
     * A Forge IEnergyStorage view onto the outer buffer, whose side limits which directions may
     * receive or extract.
     */
    protected class TransformerEnergyStorage implements IEnergyStorage {

        protected @Nullable Direction side;

        protected TransformerEnergyStorage(@Nullable Direction side) {
            this.side = side;
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // A full buffer receives nothing, even though free space is floored below.
            if (maxReceive <= 0 || !this.canReceive() || EVTransformerBE.this.energy >= MAX_STORAGE) {
                return 0;
            }

            int transferLimit = EnergyTier.getForgeTransferLimit(EVTransformerBE.this.getSinkTier());
            int free = (int) Math.min(Integer.MAX_VALUE, Math.floor(MAX_STORAGE - EVTransformerBE.this.energy));
            // The result is the smallest of the request, the sink tier's Forge limit and the whole
            // free space. With a request of 1000, a limit above 1000 and 10.5 free, 10 is
            // accepted.
            int accepted = Math.min(Math.min(maxReceive, transferLimit), free);
            // A simulated call reports the same amount without touching the buffer, the flow or
            // the refresh flag.
            if (!simulate && accepted > 0) {
                EVTransformerBE.this.energy += accepted;
                EVTransformerBE.this.inputFlow = accepted;
                if (EVTransformerBE.this.needRefresh) {
                    EVTransformerBE.this.needRefresh = false;
                    EVTransformerBE.this.refreshEnergyNet();
                }
                EVTransformerBE.this.m_6596_();
            }
            return accepted;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            if (maxExtract <= 0 || !this.canExtract()) {
                return 0;
            }

            int power = EnergyTier.getForgeTransferLimit(EVTransformerBE.this.getSourceTier());
            // Like getOfferedEnergy, nothing is extracted until the buffer holds one full transfer
            // limit.
            if (EVTransformerBE.this.energy < power) {
                return 0;
            }

            int available = EVTransformerBE.this.energy >= Integer.MAX_VALUE
                    ? Integer.MAX_VALUE
                    : (int) EVTransformerBE.this.energy;
            int requested = Math.min(Math.min(maxExtract, power), available);
            double allowed = EVTransformerBE.this.consumeEnergyOutputBudget(requested, simulate);
            // The value returned by consumeEnergyOutputBudget, not requested, is what gets taken:
            // it is floored, and negatives become 0.
            int extracted = allowed >= Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, (int) Math.floor(allowed));
            if (!simulate && extracted > 0) {
                EVTransformerBE.this.energy -= extracted;
                EVTransformerBE.this.outputFlow = extracted;
                EVTransformerBE.this.m_6596_();
            }
            return extracted;
        }

        @Override
        public int getEnergyStored() {
            // Capped at MAX_STORAGE, because loading and the net callbacks keep energy at or below
            // it.
            return Math.min(EVTransformerBE.this.getStoredEnergy(), MAX_STORAGE);
        }

        @Override
        public int getMaxEnergyStored() {
            return MAX_STORAGE;
        }

        @Override
        public boolean canExtract() {
            // A null side is the general view and is not restricted by direction.
            if (this.side == null) {
                return true;
            }
            return EVTransformerBE.this.redstone
                    ? this.side == EVTransformerBE.this.getFacingDirection()
                    : this.side != EVTransformerBE.this.getFacingDirection();
        }

        @Override
        public boolean canReceive() {
            if (this.side == null) {
                return true;
            }
            return EVTransformerBE.this.redstone
                    ? this.side != EVTransformerBE.this.getFacingDirection()
                    : this.side == EVTransformerBE.this.getFacingDirection();
        }
    }
}
