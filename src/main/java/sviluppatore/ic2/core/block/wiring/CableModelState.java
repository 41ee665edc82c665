/*
 * Builds the box geometry for one cable block model from a sync state plus six per-direction bytes
 * each of extension, offset A and offset B. The constructor copies those bytes into fresh
 * six-element arrays and calls buildParts. buildParts emits a full-block box for foam, a core cube
 * for an unconnected cable, or else straight through-boxes for axes connected at both ends, arms
 * for the other directions, and route segments from ERoute for sides that extend past the block.
 * finalizeParts then clips each part's faces against all the others, so hidden or coincident areas
 * are dropped. The encode, decode and pack helpers convert extension and offset values to and from
 * bytes and longs.
 */
package sviluppatore.ic2.core.block.wiring;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Direction;

import sviluppatore.ic2.core.energy.ConnectionMask;

public class CableModelState {

	public static final double PIXEL = 0.015625D;
	public static final int MAX_ENCODED = 255;
	public static final int MAX_OFFSET_ENCODED = 254;

	/**
	 * Tolerance for the plane, size and offset comparisons below; overlaps, strips or offsets no
	 * larger than it count as empty.
	 */
	private static final double OFS = 0.001953125D;
	/**
	 * Sets the order of arms in the arm pass and of faces within each part, which also decides
	 * which of two coincident faces survives clipping.
	 */
	private static final Direction[] RENDER_ORDER
			= new Direction[] { Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH };

	protected CableSyncState syncState;
	/**
	 * Directions whose extension and offset bytes apply; the getters and buildParts ignore the
	 * bytes of any direction outside this mask.
	 */
	protected int connections;
	protected byte[] extensions;
	protected byte[] offsetsA;
	protected byte[] offsetsB;
	protected Part[] parts;

	public CableModelState(CableSyncState syncState) {
		this(syncState, 0, new byte[6], new byte[6], new byte[6]);
	}

	public CableModelState(CableSyncState syncState, int connections) {
		this(syncState, connections, new byte[6], new byte[6], new byte[6]);
	}

	public CableModelState(CableSyncState syncState, int connections, byte[] extensions) {
		this(syncState, connections, extensions, new byte[6], new byte[6]);
	}

	/**
	 * Each byte array is copied into a new six-element array, so later changes by the caller do
	 * not reach this state; null or short arrays are zero-padded and extra entries dropped. Parts
	 * are built last because buildParts reads the normalized arrays.
	 */
	public CableModelState(CableSyncState syncState, int connections, byte[] extensions, byte[] offsetsA, byte[] offsetsB) {
		this.syncState = syncState;
		this.connections = ConnectionMask.requireValid(connections);
		this.extensions = normalizeBytes(extensions);
		this.offsetsA = normalizeBytes(offsetsA);
		this.offsetsB = normalizeBytes(offsetsB);
		this.parts = buildParts(syncState, this.connections, this.extensions, this.offsetsA, this.offsetsB);
	}

	public CableSyncState getSyncState() {
		return this.syncState;
	}

	public int getConnections() {
		return this.connections;
	}

	/**
	 * Returns zero for a direction outside connections even if its stored byte is nonzero;
	 * otherwise the byte read as an unsigned fraction of 255.
	 */
	public double getExtensionAmount(Direction direction) {
		if (!ConnectionMask.contains(this.connections, direction)) {
			return 0.0D;
		}

		return decodeExtension(this.extensions[direction.m_122411_()]);
	}

	/**
	 * Returns zero outside connections; otherwise the signed byte divided by 254, roughly -0.5 to
	 * 0.5.
	 */
	public double getOffsetA(Direction direction) {
		if (!ConnectionMask.contains(this.connections, direction)) {
			return 0.0D;
		}

		return decodeOffset(this.offsetsA[direction.m_122411_()]);
	}

	public double getOffsetB(Direction direction) {
		if (!ConnectionMask.contains(this.connections, direction)) {
			return 0.0D;
		}

		return decodeOffset(this.offsetsB[direction.m_122411_()]);
	}

	public long getPackedExtensions() {
		return packBytes(this.extensions);
	}

	public long getPackedOffsetA() {
		return packBytes(this.offsetsA);
	}

	public long getPackedOffsetB() {
		return packBytes(this.offsetsB);
	}

	public int getPartCount() {
		return this.parts.length;
	}

	public Part getPart(int index) {
		return this.parts[index];
	}

