package sviluppatore.ic2.core.energy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Contract between a block and the energy grid. The grid reads tier, inner loss and amount for
 * each node type. It hands over delivered energy through applyEnergyNetInput and reports changes
 * in source output as a signed delta.
 */
public interface EnergyEndpoint {
	/**
	 * @return Block position of the energy endpoint
	 */
	BlockPos getEnergyPosition();

	/**
	 * @return Node mask of the energy endpoint
	 */
	int getEnergyNodeMask();

	/**
	 * @param nodeType Requested node type
	 * @return Tier for the requested node type
	 */
	int getEnergyNodeTier(EnergyNodeType nodeType);

	/**
	 * @param nodeType Requested node type
	 * @return Inner loss of the requested node type
	 */
	double getEnergyNodeInnerLoss(EnergyNodeType nodeType);

	ConductorProps getEnergyConductorProperties();

	/**
	 * @param nodeType Requested node type
	 * @return Demanded input for sinks or available output for sources
	 */
	double getEnergyNodeAmount(EnergyNodeType nodeType);

	/**
	 * Receives energy from the grid.
	 *
	 * @param amount Delivered amount
	 * @param voltage Node voltage
	 * @return Unaccepted amount
	 */
	double applyEnergyNetInput(double amount, double voltage);

	/**
	 * Updates source output after a grid calculation.
	 *
	 * @param delta Signed output change
	 * @return Source output after applying the delta
	 */
	double applyEnergyNetSourceChange(double delta);

	/**
	 * Checks the voltage limit of a sink node.
	 *
	 * @param voltage Node voltage
	 * @return True when the voltage exceeds the endpoint tier
	 */
	boolean isEnergyNetInputOvervoltage(double voltage);

	/**
	 * Notifies the endpoint of an input overvoltage.
	 *
	 * @param voltage Delivered node voltage
	 */
	void onEnergyNetInputOvervoltage(double voltage);

	boolean canAcceptEnergyFrom(EnergyEndpoint emitter, Direction side);

	boolean canEmitEnergyTo(EnergyEndpoint receiver, Direction side);

	void updateEnergyConnectionMask(int mask);
}
