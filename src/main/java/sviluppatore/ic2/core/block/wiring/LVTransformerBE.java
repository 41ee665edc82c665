/*
 * Holds energy for a transformer that sits on both the mod's energy net and Forge energy, moving
 * power between tier 1 and tier 2. The redstone flag decides direction: when it is false, the
 * facing side takes energy in at the sink tier and the other five sides give it out at the source
 * tier; when it is true, the two roles swap. serverTick re-derives the flag from the mode on each
 * call. Any flip of the flag, like any facing change, empties the buffer and refreshes the net.
 * Energy arrives through receiveEnergyFromEnergyNet or a sided Forge storage and leaves through
 * changeEnergyFromEnergyNet or extractEnergy, and all of these share the one energy field.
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

/**
 * Low Voltage Transformer with Forge energy capability support.
 */
public class LVTransformerBE extends EnergyNetBE implements MenuProvider, IWrenchable {

	public static final int TIER = 1;
	public static final int LOW_POWER = (int) EnergyTier.getPowerFromTier(TIER);
	public static final int HIGH_POWER = (int) EnergyTier.getPowerFromTier(TIER + 1);
	/**
	 * Buffer capacity is eight packets of tier-1 power; every path that adds energy (net intake,
	 * refunds, Forge intake and loading) clips against it.
	 */
	public static final int MAX_STORAGE = LOW_POWER * 8;
	private static final double TERMINAL_INNER_LOSS = 0.4;

	private static final String MODE_TAG = "mode";
	private static final String ENERGY_TAG = "energy";

	/**
	 * One storage per Direction, indexed by ordinal, each answering canReceive and canExtract for
	 * its own face.
	 */
	protected TransformerEnergyStorage[] sidedEnergy = new TransformerEnergyStorage[Direction.values().length];
	protected LazyOptional<IEnergyStorage>[] sidedEnergyCapabilities;

	/**
	 * Its null side makes canReceive and canExtract always true; getCapability returns the sided
	 * entries instead, and an empty optional for a null side.
	 */
	protected TransformerEnergyStorage generalEnergy = new TransformerEnergyStorage(null);
	protected LazyOptional<IEnergyStorage> generalEnergyCapability = LazyOptional.of(() -> generalEnergy);

	protected int mode;
	protected double energy;
	protected boolean redstone;
	/**
	 * Set by GUI event 3. While it is set the sink demands just 1 unit, and the first energy
	 * actually accepted clears it and refreshes the net once more.
	 */
	protected boolean needRefresh;
	protected double inputFlow;
	protected double outputFlow;

	public LVTransformerBE(BlockPos pos, BlockState state) {
		this(IC2Registries.LV_TRANSFORMER_BLOCK_ENTITY.get(), pos, state);
	}

	protected LVTransformerBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
		sidedEnergyCapabilities = new LazyOptional[Direction.values().length];