	protected static Part[] buildParts(
		CableSyncState state,
		int connections,
		byte[] extensions,
		byte[] offsetsA,
		byte[] offsetsB
	) {
		// Foam replaces the cable with one full-block box showing all six faces and carrying no
		// connection bits.
		if (state.getFoamState() != 0) {
			return new Part[] {
				new Part(0, 63, 0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D)
			};
		}

		int connectivity = state.getConnectivityMask();
		int renderSide = state.getRenderSideMask();
		// Example: a thickness of 4 pixels gives 0.25, so the core spans 0.375 to 0.625 on each
		// axis.
		double thickness = state.getCableType().getThicknessPixels() / 16.0D;
		double centerMin = (1.0D - thickness) * 0.5D;
		double centerMax = centerMin + thickness;
		// Each direction adds at most four parts (an arm plus up to three route segments) and each
		// straight axis at most three, so 48 is above the most this can hold.
		Part[] parts = new Part[48];
		int partCount = 0;

		// With nothing connected, only the core cube is drawn.
		if (connectivity == 0) {
			parts[0] = new Part(0, 63, centerMin, centerMin, centerMin, centerMax, centerMax, centerMax);
			return Arrays.copyOf(parts, 1);
		}

		// Bits still set in remaining are directions the arm loop must still draw; centerRendered
		// tells later arms whether the core is already covered.
		int remaining = connectivity;
		boolean centerRendered = false;

		for (int axis = 0; axis < 3; axis++) {
			// Axes 0, 1 and 2 take the bit pairs 0b11, 0b1100 and 0b110000, the same as axisMask
			// for X, Y and Z.
			int axisMask = 3 << (axis * 2);
			// A straight box is used only when both ends of the axis are connected.
			if ((remaining & axisMask) != axisMask) {
				continue;
			}

			double minX = centerMin;
			double minY = centerMin;
			double minZ = centerMin;
			double maxX = centerMax;
			double maxY = centerMax;
			double maxZ = centerMax;
			Direction negDir;
			Direction posDir;

			if (axis == 0) {
				minX = 0.0D;
				maxX = 1.0D;
				negDir = Direction.WEST;
				posDir = Direction.EAST;
			} else if (axis == 1) {
				minY = 0.0D;
				maxY = 1.0D;
				negDir = Direction.DOWN;
				posDir = Direction.UP;
			} else {
				minZ = 0.0D;
				maxZ = 1.0D;
				negDir = Direction.NORTH;
				posDir = Direction.SOUTH;
			}

			int negMask = ConnectionMask.getBit(negDir);
			int posMask = ConnectionMask.getBit(posDir);
			double negExt = (connections & negMask) != 0 ? getExtension(extensions, negDir) : 0.0D;
			double posExt = (connections & posMask) != 0 ? getExtension(extensions, posDir) : 0.0D;
			double negOffsetA = negExt > 0.0D ? getOffset(offsetsA, negDir) : 0.0D;
			double negOffsetB = negExt > 0.0D ? getOffset(offsetsB, negDir) : 0.0D;
			double posOffsetA = posExt > 0.0D ? getOffset(offsetsA, posDir) : 0.0D;
			double posOffsetB = posExt > 0.0D ? getOffset(offsetsB, posDir) : 0.0D;

			// If either end jogs off-centre, the straight box is skipped and both directions stay
			// in remaining, so the arm loop draws them separately.
			if (isRouted(negExt, negOffsetA, negOffsetB) || isRouted(posExt, posOffsetA, posOffsetB)) {
				continue;
			}

			// Keeps the four side faces, plus the two end faces only where renderSide asks; e.g. X
			// with renderSide 0 gives 0b111100.
			int faceMask = (0x3f & ~axisMask) | (renderSide & axisMask);

			// An end that extends past the block loses its end face because the route continues
			// from it.
			if (negExt > 0.0D) {
				faceMask &= ~negMask;
			}

			if (posExt > 0.0D) {
				faceMask &= ~posMask;
			}

			parts[partCount++] = new Part(axisMask, faceMask, minX, minY, minZ, maxX, maxY, maxZ);

			if (negExt > 0.0D) {
				partCount = appendRoute(parts, partCount, negDir, negExt, getOffset(offsetsA, negDir), getOffset(offsetsB, negDir), centerMin, centerMax);
			}

			if (posExt > 0.0D) {
				partCount = appendRoute(parts, partCount, posDir, posExt, getOffset(offsetsA, posDir), getOffset(offsetsB, posDir), centerMin, centerMax);
			}

			// Clearing these bits keeps the arm loop from drawing the same directions again.
			remaining &= ~axisMask;
			centerRendered = true;
		}

		for (Direction direction : RENDER_ORDER) {
			int directionMask = ConnectionMask.getBit(direction);
			if ((remaining & directionMask) == 0) {
				continue;
			}

			double minX = centerMin;
			double minY = centerMin;
			double minZ = centerMin;
			double maxX = centerMax;
			double maxY = centerMax;
			double maxZ = centerMax;
			// The first arm drawn reaches through the whole core, and later arms stop at the
			// core's near face so boxes do not overlap; for WEST that is maxX = centerMax first,
			// centerMin afterwards.
			double innerMin = centerRendered ? centerMax : centerMin;
			double innerMax = centerRendered ? centerMin : centerMax;
			// Extension is read from connections while the loop follows the connectivity mask, so
			// a direction needs both bits to extend.
			double extension = (connections & directionMask) != 0 ? getExtension(extensions, direction) : 0.0D;
			double offsetA = extension > 0.0D ? getOffset(offsetsA, direction) : 0.0D;
			double offsetB = extension > 0.0D ? getOffset(offsetsB, direction) : 0.0D;
			boolean offsetRoute = isRouted(extension, offsetA, offsetB);

			switch (direction) {
				case WEST:
					// A routed arm stops one thickness short of the block face, leaving that band
					// to the jog segments ERoute places there; thickness 0.25 makes the WEST arm
					// start at x 0.25.
					minX = offsetRoute ? thickness : 0.0D;
					maxX = innerMax;
					break;
				case EAST:
					minX = innerMin;
					maxX = offsetRoute ? 1.0D - thickness : 1.0D;
					break;
				case DOWN:
					minY = offsetRoute ? thickness : 0.0D;
					maxY = innerMax;
					break;
				case UP:
					minY = innerMin;
					maxY = offsetRoute ? 1.0D - thickness : 1.0D;
					break;
				case NORTH:
					minZ = offsetRoute ? thickness : 0.0D;
					maxZ = innerMax;
					break;
				case SOUTH:
					minZ = innerMin;
					maxZ = offsetRoute ? 1.0D - thickness : 1.0D;
					break;
			}

			// With renderSide set the arm shows all six faces, otherwise every face but its outer
			// end; the inner end stays on and is clipped later wherever the core covers it.
			int faceMask = (renderSide & directionMask) != 0
				? 63
				: (0x3f & ~directionMask);

			if (extension > 0.0D) {
				faceMask &= ~directionMask;
			}

			parts[partCount++] = new Part(directionMask, faceMask, minX, minY, minZ, maxX, maxY, maxZ);

			if (extension > 0.0D) {
				partCount = appendRoute(parts, partCount, direction, extension, offsetA, offsetB, centerMin, centerMax);
			}

			centerRendered = true;
		}

		return finalizeParts(parts, partCount);
	}

