/*
 * Block entity for a chamber that keeps only redstone polling state and otherwise defers to the
 * first ReactorBE found on its six sides. The reactor's name and menu, and its energy, item and
 * fluid capabilities, are all reached through the chamber. Every 20 server ticks it reads the
 * redstone signal at its position and forwards any change to the reactor. In the energy net it is
 * a conductor that takes energy only from its reactor and passes it to anything except reactors
 * and chambers. pushDirectForgeEnergyFrom lets that reactor push Forge energy out through the
 * chamber's faces.
 */
package sviluppatore.ic2.core.block.reactor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.EnergyNetBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.ConductorProps;
import sviluppatore.ic2.core.energy.EnergyEndpoint;
import sviluppatore.ic2.core.energy.EnergyNodeType;
import sviluppatore.ic2.core.init.IC2Registries;

public class ReactorChamberBE extends EnergyNetBE implements IReactorChamber, IWrenchable, MenuProvider {
    /**
     * A single shared instance, returned by defineEnergyConductorProperties for all chambers.
     */
    private static final ConductorProps CONDUCTOR = new ConductorProps(0.0, Double.MAX_VALUE);

    /**
     * Counts server ticks since the last redstone read.
     */
    protected int ticker;
    /**
     * The last signal read; only a difference from it is forwarded to the reactor.
     */
    protected boolean redstone;

    public ReactorChamberBE(BlockPos pos, BlockState state) {
        super((BlockEntityType)IC2Registries.REACTOR_CHAMBER_BLOCK_ENTITY.get(), pos, state);
    }

    public void serverTick() {
        // Pre-increment: calls 1 to 19 return early, and the 20th resets the counter and reads the
        // signal, giving one read per 20 calls.
        if (++this.ticker < 20) {
            return;
        }

        this.ticker = 0;
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        boolean powered = level.m_276867_(this.f_58858_);
        if (powered != this.redstone) {
            this.redstone = powered;
            // The new value is stored even when no reactor is adjacent, because setRedstoneSignal
            // then does nothing.
            this.setRedstoneSignal(powered);
        }
    }

    protected int pushDirectForgeEnergyFrom(ReactorBE reactor, int maxAmount) {
        // Returns 0 unless the caller is the very reactor this chamber resolves to, it has not
        // been removed, and the amount is positive.
        if (reactor == null || reactor.m_58901_() || maxAmount <= 0 || this.getReactorEntity() != reactor) {
            return 0;
        }

        int remaining = maxAmount;
        int transferred = 0;

        // Offers the remainder to each face in Direction order and stops once all of it is placed.
        // Example: 100, with one face taking 60 and a later one 40, returns 100; if no face
        // accepts anything, the result is 0.
        for (Direction direction : Direction.values()) {
            int accepted = this.pushForgeEnergy(direction, remaining);
            if (accepted <= 0) {
                continue;
            }

            transferred += accepted;
            remaining -= accepted;
            if (remaining <= 0) {
                break;
            }
        }

        return transferred;
    }

    @Nullable
    public ReactorBE getReactorEntity() {
        Level level = this.m_58904_();
        if (level == null) {
            return null;
        }

        // Returns the first ReactorBE in Direction order; normally there is only one, since
        // ReactorChamber breaks a chamber that touches more.
        for (Direction direction : Direction.values()) {
            BlockEntity blockEntity = level.m_7702_(this.f_58858_.m_121945_(direction));
            if (blockEntity instanceof ReactorBE reactor) {
                return reactor;
            }
        }

        return null;
    }

    public IReactor getReactor() {
        return this.getReactorEntity();
    }

    public void setRedstoneSignal(boolean redstoneSignal) {
        ReactorBE reactor = this.getReactorEntity();
        if (reactor != null) {
            reactor.setRedstoneSignal(redstoneSignal);
        }
    }

    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        ReactorBE reactor = this.getReactorEntity();
        // Only energy, item and fluid capabilities go to the reactor, for the same side; without a
        // reactor, or for any other capability, the base class answers.
        if (reactor != null && (
                capability == ForgeCapabilities.ENERGY
                        || capability == ForgeCapabilities.ITEM_HANDLER
                        || capability == ForgeCapabilities.FLUID_HANDLER
        )) {
            return reactor.getCapability(capability, side);
        }

        return super.getCapability(capability, side);
    }

    public Component m_5446_() {
        ReactorBE reactor = this.getReactorEntity();
        // Falls back to a fixed translation key when no reactor is attached.
        return reactor == null ? Component.m_237115_("block.ic2.nuclearreactor") : reactor.m_5446_();
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        ReactorBE reactor = this.getReactorEntity();
        // The menu is built on the reactor, so a chamber without one offers no menu.
        return reactor == null ? null : new ReactorMu(containerId, playerInventory, reactor);
    }

    /**
     * The chamber joins the energy net only as a conductor, with fixed tier 4 and, below, zero
     * inner loss and zero amount.
     */
    protected int defineEnergyNodeMask() {
        return EnergyNodeType.CONDUCTOR.getMask();
    }

    protected int defineEnergyNodeTier(EnergyNodeType type) {
        requireConductor(type);
        return 4;
    }

    protected double defineEnergyNodeInnerLoss(EnergyNodeType type) {
        requireConductor(type);
        return 0.0;
    }

    protected double defineEnergyNodeAmount(EnergyNodeType type) {
        requireConductor(type);
        return 0.0;
    }

    protected ConductorProps defineEnergyConductorProperties() {
        return CONDUCTOR;
    }

    public boolean acceptsEnergyFrom(EnergyNetBE emitter, Direction side) {
        ReactorBE reactor = this.getReactorEntity();
        // Energy enters only from the attached reactor, compared by identity.
        return reactor != null && emitter == reactor;
    }

    public boolean emitsEnergyTo(EnergyNetBE receiver, Direction side) {
        // Sends to any other non-null node, but never back into a reactor or into another chamber.
        return receiver != null && !(receiver instanceof ReactorBE) && !(receiver instanceof ReactorChamberBE);
    }

    /**
     * No external source can feed a chamber; external receivers are served only while a reactor is
     * attached and both the receiver and the side are known.
     */
    protected boolean acceptsEnergyFromExternal(EnergyEndpoint emitter, Direction side) {
        return false;
    }

    protected boolean emitsEnergyToExternal(EnergyEndpoint receiver, Direction side) {
        return this.getReactorEntity() != null && receiver != null && side != null;
    }

    /**
     * Chambers have no facing: the wrench cannot turn them, getFacing reports 0 and setFacing
     * ignores its argument.
     */
    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    public short getFacing() {
        return 0;
    }

    public void setFacing(short side) {
    }

    /**
     * Wrench removal is always allowed and yields one chamber item.
     */
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    public float getWrenchDropRate() {
        return 0.8F;
    }

    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack((ItemLike)IC2Registries.REACTOR_CHAMBER_ITEM.get());
    }

    protected static void requireConductor(EnergyNodeType type) {
    }
}
