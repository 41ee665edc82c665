/*
 * A network vertex owned by an endpoint, with a type, an inner loss, conductor properties for
 * conductors only, and a link list. A node with no links can hold one isolated grid; otherwise its
 * grids are the distinct grids of its links. getGridCount and getGrid list these in link order,
 * each grid once. Per-tick statistics are reset by clearStats and then accumulated through
 * addStats.
 */
package sviluppatore.ic2.core.energy;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;

public class EnergyNode {

	protected long id;

	protected EnergyEndpoint owner;

	protected EnergyNodeType type;

	protected double innerLoss;

	protected ConductorProps conductorProperties;

	protected ArrayList<EnergyLink> links = new ArrayList<>(6);

	protected EnergyGrid isolatedGrid;

	protected double energyIn;

	protected double energyOut;

	protected double voltage;

	protected boolean statsPresent;

	protected EnergyNode(long id, EnergyEndpoint owner, EnergyNodeType type, double innerLoss, ConductorProps conductorProperties) {
		this.id = id;
		this.owner = owner;
		this.type = type;
		// Properties passed for a source or sink are dropped, so only conductors keep them.
		if (type == EnergyNodeType.CONDUCTOR) {
			this.conductorProperties = conductorProperties;
		} else {
			this.conductorProperties = null;
		}

		this.innerLoss = innerLoss;
	}

	public long getId() {
		return id;
	}

	public EnergyEndpoint getOwner() {
		return owner;
	}

	public BlockPos getPosition() {
		return owner.getEnergyPosition();
	}

	public EnergyNodeType getType() {
		return type;
	}

	public int getTier() {
		return owner.getEnergyNodeTier(type);
	}

	public double getInnerLoss() {
		return innerLoss;
	}

	public ConductorProps getConductorProperties() {
		// When nothing is stored, a new default instance is built on each call rather than
		// returning null.
		return conductorProperties == null ? new ConductorProps(0.0D, 0.0D, Double.POSITIVE_INFINITY) : conductorProperties;
	}

	public int getLinkCount() {
		return links.size();
	}

	public EnergyLink getLink(int index) {
		return links.get(index);
	}

	/**
	 * Each distinct grid is counted at its first link, so links with grids G1, G2, G1 give 2; the
	 * rescan makes this quadratic in link count.
	 */
	public int getGridCount() {
		if (isolatedGrid != null) {
			return 1;
		}

		int count = 0;
		for (int i = 0; i < links.size(); i++) {
			EnergyGrid grid = requireLinkGrid(links.get(i));
			if (!hasEarlierGrid(i, grid)) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Uses the same first-seen order as getGridCount: for link grids G1, G2, G1, index 0 is G1, 1
	 * is G2 and 2 is null.
	 */
	public EnergyGrid getGrid(int index) {
		if (index < 0) {
			return null;
		}

		if (isolatedGrid != null) {
			return index == 0 ? isolatedGrid : null;
		}

		int current = 0;
		for (int i = 0; i < links.size(); i++) {
			EnergyGrid grid = requireLinkGrid(links.get(i));
			if (hasEarlierGrid(i, grid)) {
				continue;
			}

			if (current == index) {
				return grid;
			}

			current++;
		}

		return null;
	}

	/**
	 * Matches the neighbor by reference and returns null when no link reaches it.
	 */
	public EnergyLink getConnectionTo(EnergyNode node) {
		for (int i = 0; i < links.size(); i++) {
			EnergyLink link = links.get(i);
			if (link.getNeighbor(this) == node) {
				return link;
			}
		}

		return null;
	}

	public double getEnergyIn() {
		return energyIn;
	}

	public double getEnergyOut() {
		return energyOut;
	}

	public double getVoltage() {
		return voltage;
	}

	protected void clearStats() {
		energyIn = 0.0D;
		energyOut = 0.0D;
		voltage = 0.0D;
		statsPresent = false;
	}

	/**
	 * Energies are summed while voltage keeps the maximum, so (10, 4, 32) then (5, 1, 128) leave
	 * 15 in, 5 out, voltage 128. The calls return true then false, because only the first call
	 * after clearStats returns true.
	 */
	protected boolean addStats(double energyIn, double energyOut, double voltage) {
		boolean first = !statsPresent;
		statsPresent = true;

		this.energyIn += energyIn;
		this.energyOut += energyOut;
		if (voltage > this.voltage) {
			this.voltage = voltage;
		}

		return first;
	}

	/**
	 * Ignored while the node holds an isolated grid, and a second link to an already connected
	 * neighbor is dropped.
	 */
	protected void addLink(EnergyLink link) {
		if (isolatedGrid != null) {
			return;
		}

		EnergyNode neighbor = link.getNeighbor(this);
		if (getConnectionTo(neighbor) == null) {
			links.add(link);
		}
	}

	protected void removeLink(EnergyLink link) {
		links.remove(link);
	}

	protected EnergyGrid getIsolatedGrid() {
		return isolatedGrid;
	}

	/**
	 * Accepted only for a node with no links, no existing isolated grid and a non-null grid.
	 */
	protected void setIsolatedGrid(EnergyGrid grid) {
		if (isolatedGrid != null || !links.isEmpty() || grid == null) {
			return;
		}

		isolatedGrid = grid;
	}

	protected void clearIsolatedGrid(EnergyGrid grid) {
		if (isolatedGrid == grid) {
			isolatedGrid = null;
		}
	}

	protected boolean hasEarlierGrid(int endExclusive, EnergyGrid grid) {
		for (int i = 0; i < endExclusive; i++) {
			if (requireLinkGrid(links.get(i)) == grid) {
				return true;
			}
		}

		return false;
	}

	protected static EnergyGrid requireLinkGrid(EnergyLink link) {
		return link.getGrid();
	}

}
