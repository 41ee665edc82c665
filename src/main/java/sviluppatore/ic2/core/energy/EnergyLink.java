/*
 * Models one connection between two energy nodes. It stores the direction as seen from each end
 * and a loss built from both nodes' inner losses. Any node other than nodeA is treated as the
 * nodeB end. Grid membership is set once and can only be cleared by the grid currently assigned.
 */
package sviluppatore.ic2.core.energy;

import net.minecraft.core.Direction;

public class EnergyLink {

	protected long id;

	protected EnergyNode nodeA;

	protected EnergyNode nodeB;

	protected Direction directionFromA;

	protected Direction directionFromB;

	protected double loss;

	protected EnergyGrid grid;

	protected long traversalMark;

	protected EnergyLink(long id, EnergyNode nodeA, EnergyNode nodeB, Direction directionFromA) {
		this.nodeA = nodeA;
		this.nodeB = nodeB;
		this.id = id;
		this.directionFromA = directionFromA;
		this.directionFromB = directionFromA.m_122424_();
		// Each end adds half its inner loss, so inner losses 0.2 and 0.4 give 0.1 + 0.2 = 0.3, and
		// a node reached through two links adds its full inner loss once.
		loss = half(nodeA.getInnerLoss()) + half(nodeB.getInnerLoss());
	}

	public long getId() {
		return id;
	}

	public EnergyNode getNodeA() {
		return nodeA;
	}

	public EnergyNode getNodeB() {
		return nodeB;
	}

	public double getLoss() {
		return loss;
	}

	public EnergyGrid getGrid() {
		return grid;
	}

	/**
	 * Only nodeA is tested, so any other argument, even a node not on this link, returns nodeA.
	 */
	public EnergyNode getNeighbor(EnergyNode node) {
		if (node == nodeA) {
			return nodeB;
		}

		return nodeA;
	}

	public Direction getDirectionFrom(EnergyNode node) {
		if (node == nodeA) {
			return directionFromA;
		}

		return directionFromB;
	}

	protected long getTraversalMark() {
		return traversalMark;
	}

	protected void setTraversalMark(long traversalMark) {
		this.traversalMark = traversalMark;
	}

	/**
	 * Set-once: a null argument or an existing grid leaves the field unchanged, so the old grid
	 * must call clearGrid first.
	 */
	protected void setGrid(EnergyGrid grid) {
		if (this.grid == null && grid != null) {
			this.grid = grid;
		}
	}

	protected void clearGrid(EnergyGrid grid) {
		if (this.grid == grid) {
			this.grid = null;
		}
	}

	protected static double half(double value) {
		return value * 0.5D;
	}

}
