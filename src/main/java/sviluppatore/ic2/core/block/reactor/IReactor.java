package sviluppatore.ic2.core.block.reactor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/**
 * What reactor components and chambers see of a reactor. The grid is addressed by column x and
 * row y; components change heat, output and cells only through these calls.
 */
public interface IReactor {
    BlockPos getPosition();

    int getHeat();

    void setHeat(int heat);

    /**
     * Adds heat (negative cools) and returns the new total, not the amount added.
     */
    int addHeat(int heat);

    int getMaxHeat();

    void setMaxHeat(int maxHeat);

    /**
     * Heat that a component vented this cycle; a fluid-cooled reactor turns it into hot coolant.
     */
    void addEmitHeat(int heat);

    float getHeatEffectModifier();

    void setHeatEffectModifier(float modifier);

    /**
     * The output gathered this cycle, before it is turned into EU.
     */
    float getReactorEnergyOutput();

    double getReactorEUEnergyOutput();

    /**
     * Adds to this cycle's output and returns the new total.
     */
    float addOutput(float output);

    /**
     * Reads as empty outside the reactor's current size.
     */
    ItemStack getItemAt(int x, int y);

    void setItemAt(int x, int y, ItemStack stack);

    void explode();

    /**
     * Game ticks between two cycles.
     */
    int getTickRate();

    /**
     * True while the reactor is switched on by redstone, on itself or through a chamber or port.
     */
    boolean produceEnergy();

    void setRedstoneSignal(boolean redstoneSignal);

    boolean isFluidCooled();
}
