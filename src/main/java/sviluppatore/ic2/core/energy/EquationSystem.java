/*
 * Builds and holds a sparse linear system for an energy grid in compressed-row form, and hands it
 * to EquationMath to solve. build merges nodes joined by zero-loss links into one row with a
 * union-find, turns each lossy link into a conductance of 1/loss added to both rows' diagonals and
 * subtracted between them, and adds sink loads and source injections through addEndpointTerms.
 * When the rows form a tree, buildTreeData also records each row's parent and a breadth-first
 * order. rebind reuses the matrix arrays for a changed topology when the nonlinear model is used
 * and the topology reports the same structure.
 */
package sviluppatore.ic2.core.energy;

import java.util.Arrays;

public class EquationSystem {
   protected GridCalculation topology;
   protected boolean linearTransferModel;
   /**
    * Maps each topology node index to its equation row; several nodes share a row when lossless
    * links join them.
    */
   protected int[] topologyNodeRows;
   /**
    * Compressed-row offsets of length size + 1: row r's entries sit in [rowOffsets[r],
    * rowOffsets[r + 1]).
    */
   protected int[] rowOffsets;
   protected int[] columnIndices;
   protected double[] coefficients;
   /**
    * Position of each row's diagonal entry; build always writes it as the first entry of the row.
    */
   protected int[] diagonalEntryIndices;
   protected double[] sourceVector;
   /**
    * The three tree arrays are null when the row graph is not a tree; otherwise row 0 is the root
    * with parent -1.
    */
   protected int[] treeParents;
   protected double[] treeParentCoefficients;
   protected int[] treeOrder;

   protected EquationSystem(GridCalculation topology, boolean linearTransferModel, int[] topologyNodeRows, int[] rowOffsets, int[] columnIndices, double[] coefficients, int[] diagonalEntryIndices, double[] sourceVector, int[] treeParents, double[] treeParentCoefficients, int[] treeOrder) {
      super();
      this.topology = topology;
      this.linearTransferModel = linearTransferModel;
      this.topologyNodeRows = topologyNodeRows;
      this.rowOffsets = rowOffsets;
      this.columnIndices = columnIndices;
      this.coefficients = coefficients;
      this.diagonalEntryIndices = diagonalEntryIndices;
      this.sourceVector = sourceVector;
      this.treeParents = treeParents;
      this.treeParentCoefficients = treeParentCoefficients;
      this.treeOrder = treeOrder;
   }

   public GridCalculation getTopology() {
      return this.topology;
   }

   public boolean isLinearTransferModel() {
      return this.linearTransferModel;
   }

   public int getSize() {
      return this.rowOffsets.length - 1;
   }

   public int getNonZeroCount() {
      return this.coefficients.length;
   }

   public int getRowStart(int row) {
      return this.rowOffsets[row];
   }

   public int getRowEnd(int row) {
      return this.rowOffsets[row + 1];
   }

   public int getColumnIndex(int entryIndex) {
      return this.columnIndices[entryIndex];
   }

   public double getCoefficient(int entryIndex) {
      return this.coefficients[entryIndex];
   }

   /**
    * Scans only the row's own entries, so an absent pair returns 0.0; indices outside [0, size)
    * throw instead.
    */
   public double getCoefficient(int row, int column) {
      this.requireNodeIndex(row);
      this.requireNodeIndex(column);
      int entry = this.rowOffsets[row];

      for (int end = this.rowOffsets[row + 1]; entry < end; entry++) {
         if (this.columnIndices[entry] == column) {
            return this.coefficients[entry];
         }
      }

      return 0.0;
   }

   public double getDiagonalCoefficient(int row) {
      return this.coefficients[this.diagonalEntryIndices[row]];
   }

   public double getSourceValue(int row) {
      return this.sourceVector[row];
   }

   /**
    * Indices outside the topology map to row 0 instead of throwing.
    */
   public int getEquationNodeIndex(int topologyNodeIndex) {
      return topologyNodeIndex >= 0 && topologyNodeIndex < this.topologyNodeRows.length ? this.topologyNodeRows[topologyNodeIndex] : 0;
   }

   public EquationSolution solve() {
      return EquationMath.solve(this);
   }

   public EquationSolution solve(double[] initialVoltages) {
      return EquationMath.solve(this, initialVoltages);
   }

   /**
    * Compares array references, not contents, so it holds only for systems sharing the same
    * arrays, such as one made by rebind's reuse path and its origin.
    */
   protected boolean hasSameMatrix(EquationSystem other) {
      return other != null
         && this.linearTransferModel == other.linearTransferModel
         && this.topologyNodeRows == other.topologyNodeRows
         && this.rowOffsets == other.rowOffsets
         && this.columnIndices == other.columnIndices
         && this.coefficients == other.coefficients
         && this.diagonalEntryIndices == other.diagonalEntryIndices;
   }

