/*
 * An electric boat that adds forward push when an armor piece of its rider can pay a fixed energy
 * cost each tick, and pushes less than the base amount when it can't. Each tick first decides
 * whether the boat is accelerated. The client only simulates the energy draw, based on its
 * recorded forward input, while the server takes the energy when both paddle states are set. The
 * movement override then adjusts self-driven motion along the boat's facing according to that
 * flag. Lava is accepted as a boat fluid as well as water.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidType;

import org.jetbrains.annotations.NotNull;

import sviluppatore.ic2.core.energy.ItemEnergy;
import sviluppatore.ic2.core.init.IC2Registries;

public class ElecBoatEntity extends BoatEntity {
	private static final ResourceLocation TEXTURE = new ResourceLocation("ic2", "textures/models/boatelectric.png");
	private static final int ENERGY_PER_TICK = 4;
	private static final double POWERED_ACCELERATION_FACTOR = 1.5d;
	private static final double UNPOWERED_ACCELERATION_FACTOR = 0.25d;
	private static final double VANILLA_FORWARD_ACCELERATION = 0.04d;
	/**
	 * This is set from the third flag passed to the input override and is only read on the client.
	 */
	protected boolean clientForwardInput;

	/**
	 * Recomputed at the start of every tick, before the superclass tick, so movement during that
	 * tick sees the current value.
	 */
	protected boolean accelerated;

	public ElecBoatEntity(final EntityType<? extends ElecBoatEntity> type, final Level level) {
		super(type, level);
	}

	@Override
	public void m_8119_() {
		// Fire is cleared on the boat and on any vehicle it rides, every tick.
		this.m_20095_();

		final Entity vehicle = this.m_20202_();
		if (vehicle != null) {
			vehicle.m_20095_();
		}

		final Entity controller = this.m_6688_();
		if (this.m_9236_().f_46443_) {
			// On the client the draw is only simulated, so no energy is removed there.
			this.accelerated =
				this.clientForwardInput &&
					controller instanceof final Player player &&
					ElecBoatEntity.drawEnergy(player, true);
		} else {
			// The server treats forward input as both paddle states being set.
			final boolean forwardInput = this.m_38313_(0) && this.m_38313_(1);

			this.accelerated =
				forwardInput &&
					controller instanceof final Player player &&
					ElecBoatEntity.drawEnergy(player, false);
		}

		super.m_8119_();
	}

	@Override
	public void m_38342_(
		final boolean pPaddle0,
		final boolean pPaddle1,
		final boolean pPaddle2,
		final boolean pPaddle3
	) {
		super.m_38342_(pPaddle0, pPaddle1, pPaddle2, pPaddle3);

		this.clientForwardInput = pPaddle2;
	}

	@Override
	public void m_6478_(final @NotNull MoverType pType, @NotNull Vec3 pPos) {
		// Only self-driven moves made while forward input is active are changed; motion from other
		// movers passes through unchanged.
		if (pType == MoverType.SELF && this.isForwardInputActive()) {
			// Example: powered gives 1.5 - 1 = 0.5, so 0.04 × 0.5 = 0.02 is added along the
			// facing. Unpowered gives 0.25 - 1 = -0.75, so 0.03 is taken away.
			final double acceleration =
				(this.accelerated
					? ElecBoatEntity.POWERED_ACCELERATION_FACTOR
					: ElecBoatEntity.UNPOWERED_ACCELERATION_FACTOR) - 1;
			final double accelerationAmount =
				ElecBoatEntity.VANILLA_FORWARD_ACCELERATION * acceleration;

			final double yawRadians =
				Math.toRadians(this.m_146908_());

			// The facing vector is (-sin yaw, 0, cos yaw), so the push follows the boat's yaw.
			final Vec3 newVelocity =
				pPos.m_82520_(
					-Math.sin(yawRadians) * accelerationAmount,
					0,
					Math.cos(yawRadians) * accelerationAmount
				);
			pPos = newVelocity;
			// The adjusted vector is also stored as the entity's motion, so the change carries
			// into later ticks and not just this move.
			this.m_20256_(newVelocity);
		}

		super.m_6478_(pType, pPos);
	}

	@Override
	protected @NotNull ItemStack getBoatStack() {
		return IC2Registries.IC2_BOAT.get().createStack(3);
	}

	@Override
	public @NotNull ResourceLocation getBoatTexture() {
		return ElecBoatEntity.TEXTURE;
	}

	@Override
	protected double getBreakMotion() {
		return 0.5d;
	}

	@Override
	protected double getTopSpeed() {
		return 0.7d;
	}

	@Override
	public boolean canBoatInFluid(final @NotNull FluidState type) {
		return (
			type.m_205070_(FluidTags.f_13131_) ||
			type.m_205070_(FluidTags.f_13132_)
		);
	}

	@Override
	public boolean canBoatInFluid(final FluidType type) {
		return type == ForgeMod.WATER_TYPE.get() || type == ForgeMod.LAVA_TYPE.get();
	}

	protected boolean isForwardInputActive() {
		return this.m_9236_().f_46443_
			? this.clientForwardInput
			: this.m_38313_(0) && this.m_38313_(1);
	}

	// Uses energy from the first armor item able to supply it.
	protected static boolean drawEnergy(final Player player, final boolean simulate) {
		// The four armor slots are checked in order, and the first one that can pay the full cost
		// is used; if none can, the method returns false.
		for (int i = 0; i < 4; i++) {
			final ItemStack stack = player.m_150109_().m_36052_(i);
			if (!stack.m_41619_()) {
				final IEnergyStorage storage = stack
					.getCapability(ForgeCapabilities.ENERGY)
					.resolve()
					.orElse(null);
				if (storage != null && storage.canExtract()) {
					// ItemEnergy storages use their own check-then-use pair. Other storages first
					// get a simulated extract, so energy is only taken when the whole amount of 4
					// is available.
					if (storage instanceof final ItemEnergy itemEnergy) {
						if (itemEnergy.canUseEnergy(ElecBoatEntity.ENERGY_PER_TICK)) {
							// When simulating, a successful check returns true without using any
							// energy.
							return simulate || itemEnergy.useEnergy(ElecBoatEntity.ENERGY_PER_TICK);
						}
					} else {
						final int extracted = storage.extractEnergy(
							ElecBoatEntity.ENERGY_PER_TICK,
							true
						);
						if (extracted == ElecBoatEntity.ENERGY_PER_TICK) {
							return (
								simulate ||
									storage.extractEnergy(
										ElecBoatEntity.ENERGY_PER_TICK,
										false
									) ==
										ElecBoatEntity.ENERGY_PER_TICK
							);
						}
					}
				}
			}
		}

		return false;
	}
}