	/**
	 * Trims the array to the used count and replaces each part's full faces, built by its
	 * constructor, with clipped ones; each clipping pass reads every other part's bounds, so all
	 * parts must exist first.
	 */
	protected static Part[] finalizeParts(Part[] parts, int partCount) {
		Part[] result = Arrays.copyOf(parts, partCount);

		for (int partIndex = 0; partIndex < result.length; partIndex++) {
			result[partIndex].faces = buildPartFaces(result, partIndex);
		}

		return result;
	}

	/**
	 * For each face the part renders, starts from the whole face rectangle and subtracts the
	 * projection of each other part sitting just outside that face, plus any earlier part with a
	 * face in the same direction on the same plane, so coincident faces are kept only by the
	 * lower-index part. The inner loop stops once nothing is left, and each remaining rectangle
	 * becomes one face.
	 */
	protected static CableFaceData[] buildPartFaces(Part[] parts, int partIndex) {
		Part part = parts[partIndex];
		List<CableFaceData> faces = new ArrayList<>();

		for (Direction direction : RENDER_ORDER) {
			if (!part.rendersFace(direction)) {
				continue;
			}

			List<Rect> visible = new ArrayList<>();
			visible.add(toRect(part, direction));

			double plane = getPlane(part, direction);

			for (int otherIndex = 0; otherIndex < parts.length && !visible.isEmpty(); otherIndex++) {
				if (otherIndex == partIndex) {
					continue;
				}

				Part other = parts[otherIndex];
				boolean outsideCover = coversPlane(other, direction, plane);
				boolean dupPlane = otherIndex < partIndex
					&& other.rendersFace(direction)
					&& isSamePlane(getPlane(other, direction), plane);

				if (!outsideCover && !dupPlane) {
					continue;
				}

				Rect cut = toRect(other, direction);
				List<Rect> next = new ArrayList<>();
				for (Rect rect : visible) {
					subtractRect(rect, cut, next);
				}
				visible = next;
			}

			for (Rect rect : visible) {
				faces.add(createFace(part, direction, rect, plane));
			}
		}

		return faces.toArray(new CableFaceData[0]);
	}