   /**
    * Bitwise comparison, so NaN matches NaN while 0.0 and -0.0 count as different.
    */
   protected boolean hasSameSource(double[] source) {
      if (source.length != this.sourceVector.length) {
         return false;
      } else {
         for (int i = 0; i < source.length; i++) {
            if (Double.doubleToLongBits(source[i]) != Double.doubleToLongBits(this.sourceVector[i])) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Copies as much as fits and zero-fills any longer tail of the target.
    */
   protected void copySourceVector(double[] target) {
      int length = Math.min(target.length, this.sourceVector.length);
      System.arraycopy(this.sourceVector, 0, target, 0, length);
      if (target.length > length) {
         Arrays.fill(target, length, target.length, 0.0);
      }
   }

   /**
    * Sparse matrix-vector product; a row sum that overflows or turns NaN is stored as 0.0, and a
    * length mismatch zeroes the whole result.
    */
   protected void multiply(double[] vector, double[] result) {
      if (vector.length == this.getSize() && result.length == this.getSize()) {
         for (int row = 0; row < this.getSize(); row++) {
            double sum = 0.0;
            int entry = this.rowOffsets[row];

            for (int end = this.rowOffsets[row + 1]; entry < end; entry++) {
               sum = Math.fma(this.coefficients[entry], vector[this.columnIndices[entry]], sum);
            }

            result[row] = Double.isFinite(sum) ? sum : 0.0;
         }
      } else {
         Arrays.fill(result, 0.0);
      }
   }

   protected boolean isTreeMatrix() {
      return this.treeOrder != null;
   }

   protected int getTreeParent(int row) {
      return this.treeParents[row];
   }

   /**
    * The off-diagonal coefficient linking this row to its tree parent, that is minus the summed
    * conductance between them.
    */
   protected double getTreeParentCoefficient(int row) {
      return this.treeParentCoefficients[row];
   }

   protected int getTreeOrderNode(int orderIndex) {
      return this.treeOrder[orderIndex];
   }

   /**
    * In the linear model a source's amount also feeds the diagonal, so the matrix cannot be reused
    * and the system is rebuilt. The returned system keeps this system's transfer model.
    */
   protected EquationSystem rebind(GridCalculation currentTopology) {
      // Same structure: reuse the matrix and only recompute the source vector
      if (!this.linearTransferModel && this.topology.sharesStructure(currentTopology)) {
         // Matrix arrays are shared by reference, so only the fresh source vector differs from
         // this system.
         double[] currentSourceVector = buildSourceVector(currentTopology, false, this.topologyNodeRows, this.getSize());
         return new EquationSystem(
            currentTopology,
            false,
            this.topologyNodeRows,
            this.rowOffsets,
            this.columnIndices,
            this.coefficients,
            this.diagonalEntryIndices,
            currentSourceVector,
            this.treeParents,
            this.treeParentCoefficients,
            this.treeOrder
         );
      } else {
         return build(currentTopology, this.linearTransferModel);
      }
   }

   /**
    * Rows are numbered in order of each group's first node; for example nodes 0-1 with loss 0 and
    * 1-2 with loss 0.5 give node 0 and 1 row 0, node 2 row 1, diagonals 2.0 each and off-diagonals
    * -2.0, with a nonlinear sink on node 2 raising row 1's diagonal to 3.0.
    */
   protected static EquationSystem build(GridCalculation topology, boolean linearTransferModel) {
      topology.getSnapshot();
      int nodeCount = topology.getNodeCount();
      int[] parents = new int[nodeCount];
      byte[] ranks = new byte[nodeCount];

      // Each node starts as its own union-find root.
      for (int i = 0; i < nodeCount; parents[i] = i++) {
      }

      // Nodes joined by lossless links collapse into a single equation row
      for (int i = 0; i < topology.getLinkCount(); i++) {
         double loss = topology.getLinkLoss(i);
         // A negative or non-finite loss aborts the build with IllegalArgumentException.
         requireFiniteNonNegative(loss, "energy equation link loss is invalid");
         if (loss == 0.0) {
            union(parents, ranks, topology.getLinkNodeAIndex(i), topology.getLinkNodeBIndex(i));
         }
      }

      int[] rootRows = new int[nodeCount];
      Arrays.fill(rootRows, -1);
      int[] topologyNodeRows = new int[nodeCount];
      int rowCount = 0;

      for (int i = 0; i < nodeCount; i++) {
         int root = find(parents, i);
         int row = rootRows[root];
         if (row < 0) {
            row = rowCount++;
            rootRows[root] = row;
         }

         topologyNodeRows[i] = row;
      }

      int[] memberHeads = new int[rowCount];
      int[] memberNext = new int[nodeCount];
      Arrays.fill(memberHeads, -1);

      // Prepending in reverse order leaves each row's member list in ascending node order.
      for (int i = nodeCount - 1; i >= 0; i--) {
         int row = topologyNodeRows[i];
         memberNext[i] = memberHeads[row];
         memberHeads[row] = i;
      }

      double[] localDiagonal = new double[rowCount];
      double[] sourceVector = new double[rowCount];

      for (int i = 0; i < nodeCount; i++) {
         int row = topologyNodeRows[i];
         addEndpointTerms(topology, i, linearTransferModel, localDiagonal, sourceVector, row);
      }

      int[] rowOffsets = buildRowOffsets(topology, topologyNodeRows, memberHeads, memberNext, rowCount);
      int nonZeroCount = rowOffsets[rowCount];
      int[] columnIndices = new int[nonZeroCount];
      double[] coefficients = new double[nonZeroCount];
      int[] diagonalEntryIndices = new int[rowCount];
      int[] marks = new int[rowCount];
      int[] positions = new int[rowCount];
      Arrays.fill(marks, -1);

      // The diagonal goes first in each row, so neighbour entries start at start + 1.
      for (int row = 0; row < rowCount; row++) {
         int start = rowOffsets[row];
         int cursor = start + 1;
         columnIndices[start] = row;
         diagonalEntryIndices[row] = start;
         double diagonal = localDiagonal[row];
         int node = memberHeads[row];

         while (node >= 0) {
            int adjacencyStart = topology.getAdjacencyStart(node);
            int adjacencyEnd = topology.getAdjacencyEnd(node);

            for (int adjacency = adjacencyStart; adjacency < adjacencyEnd; adjacency++) {
               int neighborNode = topology.getAdjacentNodeIndex(adjacency);
               int neighborRow = topologyNodeRows[neighborNode];
               int link = topology.getAdjacentLinkIndex(adjacency);
               double loss = topology.getLinkLoss(link);
               // Lossless links and links inside one merged row add nothing, matching the count
               // made by buildRowOffsets.
               if (loss != 0.0 && neighborRow != row) {
                  double conductance = 1.0 / loss;
                  conductance = requireFinitePositive(conductance, "energy equation link conductance is invalid");
                  diagonal = addFinite(diagonal, conductance, "energy equation diagonal overflow");
                  int position;
                  // marks[neighborRow] == row means this row already owns an entry for that
                  // neighbour, so parallel links sum into one coefficient without clearing marks
                  // between rows.
                  if (marks[neighborRow] != row) {
                     marks[neighborRow] = row;
                     position = cursor++;
                     positions[neighborRow] = position;
                     columnIndices[position] = neighborRow;
                  } else {
                     position = positions[neighborRow];
                  }

                  coefficients[position] = addFinite(coefficients[position], -conductance, "energy equation off-diagonal overflow");
               }
            }

            node = memberNext[node];
         }

         // A row with no conductance and no sink would give a zero diagonal; requireFinitePositive
         // replaces it with 1.0E-12.
         coefficients[start] = requireFinitePositive(diagonal, "energy equation diagonal is invalid");
         // Moves the row end to the last slot actually written.
         if (cursor != rowOffsets[row + 1]) {
            rowOffsets[row + 1] = cursor;
         }
      }

      EquationSystem.TreeData tree = buildTreeData(rowOffsets, columnIndices, coefficients);
      return new EquationSystem(topology, linearTransferModel, topologyNodeRows, rowOffsets, columnIndices, coefficients, diagonalEntryIndices, sourceVector, tree.parents, tree.parentCoefficients, tree.order);
   }

   /**
    * Counts entries per row with the same rules build uses to fill them, so each row gets exactly
    * the slots it needs.
    */
   protected static int[] buildRowOffsets(GridCalculation topology, int[] topologyNodeRows, int[] memberHeads, int[] memberNext, int rowCount) {
      int[] offsets = new int[rowCount + 1];
      int[] marks = new int[rowCount];
      Arrays.fill(marks, -1);
      long total = 0L;

      for (int row = 0; row < rowCount; row++) {
         // One entry for the diagonal plus one per distinct neighbouring row
         int count = 1;

         for (int node = memberHeads[row]; node >= 0; node = memberNext[node]) {
            int start = topology.getAdjacencyStart(node);
            int end = topology.getAdjacencyEnd(node);

            for (int adjacency = start; adjacency < end; adjacency++) {
               int link = topology.getAdjacentLinkIndex(adjacency);
               if (topology.getLinkLoss(link) != 0.0) {
                  int neighborNode = topology.getAdjacentNodeIndex(adjacency);
                  int neighbor = topologyNodeRows[neighborNode];
                  if (neighbor != row && marks[neighbor] != row) {
                     marks[neighbor] = row;
                     count++;
                  }
               }
            }
         }

         total += count;
         // The running total is capped at Integer.MAX_VALUE so the int cast cannot wrap negative.
         if (total > 2147483647L) {
            total = 2147483647L;
         }

         offsets[row + 1] = (int)total;
      }

      return offsets;
   }

   /**
    * Produces the same source values build would, for use by rebind; the nonlinear branch repeats
    * addEndpointTerms' source step directly.
    */
   protected static double[] buildSourceVector(GridCalculation topology, boolean linearTransferModel, int[] topologyNodeRows, int rowCount) {
      double[] source = new double[rowCount];
      if (!linearTransferModel) {
         for (int i = 0; i < topology.getNodeCount(); i++) {
            if (topology.getNodeType(i) == EnergyNodeType.SOURCE) {
               int row = topologyNodeRows[i];
               source[row] = addFinite(
                  source[row], requireFinitePositive(topology.getNodeAmount(i), "energy source vector value is invalid"), "energy source vector overflow"
               );
            }
         }

         return source;
      } else {
         // Diagonal terms are computed only because addEndpointTerms needs somewhere to write
         // them, and are then discarded.
         double[] diagonal = new double[rowCount];

         for (int i = 0; i < topology.getNodeCount(); i++) {
            addEndpointTerms(topology, i, true, diagonal, source, topologyNodeRows[i]);
         }

         return source;
      }
   }

   /**
    * Sources add to the source vector and sinks to the diagonal; other node types contribute
    * nothing.
    */
   protected static void addEndpointTerms(GridCalculation topology, int node, boolean linearTransferModel, double[] diagonal, double[] source, int row) {
      EnergyNodeType type = topology.getNodeType(node);
      double amount = topology.getNodeAmount(node);
      int tier = topology.getNodeTier(node);
      if (linearTransferModel) {
         double voltage;
         double normalizedAmount;
         if (type == EnergyNodeType.SOURCE) {
            voltage = requireTierVoltage(tier);
            // For amount 64 and voltage 32, normalizedAmount is 2, the source value 8 and the
            // conductance 2 * 4 / 32 = 0.25, so value over conductance equals the voltage, 32.
            normalizedAmount = amount / voltage;
            double sourceValue = requireFinitePositive(normalizedAmount * 4.0, "energy source vector value is invalid");
            diagonal[row] = addFinite(diagonal[row], sourceConductance(normalizedAmount, voltage), "energy source diagonal overflow");
            source[row] = addFinite(source[row], sourceValue, "energy source vector overflow");
         } else if (type == EnergyNodeType.SINK) {
            voltage = requireTierVoltage(tier);
            // In the linear model a sink loads its row with conductance 1/voltage; in the
            // nonlinear model with 1.0.
            diagonal[row] = addFinite(diagonal[row], 1.0 / voltage, "energy sink diagonal overflow");
         }
      } else if (type == EnergyNodeType.SOURCE) {
         source[row] = addFinite(source[row], requireFinitePositive(amount, "energy source vector value is invalid"), "energy source vector overflow");
      } else if (type == EnergyNodeType.SINK) {
         diagonal[row] = addFinite(diagonal[row], 1.0, "energy sink diagonal overflow");
      }
   }

   /**
    * A single row is a trivial tree; otherwise the off-diagonal entries are counted and checked
    * before the walk.
    */
   protected static EquationSystem.TreeData buildTreeData(int[] rowOffsets, int[] columnIndices, double[] coefficients) {
      int size = rowOffsets.length - 1;
      if (size == 1) {
         return new EquationSystem.TreeData(new int[]{-1}, new double[1], new int[]{0});
      } else {
         long adjacencyCount = 0L;

         for (int row = 0; row < size; row++) {
            // Every entry but the diagonal links to another row, and each link appears in both
            // rows.
            adjacencyCount += rowOffsets[row + 1] - rowOffsets[row] - 1L;
         }

         // A tree has exactly size - 1 edges, each counted once from both ends
         if ((adjacencyCount & 1L) == 0L && adjacencyCount / 2L == size - 1) {
            int[] parents = new int[size];
            double[] parentCoefficients = new double[size];
            int[] order = new int[size];
            // Integer.MIN_VALUE marks a row the walk has not reached yet.
            Arrays.fill(parents, Integer.MIN_VALUE);
            parents[0] = -1;
            order[0] = 0;
            int read = 0;
            int write = 1;

            // Breadth-first walk from row 0; revisiting a non-parent row means a cycle
            for (; read < write; read++) {
               int row = order[read];

               for (int entry = rowOffsets[row]; entry < rowOffsets[row + 1]; entry++) {
                  int neighbor = columnIndices[entry];
                  if (neighbor != row) {
                     // With four rows, a triangle 0-1-2 and an isolated row 3 pass the count (6 /
                     // 2 = 3), but row 1 sees row 2 already claimed by row 0 and returns CYCLIC
                     // here.
                     if (parents[neighbor] == Integer.MIN_VALUE) {
                        parents[neighbor] = row;
                        parentCoefficients[neighbor] = coefficients[entry];
                        order[write++] = neighbor;
                     } else if (parents[row] != neighbor) {
                        return EquationSystem.TreeData.CYCLIC;
                     }
                  }
               }
            }

            // Fewer visited rows than size means the graph is disconnected.
            if (write != size) {
               return EquationSystem.TreeData.CYCLIC;
            } else {
               return new EquationSystem.TreeData(parents, parentCoefficients, order);
            }
         } else {
            return EquationSystem.TreeData.CYCLIC;
         }
      }
   }

   /**
    * Finds the root first, then points every node on the path straight at it.
    */
   protected static int find(int[] parents, int node) {
      int root = node;

      while (parents[root] != root) {
         root = parents[root];
      }

      // Path compression
      while (parents[node] != node) {
         int next = parents[node];
         parents[node] = root;
         node = next;
      }

      return root;
   }

   /**
    * Union by rank; ranks are read unsigned so a byte rank above 127 still compares correctly.
    */
   protected static void union(int[] parents, byte[] ranks, int left, int right) {
      int rootLeft = find(parents, left);
      int rootRight = find(parents, right);
      if (rootLeft != rootRight) {
         int rankLeft = Byte.toUnsignedInt(ranks[rootLeft]);
         int rankRight = Byte.toUnsignedInt(ranks[rootRight]);
         if (rankLeft < rankRight) {
            parents[rootLeft] = rootRight;
         } else if (rankLeft > rankRight) {
            parents[rootRight] = rootLeft;
         } else {
            parents[rootRight] = rootLeft;
            ranks[rootLeft]++;
         }
      }
   }

   protected void requireNodeIndex(int index) {
      if (index < 0 || index >= this.getSize()) {
         throw new IndexOutOfBoundsException("energy equation node " + index + " not in [0," + this.getSize() + ")");
      }
   }

   /**
    * Equals source value divided by voltage: with value 4 * amount / voltage this is 4 * amount /
    * voltage squared.
    */
   protected static double sourceConductance(double normalizedAmount, double voltage) {
      return requireFinitePositive(normalizedAmount * (4.0 / voltage), "energy source conductance is invalid");
   }

   protected static double requireTierVoltage(int tier) {
      double voltage = EnergyTier.getPowerFromTier(tier);
      return requireFinitePositive(voltage, "energy tier voltage is invalid");
   }

   protected static double requireFinitePositive(double value, String message) {
      // Does not throw: zero, negative, NaN or infinite values become 1.0E-12, and the message is
      // not used.
      return !(value <= 0.0) && Double.isFinite(value) ? value : 1.0E-12;
   }

   protected static void requireFiniteNonNegative(double value, String message) {
      if (!Double.isFinite(value) || value < 0.0) {
         throw new IllegalArgumentException(message + ": " + value);
      }
   }

   /**
    * If the sum is not finite the addend is dropped and left is returned unchanged.
    */
   protected static double addFinite(double left, double right, String message) {
      double result = left + right;
      return Double.isFinite(result) ? result : left;
   }

   protected static class TreeData {
      /**
       * Shared sentinel with null arrays, so a system built from it reports isTreeMatrix false.
       */
      private static final EquationSystem.TreeData CYCLIC = new EquationSystem.TreeData(null, null, null);
      protected int[] parents;
      protected double[] parentCoefficients;
      protected int[] order;

      protected TreeData(int[] parents, double[] parentCoefficients, int[] order) {
         super();
         this.parents = parents;
         this.parentCoefficients = parentCoefficients;
         this.order = order;
      }
   }
}
