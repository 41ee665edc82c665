package sviluppatore.ic2.core.energy;

import net.minecraft.server.level.ServerLevel;

/**
 * Handles an {@link EnergyNetwork} in a level.
 */
public class LevelEnergyNet {
    protected ServerLevel level;
    protected EnergyNetwork network;
    protected boolean active = true;

    protected LevelEnergyNet(ServerLevel level) {
        this.level = level;
        this.network = new EnergyNetwork(level);
    }

    /**
     * Get the level of this network.
     */
    public ServerLevel getLevel() {
        return this.level;
    }

    /**
     * Get the related {@link EnergyNetwork}.
     */
    public EnergyNetwork getNetwork() {
        return this.network;
    }

    /**
     * Check if this network instance is active.
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * After close, ticking does nothing and returns a result with no grids. This variant then
     * reports the non-linear model.
     */
    public TickResult tick() {
        if (!this.active) return new TickResult(false, new ApplyResult[0]);
        return this.network.tick();
    }

    public TickResult tick(boolean linearTransferModel) {
        if (!this.active) return new TickResult(linearTransferModel, new ApplyResult[0]);
        return this.network.tick(linearTransferModel);
    }

    /**
     * Safe to call repeatedly; the network is closed only on the first call.
     */
    protected void close() {
        if (!this.active) return;

        this.network.close();
        this.active = false;
    }
}