	/**
	 * Tests only the axis normal to the face: the other part must reach beyond the plane on the
	 * outward side by more than OFS and also touch or cross it. Example: a WEST face at x 0.375 is
	 * covered by a box spanning x 0 to 0.5, since 0 < 0.373 and 0.5 >= 0.373; lateral overlap is
	 * left to subtractRect.
	 */
	protected static boolean coversPlane(Part other, Direction direction, double plane) {
		return switch (direction) {
			case WEST -> other.minX < plane - OFS && other.maxX >= plane - OFS;
			case EAST -> other.maxX > plane + OFS && other.minX <= plane + OFS;
			case DOWN -> other.minY < plane - OFS && other.maxY >= plane - OFS;
			case UP -> other.maxY > plane + OFS && other.minY <= plane + OFS;
			case NORTH -> other.minZ < plane - OFS && other.maxZ >= plane - OFS;
			case SOUTH -> other.maxZ > plane + OFS && other.minZ <= plane + OFS;
		};
	}

	protected static double getPlane(Part part, Direction direction) {
		return switch (direction) {
			case WEST -> part.minX;
			case EAST -> part.maxX;
			case DOWN -> part.minY;
			case UP -> part.maxY;
			case NORTH -> part.minZ;
			case SOUTH -> part.maxZ;
		};
	}

	/**
	 * Projects the box onto the face plane: A is the first remaining axis in X, Y, Z order and B
	 * the second, matching createFace.
	 */
	protected static Rect toRect(Part part, Direction direction) {
		return switch (direction) {
			case WEST, EAST -> new Rect(part.minY, part.maxY, part.minZ, part.maxZ);
			case DOWN, UP -> new Rect(part.minX, part.maxX, part.minZ, part.maxZ);
			case NORTH, SOUTH -> new Rect(part.minX, part.maxX, part.minY, part.maxY);
		};
	}

	// Splits source into up to four rectangles around its overlap with cut.
	protected static void subtractRect(Rect source, Rect cut, List<Rect> output) {
		// Example: source A 0..1, B 0..1 minus cut A 0.25..0.75, B 0.5..2 overlaps at A
		// 0.25..0.75, B 0.5..1, leaving full-height strips A 0..0.25 and A 0.75..1 plus A
		// 0.25..0.75, B 0..0.5; the top strip has zero height and addRect drops it.
		double minA = Math.max(source.minA, cut.minA);
		double maxA = Math.min(source.maxA, cut.maxA);
		double minB = Math.max(source.minB, cut.minB);
		double maxB = Math.min(source.maxB, cut.maxB);

		// An overlap no wider than OFS on either axis leaves the source whole.
		if (maxA - minA <= OFS || maxB - minB <= OFS) {
			output.add(source);
		} else {
			addRect(output, source.minA, minA, source.minB, source.maxB);
			addRect(output, maxA, source.maxA, source.minB, source.maxB);
			addRect(output, minA, maxA, source.minB, minB);
			addRect(output, minA, maxA, maxB, source.maxB);
		}
	}

	/**
	 * Drops strips no wider than OFS, so clipping does not emit slivers.
	 */
	protected static void addRect(List<Rect> output, double minA, double maxA, double minB, double maxB) {
		if (maxA - minA > OFS && maxB - minB > OFS) {
			output.add(new Rect(minA, maxA, minB, maxB));
		}
	}

