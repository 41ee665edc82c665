/*
 * Turns heat into stored energy. Each server tick, it asks the IHeatSource block entity found
 * along FACING for heat, converts each unit to 0.5 energy in an output-only buffer of 30000, calls
 * pushDirectForgeEnergy, and writes the outcome into the block's ACTIVE state. production and
 * receivedHeat hold the last tick's result for StirlingGenMu to read, and both reset to zero
 * whenever a tick yields nothing. Facing lives in the block state, and the wrench methods allow
 * turning to any other side or removing the block.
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.energy.IHeatSource;
import sviluppatore.ic2.core.init.IC2Registries;

public class StirlingGenBE extends EnergyBE implements IWrenchable, MenuProvider {
    public static final int MAX_STORAGE = 30000;
    public static final int SOURCE_TIER = 2;
    /**
     * Each heat unit becomes 0.5 energy, so the buffer needs half the requested heat as free
     * space.
     */
    public static final double FE_PER_HU = 0.5d;

    /**
     * These hold the results of the latest gainEnergy call, read by the menu through the getters.
     */
    protected double production;
    protected int receivedHeat;

    public StirlingGenBE(BlockPos pos, BlockState state) {
        super(IC2Registries.STIRLING_GENERATOR_BLOCK_ENTITY.get(), pos, state, MAX_STORAGE, 0, SOURCE_TIER);
        // OUTPUT access is set here and again in onLoad.
        getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
    }

    @Override
    public void onLoad() {
        // Access is set before super.onLoad, so the base load step already sees OUTPUT.
        getEnergyComponent().setAccess(EnergyAccess.OUTPUT);
        super.onLoad();
    }

    public void serverTick() {
        // Energy is gained before pushDirectForgeEnergy runs, and ACTIVE follows only the result
        // of gainEnergy.
        boolean active = gainEnergy();
        pushDirectForgeEnergy();
        setActive(active);
    }

    public boolean gainEnergy() {
        Level level = m_58904_();
        // Without a level, production resets and the tick counts as inactive.
        if (level == null) {
            resetProduction();
            return false;
        }

        Direction direction = getFacingDirection();
        // The source is whatever block entity sits at m_121945_ of the facing. Any type other than
        // IHeatSource resets production.
        BlockEntity sourceEntity = level.m_7702_(m_58899_().m_121945_(direction));
        if (!(sourceEntity instanceof IHeatSource source)) {
            resetProduction();
            return false;
        }

        // This single side value is used for both the bandwidth query and the heat request, so
        // both calls refer to the same side.
        Direction sourceSide = direction.m_122424_();
        int heatBandwidth = source.maxrequestHeatTick(sourceSide);
        EnergyBuffer buffer = getEnergyComponent().getBuffer();
        double requiredEnergy = heatBandwidth * FE_PER_HU;
        // Heat is requested only when the full bandwidth would fit. For example, bandwidth 100
        // needs 50 free, so a buffer at 29960 of 30000 (40 free) idles.
        if (buffer.getFreeEnergy() < requiredEnergy) {
            resetProduction();
            return false;
        }

        // The source may return less than asked, and only what it returned is converted.
        receivedHeat = source.requestHeat(sourceSide, heatBandwidth);
        if (receivedHeat == 0) {
            resetProduction();
            return false;
        }

        // For example, 60 heat received gives production 30.0, which is added to the buffer before
        // m_6596_ is called.
        production = receivedHeat * FE_PER_HU;
        buffer.addEnergy(production);
        m_6596_();
        return true;
    }

    public double getEnergy() {
        return getEnergyComponent().getBuffer().getEnergy();
    }

    public double getProduction() {
        return production;
    }

    public int getReceivedHeat() {
        return receivedHeat;
    }

    public int gaugeStorageScaled(int size) {
        // The result truncates toward zero. For example, 15000 energy with size 24 gives 12.
        return (int) (getEnergy() * size / MAX_STORAGE);
    }

    protected void resetProduction() {
        production = 0.0D;
        receivedHeat = 0;
    }

    protected void setActive(boolean active) {
        Level level = m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = m_58900_();
        // The state is written only when it has ACTIVE and the value differs, so a steady
        // generator sends no update each tick.
        if (state.m_61138_(StirlingGenBlock.ACTIVE) && state.m_61143_(StirlingGenBlock.ACTIVE) != active) {
            // flag 2: send the change to clients
            level.m_7731_(m_58899_(), state.m_61124_(StirlingGenBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
            m_6596_();
        }
    }

    protected Direction getFacingDirection() {
        BlockState state = m_58900_();
        // Falls back to NORTH when the state lacks FACING, matching the block's default.
        return state.m_61138_(StirlingGenBlock.FACING)
                ? state.m_61143_(StirlingGenBlock.FACING)
                : Direction.NORTH;
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.StirlingGenerator.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int windowId, Inventory playerInventory, Player player) {
        // Uses the constructor whose data reads this block entity live.
        return new StirlingGenMu(windowId, playerInventory, this);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // Turning is allowed only to a side other than the current facing.
        return Direction.m_122376_(side) != getFacingDirection();
    }

    @Override
    public short getFacing() {
        // Returns the facing's m_122411_ value as a short, while setFacing converts an incoming
        // short with Direction.m_122376_.
        return (short) getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = m_58904_();
        if (level == null) {
            return;
        }

        BlockState state = m_58900_();
        // Like setActive, this skips the write when FACING is absent or already equals direction.
        if (state.m_61138_(StirlingGenBlock.FACING) && state.m_61143_(StirlingGenBlock.FACING) != direction) {
            // flag 3: update neighbours and send the change to clients
            level.m_7731_(m_58899_(), state.m_61124_(StirlingGenBlock.FACING, direction), Block.UPDATE_ALL);
            m_6596_();
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        // The wrench may always remove this block.
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        return 0.9F;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        // The drop is a new stack of the generator item built without data from this block entity.
        return new ItemStack(IC2Registries.STIRLING_GENERATOR_ITEM.get());
    }
}