		for (Direction direction : Direction.values()) {
			TransformerEnergyStorage storage = new TransformerEnergyStorage(direction);
			sidedEnergy[direction.ordinal()] = storage;
			// Each lambda captures its own loop-local storage, so every side's optional resolves
			// to that side's storage.
			sidedEnergyCapabilities[direction.ordinal()] = LazyOptional.of(() -> storage);
		}
	}

	public void serverTick() {
		updateRedstone();
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Clamps the double buffer into int range, with zero or negative values reading 0.
	 */
	public int getStoredEnergy() {
		if (energy <= 0.0D) {
			return 0;
		}

		if (energy >= Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}

		return (int) energy;
	}

	public int getInputFlow() {
		return clampFlow(inputFlow);
	}

	public int getOutputFlow() {
		return clampFlow(outputFlow);
	}

	/**
	 * Events 0–2 pick the mode that updateRedstone turns into a redstone state on the next tick.
	 * Event 3 resets both flow readouts to the full power of the current tiers and arms
	 * needRefresh before rebuilding the net entry.
	 */
	public void handleGuiEvent(int event) {
		switch (event) {
			case 0:
			case 1:
			case 2:
				if (mode != event) {
					mode = event;
					m_6596_();
				}
				break;
			case 3:
				outputFlow = EnergyTier.getPowerFromTier(getSourceTier());
				inputFlow = EnergyTier.getPowerFromTier(getSinkTier());
				needRefresh = true;
				refreshEnergyNet();
				m_6596_();
				break;
		}
	}

	@Override
	public Component m_5446_() {
		return Component.m_237115_("block.ic2.transformerlv");
	}

	@Nullable
	@Override
	public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
		return new LVTransformerMu(containerId, playerInventory, this);

	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		int loadedMode = tag.m_128451_(MODE_TAG);
		// A mode outside 0..2 falls back to 0, the mode that reads the level at this position.
		mode = loadedMode >= 0 && loadedMode <= 2 ? loadedMode : 0;

		double loadedEnergy = tag.m_128459_(ENERGY_TAG);
		// NaN, infinite or non-positive saved energy becomes 0, and larger values are cut down, so
		// a stored 1e9 loads as MAX_STORAGE.
		energy = Double.isFinite(loadedEnergy) && loadedEnergy > 0.0D ? Math.min(loadedEnergy, MAX_STORAGE) : 0.0D;
		// The redstone state is taken from the saved ACTIVE property, which mirrors it.
		BlockState state = m_58900_();
		redstone = state.m_61138_(LVTransformerBlock.ACTIVE) && state.m_61143_(LVTransformerBlock.ACTIVE);
	}

	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		tag.m_128405_(MODE_TAG, mode);
		tag.m_128347_(ENERGY_TAG, energy);
	}

	@Override
	public boolean acceptsEnergyFrom(EnergyNetBE emitter, Direction side) {
		if (emitter == null) {
			return false;
		}

		// Without redstone only the facing side accepts; with redstone every other side accepts.
		// emitsEnergyTo is the exact complement, so no side both accepts and emits.
		return redstone ? side != getFacingDirection() : side == getFacingDirection();
	}

	@Override
	public boolean emitsEnergyTo(EnergyNetBE receiver, Direction side) {
		if (receiver == null) {
			return false;
		}

		return redstone ? side == getFacingDirection() : side != getFacingDirection();
	}

	@Override
	protected boolean acceptsEnergyFromExternal(EnergyEndpoint emitter, Direction side) {
		// Same side rule as acceptsEnergyFrom, except that a null side is also refused.
		return emitter != null && side != null && (redstone ? side != getFacingDirection() : side == getFacingDirection());
	}

	@Override
	protected boolean emitsEnergyToExternal(EnergyEndpoint receiver, Direction side) {
		return receiver != null && side != null && (redstone ? side == getFacingDirection() : side != getFacingDirection());
	}

	@Override
	protected int defineEnergyNodeMask() {
		return EnergyNodeType.SOURCE.getMask() | EnergyNodeType.SINK.getMask();
	}

	@Override
	protected int defineEnergyNodeTier(EnergyNodeType type) {
		// Source and sink tiers swap with the redstone state: 1 and 2 without it, 2 and 1 with it.
		return switch (type) {
			case SOURCE -> getSourceTier();
			case SINK -> getSinkTier();
			case CONDUCTOR -> 0;
		};
	}

	@Override
	protected double defineEnergyNodeInnerLoss(EnergyNodeType type) {
		return switch(type) {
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
	protected double receiveEnergyFromEnergyNet(double amount, double voltage) {
		// Leftover is returned: with 50 free and 80 offered, 50 is stored and 30 comes back.
		double free = Math.max(0.0D, MAX_STORAGE - energy);
		double accepted = Math.min(amount, free);
		if (accepted > 0.0D) {
			inputFlow = accepted;
			energy += accepted;
			// The first real intake after a GUI reset drops the 1-unit demand and re-registers, so
			// the full free space is demanded again.
			if (needRefresh) {
				needRefresh = false;
				refreshEnergyNet();
			}
			m_6596_();
		}
		return amount - accepted;
	}

	@Override
	protected void changeEnergyFromEnergyNet(double amount) {
		// A positive amount is energy sent out. It is removed, bounded by what is stored, and
		// recorded as output flow.
		if (amount > 0.0D) {
			double removed = Math.min(amount, Math.max(0.0D, energy));
			energy -= removed;
			outputFlow = removed;
			m_6596_();
		} else if (amount < 0.0D) {
			double refund = Math.min(-amount, Math.max(0.0D, MAX_STORAGE - energy));
			energy += refund;
			outputFlow = Math.max(0.0D, outputFlow - refund);
			m_6596_();
		}
	}

	@NotNull
	@Override
	public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
		if (capability == ForgeCapabilities.ENERGY) {
			// Forge energy is exposed only per side; a null side gets an empty optional.
			if (side == null) {
				return LazyOptional.empty();
			}
			return sidedEnergyCapabilities[side.ordinal()].cast();
		}

		return super.getCapability(capability, side);
	}

	@Override
	public void invalidateCaps() {
		super.invalidateCaps();
		generalEnergyCapability.invalidate();
		// Holders of these optionals drop their cached storages, so reviveCaps must build new
		// ones.
		for (LazyOptional<IEnergyStorage> capability : sidedEnergyCapabilities) {
			capability.invalidate();
		}
	}

	@Override
	public void reviveCaps() {
		super.reviveCaps();
		// Invalidated optionals stay invalid, so fresh ones are wrapped around the same storage
		// objects.
		generalEnergyCapability = LazyOptional.of(() -> generalEnergy);
		for (Direction direction : Direction.values()) {
			TransformerEnergyStorage storage = sidedEnergy[direction.ordinal()];
			sidedEnergyCapabilities[direction.ordinal()] = LazyOptional.of(() -> storage);
		}
	}

	@Override
	public boolean wrenchCanSetFacing(Player player, int side) {
		// Allowed only for a real direction index that differs from the current facing.
		if (side < 0 || side >= Direction.values().length) {
			return false;
		}

		return getFacing() != side;
	}

	@Override
	public short getFacing() {
		// Facing travels as the numeric index of the Direction, matched by the conversion in
		// setFacing.
		return (short) getFacingDirection().m_122411_();
	}

	@Override
	public void setFacing(short side) {
		Direction facing = Direction.m_122376_(side);
		BlockState state = m_58900_();
		// Returns early when the state lacks FACING or the facing would not change, which leaves
		// the buffer intact.
		if (!state.m_61138_(LVTransformerBlock.FACING) || state.m_61143_(LVTransformerBlock.FACING) == facing) {
			return;
		}

		// Input and output faces move with the facing, so buffered energy is dropped rather than
		// carried to the new layout.
		energy = 0.0D;

		Level level = m_58904_();
		if (level != null) {
			level.m_7731_(f_58858_, state.m_61124_(LVTransformerBlock.FACING, facing), Block.UPDATE_ALL);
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

	@Nullable
	@Override
	public ItemStack getWrenchDrop(Player player) {
		return new ItemStack((ItemLike) IC2Registries.LV_TRANSFORMER_ITEM.get());
	}

	protected void updateRedstone() {
		Level level = m_58904_();
		if (level == null) {
			return;
		}

		// Mode 0 reads the level at this position, 1 forces the flag off and 2 forces it on;
		// unknown modes count as off.
		boolean nextRedstone = switch (mode) {
			case 0 -> level.m_276867_(f_58858_);
			case 1 -> false;
			case 2 -> true;
			default -> false;
		};

		if (nextRedstone == redstone) {
			return;
		}

		// A flip empties the buffer, so energy taken in at one tier is not emitted at the other.
		// ACTIVE is then synced so that loading can restore the flag.
		energy = 0.0D;
		redstone = nextRedstone;

		BlockState state = m_58900_();
		if (state.m_61138_(LVTransformerBlock.ACTIVE) && state.m_61143_(LVTransformerBlock.ACTIVE) != redstone) {
			level.m_7731_(f_58858_, state.m_61124_(LVTransformerBlock.ACTIVE, redstone), Block.UPDATE_ALL);
		}

		refreshEnergyNet();
		m_6596_();
	}

	protected int getSourceTier() {
		return redstone ? 2 : 1;
	}

	protected int getSinkTier() {
		return redstone ? 1 : 2;
	}

	protected double getOfferedEnergy() {
		double power = EnergyTier.getPowerFromTier(getSourceTier());
		// Offers only a full packet of the source tier's power; anything less offers 0 until more
		// arrives.
		return energy >= power ? power : 0.0D;
	}

	protected double getDemandedEnergy() {
		if (needRefresh) {
			return 1.0D;
		}

		// Otherwise demands all free space, never a negative amount.
		return Math.max(0.0D, MAX_STORAGE - energy);
	}

	protected Direction getFacingDirection() {
		BlockState state = m_58900_();
		// A state without FACING is treated as facing UP.
		return state.m_61138_(LVTransformerBlock.FACING) ? state.m_61143_(LVTransformerBlock.FACING) : Direction.UP;
	}

	/**
	 * NaN and non-positive flows read 0. Finite values below Integer.MAX_VALUE are truncated, so
	 * 12.7 gives 12, and infinite or larger ones read -1.
	 */
	protected static int clampFlow(double flow) {
		if (Double.isNaN(flow) || flow <= 0.0D) {
			return 0;
		}

		return Double.isFinite(flow) && flow < Integer.MAX_VALUE ? (int) flow : -1;
	}

	/**
	 * Forge view of the shared buffer; side is the face it serves, or null for side-less access.
	 */
	protected class TransformerEnergyStorage implements IEnergyStorage {

		@Nullable
		protected Direction side;

		protected TransformerEnergyStorage(@Nullable Direction side) {
			this.side = side;
		}

		@Override
		public int receiveEnergy(int maxReceive, boolean simulate) {
			if (maxReceive <= 0 || !canReceive() || energy >= MAX_STORAGE) {
				return 0;
			}

			// Intake is capped three ways: the request, the sink tier's Forge transfer limit and
			// the floored free space. With a request of 100, a limit of 64 and 89.5 free, 64 is
			// accepted.
			int transferLimit = EnergyTier.getForgeTransferLimit(getSinkTier());
			int free = (int) Math.min(Integer.MAX_VALUE, Math.floor(MAX_STORAGE - energy));
			int accepted = Math.min(Math.min(maxReceive, transferLimit), free);

			if (!simulate && accepted > 0) {
				energy += accepted;
				inputFlow = accepted;
				if (needRefresh) {
					needRefresh = false;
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
			// Nothing is handed out until a full source-tier packet is buffered.
			if (energy < power) {
				return 0;
			}

			int available = energy >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) energy;
			int requested = Math.min(Math.min(maxExtract, power), available);
			// consumeEnergyOutputBudget may cut the request further; its result is floored and
			// never negative.
			double allowed = consumeEnergyOutputBudget(requested, simulate);
			int extracted = allowed >= Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, (int) Math.floor(allowed));

			if (!simulate && extracted > 0) {
				energy -= extracted;
				outputFlow = extracted;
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
			// Side-less access may both receive and extract.
			if (side == null) {
				return true;
			}

			// Extraction follows the side rule of emitsEnergyTo, and canReceive below follows
			// acceptsEnergyFrom.
			return redstone ? side == getFacingDirection() : side != getFacingDirection();
		}

		@Override
		public boolean canReceive() {
			if (side == null) {
				return true;
			}

			return redstone ? side != getFacingDirection() : side == getFacingDirection();
		}
	}
}