	/**
	 * Rebuilds a flat box whose min and max equal plane on the face's normal axis, using the same
	 * A and B mapping as toRect, and carries the part's texture offsets.
	 */
	protected static CableFaceData createFace(Part part, Direction direction, Rect rect, double plane) {
		return switch (direction) {
			case WEST, EAST -> CableFaceData.create(
				direction,
				plane, rect.minA, rect.minB,
				plane, rect.maxA, rect.maxB,
				part.texOffsetX, part.texOffsetY, part.texOffsetZ
			);
			case DOWN, UP -> CableFaceData.create(
				direction,
				rect.minA, plane, rect.minB,
				rect.maxA, plane, rect.maxB,
				part.texOffsetX, part.texOffsetY, part.texOffsetZ
			);
			case NORTH, SOUTH -> CableFaceData.create(
				direction,
				rect.minA, rect.minB, plane,
				rect.maxA, rect.maxB, plane,
				part.texOffsetX, part.texOffsetY, part.texOffsetZ
			);
		};
	}

	protected static boolean isSamePlane(double first, double second) {
		return Math.abs(first - second) <= OFS;
	}

	/**
	 * Writes the segments from ERoute into parts starting at partCount and returns the new count.
	 * A terminal segment shows its four sides plus the outer face toward direction but not the
	 * face against the block; jog segments show all six faces and rely on clipping.
	 */
	protected static int appendRoute(
		Part[] parts,
		int partCount,
		Direction direction,
		double extension,
		double offsetA,
		double offsetB,
		double centerMin,
		double centerMax
	) {
		RouteSegment[] route = ERoute(direction, extension, offsetA, offsetB, centerMin, centerMax);

		for (RouteSegment routePart : route) {
			int axisMask = axisMask(routePart.axis);
			int faceMask = routePart.terminal
				? (0x3f & ~axisMask) | ConnectionMask.getBit(direction)
				: 63;

			parts[partCount++] = new Part(
				axisMask,
				faceMask,
				routePart.minX,
				routePart.minY,
				routePart.minZ,
				routePart.maxX,
				routePart.maxY,
				routePart.maxZ,
				routePart.texOffsetX,
				routePart.texOffsetY,
				routePart.texOffsetZ
			);
		}

		return partCount;
	}

