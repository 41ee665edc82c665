/*
 * Runs the kinetic generator's block entity on the server. Each tick it pulls kinetic energy from
 * the neighbour its FACING points at, converts it at 0.25 per unit into its energy buffer, pushes
 * stored energy out through its output-only port and updates the block's ACTIVE state. production
 * holds this tick's gain, and guiProduction copies it periodically for the menu. The FACING
 * property also backs the wrench methods, and the menu provider hands this entity to KineticGenMu,
 * which syncs energy and guiProduction.
 */
package sviluppatore.ic2.core.block.generator;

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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.IC2;
import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.energy.IKineticSource;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Converts kinetic energy drawn from the {@link IKineticSource} it faces into stored energy.
 */
public class KineticGenBE extends EnergyBE implements IWrenchable, MenuProvider {
    /**
     * Buffer capacity; gainEnergy measures free space against it and gaugeStorageScaled measures
     * the fill level against it.
     */
    public static final int MAX_STORAGE = 200_000;
    public static final int SOURCE_TIER = 3;
    public static final int TICK_RATE = 20;
    /** Energy gained per kinetic unit received. */
    public static final double FE_PER_KU = 0.25;

    /**
     * A random start in 0..19 staggers when different generators refresh guiProduction.
     */
    protected int updateTicker = IC2.random.nextInt(TICK_RATE);
    /**
     * Snapshot of production taken whenever updateTicker wraps; this is the value the menu syncs.
     */
    protected double guiProduction;
    /**
     * Energy added in the latest tick, or 0 when nothing was received.
     */
    protected double production;
    /**
     * Kinetic units the source actually granted in the latest tick.
     */
    protected int receivedKinetic;

    public KineticGenBE(BlockPos pos, BlockState state) {
        super(IC2Registries.KINETIC_GENERATOR_BLOCK_ENTITY.get(), pos, state, MAX_STORAGE,
            0, SOURCE_TIER);
        // Pure generator: output-only FE port.
        this.getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
    }

    @Override
    public void onLoad() {
        // Output-only access is re-applied before the base class's load handling runs.
        this.getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
        super.onLoad();
    }

    public void serverTick() {
        boolean active = this.gainEnergy();
        this.pushDirectForgeEnergy();

        // The post-increment passes the check when the counter already held 20, so guiProduction
        // refreshes every 21 ticks (counter values 0 through 20) after the first refresh.
        if (this.updateTicker++ >= TICK_RATE) {
            this.guiProduction = this.production;
            this.updateTicker = 0;
        }

        // ACTIVE follows whether kinetic energy arrived this tick.
        this.setActive(active);
    }

    public boolean gainEnergy() {
        Level level = this.m_58904_();
        // Without a level there is no neighbour to query, so production reads zero.
        if (level == null) {
            this.resetProduction();
            return false;
        }

        Direction facing = this.getFacingDirection();
        BlockEntity source = level.m_7702_(this.f_58858_.m_121945_(facing));
        if (source instanceof IKineticSource kineticSource) {
            // The opposite direction names the side of the source that touches the generator.
            Direction sourceDirection = facing.m_122424_();
            int amount = kineticSource.maxrequestkineticenergyTick(sourceDirection);
            // e.g. 400 kinetic units offered convert to 100 energy.
            double fe = amount * FE_PER_KU;
            EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
            double space = MAX_STORAGE - buffer.getEnergy();

            // If some room remains but less than the full conversion, space is raised so the whole
            // offer is still requested. E.g. with 199990 stored and 100 units offered (25 energy),
            // space 10 becomes 25 and the transfer proceeds; a full buffer leaves space at 0 or
            // below and blocks it.
            if (space > 0 && space < fe) {
                space = fe; // accept a full transfer as long as any space is left
            }

            if (space >= fe) {
                this.receivedKinetic = kineticSource.requestkineticenergy(sourceDirection, amount);
                // A zero grant counts as no production and falls through to the reset.
                if (this.receivedKinetic != 0) {
                    // Uses the granted amount, which may differ from the amount asked for.
                    this.production = this.receivedKinetic * FE_PER_KU;
                    buffer.addEnergy(this.production);
                    this.m_6596_();
                    return true;
                }
            }
        }

        // Reached with no kinetic source in front, a full buffer, or a zero grant.
        this.resetProduction();
        return false;
    }

    public double getEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    /** Produced energy per tick, sampled periodically for the GUI gauge. */
    public double getGuiProduction() {
        return this.guiProduction;
    }

    public double getProduction() {
        return this.production;
    }

    public int getReceivedKinetic() {
        return this.receivedKinetic;
    }

    public int gaugeStorageScaled(int size) {
        // e.g. 100000 stored at size 24 gives 12; the int cast truncates.
        return (int) (this.getEnergy() * size / MAX_STORAGE);
    }

    protected void resetProduction() {
        this.production = 0;
        this.receivedKinetic = 0;
    }

    protected void setActive(boolean active) {
        Level level = this.m_58904_();
        if (level == null) return;
        BlockState state = this.m_58900_();
        // The state is written only when the block has ACTIVE and its value differs, so unchanged
        // ticks cause no block update; UPDATE_CLIENTS sends the change to clients.
        if (state.m_61138_(KineticGenBlock.ACTIVE) && state.m_61143_(KineticGenBlock.ACTIVE) != active) {
            level.m_7731_(this.f_58858_, state.m_61124_(KineticGenBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
            this.m_6596_();
        }
    }

    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        // Falls back to NORTH when the state lacks FACING.
        return state.m_61138_(KineticGenBlock.FACING)
            ? state.m_61143_(KineticGenBlock.FACING) : Direction.NORTH;
    }

    // === MenuProvider ===

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.KineticGenerator.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new KineticGenMu(id, inventory, this);
    }

    // === IWrenchable ===

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // side is the same 0..5 direction index that getFacing returns; a request for the current
        // facing is refused.
        return Direction.m_122376_(side) != this.getFacingDirection();
    }

    @Override
    public short getFacing() {
        // Encodes the facing as its 3D data index, the numbering that setFacing decodes.
        return (short) this.getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short facing) {
        Direction direction = Direction.m_122376_(facing);
        Level level = this.m_58904_();
        if (level == null) return;
        BlockState state = this.m_58900_();
        // Writes only on a real change; UPDATE_ALL notifies neighbours as well as clients.
        if (state.m_61138_(KineticGenBlock.FACING) && state.m_61143_(KineticGenBlock.FACING) != direction) {
            level.m_7731_(this.f_58858_, state.m_61124_(KineticGenBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        return 0.9F;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack((ItemLike) IC2Registries.KINETIC_GENERATOR_ITEM.get());
    }
}