	/**
	 * Builds up to three boxes for an extension that may be shifted off-centre: a jog along the
	 * first cross axis to targetA, a jog along the second cross axis to targetB, then the terminal
	 * piece leaving the block. Offset A moves Y for WEST/EAST and X otherwise; offset B moves Z
	 * for X and Y directions and Y for NORTH/SOUTH. Jogs lie in the one-thickness band at the
	 * block face and are omitted when their target is within OFS of the centre.
	 */
	public static RouteSegment[] ERoute(
		Direction direction,
		double extension,
		double offsetA,
		double offsetB,
		double centerMin,
		double centerMax
	) {
		double thickness = centerMax - centerMin;
		double halfThickness = thickness * 0.5D;
		// Targets are clamped so the cross-section stays inside the block; thickness 0.25 with
		// offsetA 0.2 gives targetA 0.7, while 0.5 would give 1.0, clamped to 0.875.
		double targetA = clampTC(0.5D + offsetA, halfThickness);
		double targetB = clampTC(0.5D + offsetB, halfThickness);

		RouteSegment[] route = new RouteSegment[3];
		int count = 0;

		switch (direction) {
			case WEST:
			case EAST: {
				double bandMin;
				double bandMax;
				if (direction == Direction.WEST) {
					bandMin = 0.0D;
					bandMax = thickness;
				} else {
					bandMin = 1.0D - thickness;
					bandMax = 1.0D;
				}

				if (Math.abs(targetA - 0.5D) > OFS) {
					// Example with thickness 0.25 and targetA 0.7: this jog spans y 0.375 to
					// 0.825, x across the band and z across the core.
					route[count++] = new RouteSegment(
						Direction.Axis.Y,
						false,
						bandMin,
						Math.min(0.5D, targetA) - halfThickness,
						centerMin,
						bandMax,
						Math.max(0.5D, targetA) + halfThickness,
						centerMax,
						((bandMin + bandMax) * 0.5D) - 0.5D,
						0.0D,
						0.0D
					);
				}

				if (Math.abs(targetB - 0.5D) > OFS) {
					// The second jog runs at height targetA so it joins the far end of the first.
					route[count++] = new RouteSegment(
						Direction.Axis.Z,
						false,
						bandMin,
						targetA - halfThickness,
						Math.min(0.5D, targetB) - halfThickness,
						bandMax,
						targetA + halfThickness,
						Math.max(0.5D, targetB) + halfThickness,
						((bandMin + bandMax) * 0.5D) - 0.5D,
						targetA - 0.5D,
						0.0D
					);
				}

				if (direction == Direction.WEST) {
					// The terminal box runs outward from the block face by extension and is
					// centred on both targets.
					route[count++] = new RouteSegment(
						Direction.Axis.X,
						true,
						-extension,
						targetA - halfThickness,
						targetB - halfThickness,
						0.0D,
						targetA + halfThickness,
						targetB + halfThickness,
						-1.0D,
						targetA - 0.5D,
						targetB - 0.5D
					);
				} else {
					route[count++] = new RouteSegment(
						Direction.Axis.X,
						true,
						1.0D,
						targetA - halfThickness,
						targetB - halfThickness,
						1.0D + extension,
						targetA + halfThickness,
						targetB + halfThickness,
						1.0D,
						targetA - 0.5D,
						targetB - 0.5D
					);
				}
				break;
			}
			case DOWN:
			case UP: {
				double bandMin;
				double bandMax;
				if (direction == Direction.DOWN) {
					bandMin = 0.0D;
					bandMax = thickness;
				} else {
					bandMin = 1.0D - thickness;
					bandMax = 1.0D;
				}

				// Same pattern as WEST/EAST, with A moving X and the band lying on Y.
				if (Math.abs(targetA - 0.5D) > OFS) {
					route[count++] = new RouteSegment(
						Direction.Axis.X,
						false,
						Math.min(0.5D, targetA) - halfThickness,
						bandMin,
						centerMin,
						Math.max(0.5D, targetA) + halfThickness,
						bandMax,
						centerMax,
						0.0D,
						((bandMin + bandMax) * 0.5D) - 0.5D,
						0.0D
					);
				}

				if (Math.abs(targetB - 0.5D) > OFS) {
					route[count++] = new RouteSegment(
						Direction.Axis.Z,
						false,
						targetA - halfThickness,
						bandMin,
						Math.min(0.5D, targetB) - halfThickness,
						targetA + halfThickness,
						bandMax,
						Math.max(0.5D, targetB) + halfThickness,
						targetA - 0.5D,
						((bandMin + bandMax) * 0.5D) - 0.5D,
						0.0D
					);
				}

				if (direction == Direction.DOWN) {
					route[count++] = new RouteSegment(
						Direction.Axis.Y,
						true,
						targetA - halfThickness,
						-extension,
						targetB - halfThickness,
						targetA + halfThickness,
						0.0D,
						targetB + halfThickness,
						targetA - 0.5D,
						-1.0D,
						targetB - 0.5D
					);
				} else {
					route[count++] = new RouteSegment(
						Direction.Axis.Y,
						true,
						targetA - halfThickness,
						1.0D,
						targetB - halfThickness,
						targetA + halfThickness,
						1.0D + extension,
						targetB + halfThickness,
						targetA - 0.5D,
						1.0D,
						targetB - 0.5D
					);
				}
				break;
			}
			case NORTH:
			case SOUTH: {
				double bandMin;
				double bandMax;
				if (direction == Direction.NORTH) {
					bandMin = 0.0D;
					bandMax = thickness;
				} else {
					bandMin = 1.0D - thickness;
					bandMax = 1.0D;
				}

				// Same pattern, with A moving X, B moving Y and the band lying on Z.
				if (Math.abs(targetA - 0.5D) > OFS) {
					route[count++] = new RouteSegment(
						Direction.Axis.X,
						false,
						Math.min(0.5D, targetA) - halfThickness,
						centerMin,
						bandMin,
						Math.max(0.5D, targetA) + halfThickness,
						centerMax,
						bandMax,
						0.0D,
						0.0D,
						((bandMin + bandMax) * 0.5D) - 0.5D
					);
				}

				if (Math.abs(targetB - 0.5D) > OFS) {
					route[count++] = new RouteSegment(
						Direction.Axis.Y,
						false,
						targetA - halfThickness,
						Math.min(0.5D, targetB) - halfThickness,
						bandMin,
						targetA + halfThickness,
						Math.max(0.5D, targetB) + halfThickness,
						bandMax,
						targetA - 0.5D,
						0.0D,
						((bandMin + bandMax) * 0.5D) - 0.5D
					);
				}

				if (direction == Direction.NORTH) {
					route[count++] = new RouteSegment(
						Direction.Axis.Z,
						true,
						targetA - halfThickness,
						targetB - halfThickness,
						-extension,
						targetA + halfThickness,
						targetB + halfThickness,
						0.0D,
						targetA - 0.5D,
						targetB - 0.5D,
						-1.0D
					);
				} else {
					route[count++] = new RouteSegment(
						Direction.Axis.Z,
						true,
						targetA - halfThickness,
						targetB - halfThickness,
						1.0D,
						targetA + halfThickness,
						targetB + halfThickness,
						1.0D + extension,
						targetA - 0.5D,
						targetB - 0.5D,
						1.0D
					);
				}
				break;
			}
		}

		// Trims to the segments actually made; the terminal one is always last.
		return Arrays.copyOf(route, count);
	}

	/**
	 * An extension counts as routed only when it is positive and at least one offset exceeds OFS;
	 * offsets without an extension never reroute.
	 */
	protected static boolean isRouted(double extension, double offsetA, double offsetB) {
		return extension > 0.0D && (Math.abs(offsetA) > OFS || Math.abs(offsetB) > OFS);
	}

	protected static int axisMask(Direction.Axis axis) {
		return switch (axis) {
			case X -> (1 << 0) | (1 << 1);
			case Y -> (1 << 2) | (1 << 3);
			case Z -> (1 << 4) | (1 << 5);
		};
	}

	/**
	 * Limits a centre coordinate to halfThickness..1 - halfThickness, so a box of that thickness
	 * stays within 0..1.
	 */
	protected static double clampTC(double value, double halfThickness) {
		return Math.max(halfThickness, Math.min(1.0D - halfThickness, value));
	}

	/**
	 * Unlike getExtensionAmount, this does not check the connection mask; callers in buildParts
	 * check it first.
	 */
	protected static double getExtension(byte[] extensions, Direction direction) {
		return decodeExtension(extensions[direction.m_122411_()]);
	}

	protected static double getOffset(byte[] offsets, Direction direction) {
		return decodeOffset(offsets[direction.m_122411_()]);
	}

	/**
	 * Clamps to 0..1 and scales to 0..255 stored unsigned; 0.5 becomes 128 (byte -128), which
	 * decodeExtension reads back as 128 / 255, about 0.502.
	 */
	public static byte encodeExtension(double extension) {
		double clamped = Math.max(0.0D, Math.min(1.0D, extension));
		return (byte) Math.round(clamped * 255.0D);
	}

	public static double decodeExtension(byte encoded) {
		return Byte.toUnsignedInt(encoded) / 255.0D;
	}

	/**
	 * Clamps to -0.5..0.5 and scales by 254, so the ends map to -127 and 127 and the byte stays
	 * signed; 0.25 rounds 63.5 to 64 and decodes to 64 / 254, about 0.252.
	 */
	public static byte encodeOffset(double offset) {
		double clamped = Math.max(-0.5D, Math.min(0.5D, offset));
		return (byte) Math.round(clamped * MAX_OFFSET_ENCODED);
	}

	/**
	 * Reads the byte as signed, unlike decodeExtension.
	 */
	public static double decodeOffset(byte encoded) {
		return encoded / (double) MAX_OFFSET_ENCODED;
	}

	public static long packExtensions(byte[] extensions) {
		return packBytes(extensions);
	}

	public static long packOffsets(byte[] offsets) {
		return packBytes(offsets);
	}

	// Packs the six per-direction bytes into a long, lowest byte first.
	protected static long packBytes(byte[] values) {
		// Normalizing first makes null or short arrays pack with zero bytes and drops entries past
		// six, so only the low 48 bits can be set; the unsigned conversion stops negative bytes
		// from filling higher lanes, e.g. {1, -1} packs to 0xFF01.
		byte[] normalized = normalizeBytes(values);
		long packed = 0L;
		for (int index = 0; index < normalized.length; index++) {
			packed |= ((long) Byte.toUnsignedInt(normalized[index])) << (index * 8);
		}
		return packed;
	}

	/**
	 * Always returns a new six-element array, so the result never shares storage with the input.
	 */
	protected static byte[] normalizeBytes(byte[] values) {
		byte[] normalized = new byte[6];
		if (values != null) {
			System.arraycopy(values, 0, normalized, 0, Math.min(values.length, normalized.length));
		}

		return normalized;
	}

	/**
	 * One box of a route, with the axis appendRoute turns into the part's connection mask and a
	 * flag marking the outward terminal piece.
	 */
	public static class RouteSegment {

		protected Direction.Axis axis;
		protected boolean terminal;
		protected double minX;
		protected double minY;
		protected double minZ;
		protected double maxX;
		protected double maxY;
		protected double maxZ;
		protected double texOffsetX;
		protected double texOffsetY;
		protected double texOffsetZ;

		protected RouteSegment(
			Direction.Axis axis,
			boolean terminal,
			double minX,
			double minY,
			double minZ,
			double maxX,
			double maxY,
			double maxZ,
			double texOffsetX,
			double texOffsetY,
			double texOffsetZ
		) {
			this.axis = axis;
			this.terminal = terminal;
			this.minX = minX;
			this.minY = minY;
			this.minZ = minZ;
			this.maxX = maxX;
			this.maxY = maxY;
			this.maxZ = maxZ;
			this.texOffsetX = texOffsetX;
			this.texOffsetY = texOffsetY;
			this.texOffsetZ = texOffsetZ;
		}

	}

	/**
	 * An axis-aligned box in block units with bit masks for its connection directions and rendered
	 * faces; its faces start unclipped and finalizeParts replaces them.
	 */
	public static class Part {

		protected int connectionMask;
		protected int faceMask;
		protected double minX;
		protected double minY;
		protected double minZ;
		protected double maxX;
		protected double maxY;
		protected double maxZ;
		protected double texOffsetX;
		protected double texOffsetY;
		protected double texOffsetZ;
		protected CableFaceData[] faces;

		protected Part(
			int connectionMask,
			int faceMask,
			double minX,
			double minY,
			double minZ,
			double maxX,
			double maxY,
			double maxZ
		) {
			this(connectionMask, faceMask, minX, minY, minZ, maxX, maxY, maxZ, 0.0D, 0.0D, 0.0D);
		}

		protected Part(
			int connectionMask,
			int faceMask,
			double minX,
			double minY,
			double minZ,
			double maxX,
			double maxY,
			double maxZ,
			double texOffsetX,
			double texOffsetY,
			double texOffsetZ
		) {
			this.connectionMask = ConnectionMask.requireValid(connectionMask);
			this.faceMask = ConnectionMask.requireValid(faceMask);
			this.minX = requireCoordinate(minX);
			this.minY = requireCoordinate(minY);
			this.minZ = requireCoordinate(minZ);
			this.maxX = requireCoordinate(maxX);
			this.maxY = requireCoordinate(maxY);
			this.maxZ = requireCoordinate(maxZ);
			this.texOffsetX = requireCoordinate(texOffsetX);
			this.texOffsetY = requireCoordinate(texOffsetY);
			this.texOffsetZ = requireCoordinate(texOffsetZ);
			// Until finalizeParts runs, faces holds one full-size face per bit in faceMask.
			this.faces = buildFaces();
		}

		public int getConnectionMask() {
			return this.connectionMask;
		}

		public int getFaceMask() {
			return this.faceMask;
		}

		public boolean rendersFace(Direction direction) {
			return ConnectionMask.contains(this.faceMask, direction);
		}

		public int getFaceCount() {
			return this.faces.length;
		}

		public CableFaceData getFace(int index) {
			return this.faces[index];
		}

		public double getMinX() {
			return this.minX;
		}

		public double getMinY() {
			return this.minY;
		}

		public double getMinZ() {
			return this.minZ;
		}

		public double getMaxX() {
			return this.maxX;
		}

		public double getMaxY() {
			return this.maxY;
		}

		public double getMaxZ() {
			return this.maxZ;
		}

		/**
		 * Emits one face per direction set in faceMask, in RENDER_ORDER, each spanning the whole
		 * box.
		 */
		protected CableFaceData[] buildFaces() {
			CableFaceData[] builtFaces = new CableFaceData[6];
			int count = 0;

			for (Direction direction : CableModelState.RENDER_ORDER) {
				if (!rendersFace(direction)) {
					continue;
				}

				builtFaces[count++] = CableFaceData.create(
					direction,
					this.minX,
					this.minY,
					this.minZ,
					this.maxX,
					this.maxY,
					this.maxZ,
					this.texOffsetX,
					this.texOffsetY,
					this.texOffsetZ
				);
			}

			return Arrays.copyOf(builtFaces, count);
		}

		protected static double requireCoordinate(double value) {
			return value;
		}

	}

	/**
	 * A rectangle on a face plane, in the two axes chosen by toRect.
	 */
	protected static class Rect {

		protected double minA;
		protected double maxA;
		protected double minB;
		protected double maxB;

		protected Rect(double minA, double maxA, double minB, double maxB) {
			this.minA = minA;
			this.maxA = maxA;
			this.minB = minB;
			this.maxB = maxB;
		}

	}

}
