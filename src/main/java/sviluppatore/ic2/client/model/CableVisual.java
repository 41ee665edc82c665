/*
 * Works out, on the client, where the energy lane sits on a multi-lane block beside a cable, and
 * returns it as a three-element array: depth, then two lateral offsets from the block center.
 * Block models become ModelPart boxes, from recorded quads and baked quads, which buildLanes
 * groups into Lanes as seen along a direction. Lanes are then scored by capability evidence: sides
 * of the block itself, breadth-first walks through neighbours that share energy or fluid sides,
 * single-channel neighbours whose parts look alike, remembered side links, tick-time conduit
 * snapshots and reflective reads of the conduit bundle. Each resolver returns null when evidence
 * is missing or two lanes score too close together. Three weak-keyed synchronized maps hold the
 * shared state, and every cached entry is dropped once its dimension, position or block no longer
 * matches.
 */
package sviluppatore.ic2.client.model;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import sviluppatore.ic2.core.block.wiring.CableBE;
import sviluppatore.ic2.core.energy.ConnectionMask;

/**
 * Traces functional conduit paths by capability identity.
 *
 * <p>The tracer follows only neighboring blocks that share the same capability interface on the
 * touching sides. Rendered quads still provide geometry, but cannot decide which continuous network
 * belongs to a port.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CableVisual {
    /**
     * Cap on quads per block. modelParts gives up on a recorded list longer than this.
     * collectQuads counts quads per pass and returns -1 past it, which makes bakedParts return an
     * empty list.
     */
    private static final int MAX_QUADS = 2048;
    /**
     * MAX_PARTS caps every parts list (addPart, modelParts, collectQuads, the merge in
     * collectParts). MAX_DEPTH caps the hop count of a search node. MAX_STEPS caps how many nodes
     * a lane walk dequeues. MAX_VISITED caps how many distinct positions a walk builds lanes or
     * cells for.
     */
    private static final int MAX_PARTS = 512, MAX_DEPTH = 8, MAX_STEPS = 144, MAX_VISITED = 28;
    /**
     * Tolerances in block units, where 1.0 is one block. EDGE_EPS (1/64) is added to returned
     * depths and used as slack in box overlap. LANE_GAP and LANE_SPAN bound how far and how wide a
     * lane may grow. SIDE_REACH (3/16) is how close a lane must come to a face to reach it. NEAR
     * (1/16) counts as touching. TOUCH_EPS (1/32) is range-overlap slack.
     */
    private static final double EDGE_EPS = 0.015625, LANE_GAP = 0.21,
            LANE_SPAN = 0.36, SIDE_REACH = 0.1875, NEAR = 0.0625, TOUCH_EPS = 0.03125;
    /**
     * SNAP (1/8) is the lateral tolerance for two lines being the same in sameLine, and for tight
     * center matches. It is also the scale of contact scores in spreadVisit: a face distance of 0
     * scores 1, and NEAR scores 0.5.
     */
    private static final double SNAP = 0.125;
    /**
     * A score must beat the current best by more than EPS to take over. An equal score therefore
     * becomes the runner-up, the margin drops to zero, and a tie never selects a lane.
     */
    private static final double EPS = 1.0e-7D;

    /**
     * Each CableBE gets six SideLink slots indexed by m_122411_ of the direction. Weak keys let an
     * entry go away with its cable. Every read-modify of the slot array happens inside
     * synchronized(sideLinkCache), because the synchronized map only guards single map calls.
     */
    private static final Map<CableBE, SideLink[]> sideLinkCache = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * One lane of one block, captured together with the dimension, position, block and direction
     * it was seen at, so a reader can reject it once any of those changes. The parts are matched
     * by overlap, and the centers lie in the lane's A/B plane.
     */
    private record SideLink(ResourceKey<Level> dimension, BlockPos pos, Block block, Direction dir,
            List<ModelPart> parts, double centerA, double centerB) {
    }

    /**
     * Per-CableBE, six-slot cache of the neighbour lanes that refreshPathCache captured.
     * cachedEnergyLine reads it, with the same locking rule as sideLinkCache.
     */
    private static final Map<CableBE, PathCache[]> pathCache = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Lanes of a neighbouring conduit captured while the cable's connectivity mask did not include
     * that direction. cachedEnergyLine matches them against the current lanes, and the identity
     * fields invalidate the entry when the block changes.
     */
    private record PathCache(ResourceKey<Level> dimension, BlockPos pos, Block block, List<Lane> lanes) {
    }

    /**
     * Scores each visible lane of a multi-channel cable by the capabilities of the sides it reaches,
     * directly, through single-lane neighbours and through single-channel blocks further along, and
     * returns the energy lane when it is unambiguous.
     */
    public static double[] resolveCableLine(Level level, BlockPos pos, Direction dir, double t) {
        // Any failed guard, a missing block entity or a block without energy capability gives null
        // before any model work is done.
        if (level == null || !level.m_5776_() || !level.m_46805_(pos)) return null;
        BlockEntity selfBe = level.m_7702_(pos);
        if (selfBe == null || selfBe.m_58901_() || !hasEnergyCapability(selfBe)) return null;
        List<Lane> lanes = buildLanes(collectParts(level, pos, dir), dir);
        // With fewer than two lanes there is nothing to choose between, and more than twelve is
        // rejected as too cluttered to score.
        if (lanes.size() < 2 || lanes.size() > 12) return null;
        // Evidence per lane for the energy (fe), fluid (fl) and item (fi) channels. Each entry
        // keeps the largest value any source gives it, and the direct and neighbour scores below
        // are at most 1.
        double[] fe = new double[lanes.size()], fl = new double[lanes.size()], fi = new double[lanes.size()];
        for (Direction side : Direction.values()) {
            // The side given by dir.m_122424_() is never scored, matching the position that the
            // walks exclude.
            if (side == dir.m_122424_()) continue;
            boolean here = hasEnergySide(selfBe, side), fT = hasFluidSide(selfBe, side), iT = hasItemSide(selfBe, side);
            // kind counts the channels this block exposes on the side. Only a single-channel side
            // is direct evidence, and then only if exactly one lane lies within NEAR of that face.
            // For example, a fluid-only side with lane 1 alone near it sets fl[1] to 1, while two
            // near lanes give nothing.
            int kind = (here ? 1 : 0) + (fT ? 1 : 0) + (iT ? 1 : 0);
            if (kind == 1) {
                int only = -1; boolean ok = true;
                for (int i = 0; i < lanes.size(); i++) {
                    if (faceDistance(lanes.get(i), side) <= NEAR) {
                        if (only >= 0) { ok = false; break; }
                        only = i;
                    }
                }
                if (ok && only >= 0) {
                    double[] v = here ? fe : (fT ? fl : fi);
                    v[only] = Math.max(v[only], 1.0D);
                }
            }
            // Neighbour evidence: the neighbour must not be a CableBE, and must share exactly one
            // channel with this block, with the capability present on both touching sides.
            BlockPos nPos = pos.m_121945_(side);
            if (!level.m_46805_(nPos)) continue;
            BlockEntity nBe = level.m_7702_(nPos);
            if (nBe == null || nBe.m_58901_() || nBe instanceof CableBE) continue;
            boolean bE = here && hasEnergySide(nBe, side.m_122424_());
            boolean bF = fT && hasFluidSide(nBe, side.m_122424_());
            boolean bI = iT && hasItemSide(nBe, side.m_122424_());
            if ((bE ? 1 : 0) + (bF ? 1 : 0) + (bI ? 1 : 0) != 1) continue;
            // The neighbour's model is grouped along the same dir. Only a neighbour showing one
            // lane that reaches its touching face counts, so that lane identifies a single
            // channel.
            List<Lane> nl = buildLanes(collectParts(level, nPos, dir), dir);
            if (nl.size() != 1) continue;
            Lane n = nl.get(0);
            if (faceDistance(n, side.m_122424_()) > SIDE_REACH) continue;
            // Every lane of ours that reaches the side, and whose center lies within 0.375 of the
            // neighbour lane's center, is scored by part overlap. The loop keeps the best and
            // second-best scores.
            int best = -1; double bs = 0, ss = 0;
            for (int i = 0; i < lanes.size(); i++) {
                Lane c = lanes.get(i);
                if (faceDistance(c, side) > SIDE_REACH) continue;
                double e = Math.hypot(c.centerA - n.centerA, c.centerB - n.centerB);
                if (e > 0.375D) continue;
                double s = overlap(n.parts, c.parts);
                // A close lane aligned on the side's axis counts as a strong match.
                if (e <= SNAP && alignedOnAxis(c, n, side.m_122434_())) s = Math.max(s, 0.85D);
                if (s > bs + EPS) { ss = bs; bs = s; best = i; }
                else if (s > ss) ss = s;
            }
            // The winner needs an overlap of at least 0.65 and a lead of 0.25, and the lead is
            // what gets stored. Scores 0.9 and 0.5 store 0.4. An axis-aligned 0.85 against a
            // runner-up of 0.7 leads by only 0.15 and is dropped.
            if (best < 0 || bs < 0.65D || bs - ss < 0.25D) continue;
            double add = bs - ss;
            double[] v = bE ? fe : (bF ? fl : fi);
            v[best] = Math.max(v[best], add);
        }
        // Breadth-first links for channels 0, 1 and 2 (energy, fluid, item). Each adds its margin
        // to the lane it uniquely matches.
        SideLink energyLink = findSideLink(level, pos, dir, 0, lanes);
        SideLink fluidLink = findSideLink(level, pos, dir, 1, lanes);
        SideLink itemLink = findSideLink(level, pos, dir, 2, lanes);
        applySideScores(fe, lanes, energyLink);
        applySideScores(fl, lanes, fluidLink);
        applySideScores(fi, lanes, itemLink);
        // pickLane settles each channel on one lane or -1. An energy lane also claimed by fluid or
        // item is contradictory, so the whole answer is null.
        int e = pickLane(fe), l = pickLane(fl), i = pickLane(fi);
        if (e >= 0 && (e == l || e == i)) return null; // corroboration: one channel per lane
        // When every capability owns one lane, the energy lane is the one left over.
        int branches = 1 + (hasFluidCapability(selfBe) ? 1 : 0) + (hasItemCapability(selfBe) ? 1 : 0);
        // The fallback needs the channel count of this block to equal the lane count. With two
        // lanes and only a fluid lane 0 found, Math.max(0, -1) is 0, so e becomes 1. With three
        // lanes, fluid on 2 and item on 0, the leftover lane is 1.
        if (e < 0 && branches == lanes.size()) {
            if (lanes.size() == 2 && (l >= 0) != (i >= 0)) e = 1 - Math.max(l, i);
            else if (lanes.size() == 3 && l >= 0 && i >= 0 && l != i) {
                for (int j = 0; j < 3; j++) if (j != l && j != i) { e = j; break; }
            }
        }
        if (e < 0) return null;
        return toLine(lanes.get(e), t);
    }

    /**
     * Scores lanes against a SideLink by overlap, with the same 0.65 and 0.25 thresholds as
     * neighbour evidence. The link must also hold at least one part that matches the winning lane
     * and no other lane. The margin, not the overlap, is stored.
     */
    private static void applySideScores(double[] fe, List<Lane> lanes, SideLink n) {
        if (n == null) return;
        int best = -1; double bs = 0, ss = 0;
        for (int i = 0; i < lanes.size(); i++) {
            double s = overlap(n.parts, lanes.get(i).parts);
            if (s > bs + EPS) { ss = bs; bs = s; best = i; }
            else if (s > ss) ss = s;
        }
        if (best < 0 || bs < 0.65D || bs - ss < 0.25D || !isExclusiveTo(n.parts, lanes, best)) return;
        fe[best] = Math.max(fe[best], bs - ss);
    }

    /**
     * Chooses a lane only if its score is at least 0.25 and leads the runner-up by 0.2. For
     * example, [1.0, 0.4] picks 0, while [0.3, 0.2] leads by only 0.1 and gives -1. All zeros give
     * -1.
     */
    private static int pickLane(double[] scores) {
        int best = -1; double bs = 0, ss = 0;
        for (int i = 0; i < scores.length; i++) {
            double s = scores[i];
            if (s > bs + EPS) { ss = bs; bs = s; best = i; }
            else if (s > ss) ss = s;
        }
        return bs >= 0.25D && bs - ss >= 0.2D ? best : -1;
    }

    /**
     * Empties one direction's slot and leaves the array in the map.
     */
    public static void clearSideLink(CableBE be, Direction dir) {
        synchronized (sideLinkCache) {
            SideLink[] links = sideLinkCache.get(be);
            if (links != null) links[dir.m_122411_()] = null;
        }
    }

    /**
     * Remembers, for this cable side, the lane of the neighbour at {@code pos} that lies nearest to
     * the given local offsets.
     */
    public static void recordSideLink(CableBE be, Level level, BlockPos pos, Direction dir, double t, double localA, double localB) {
        // The block at pos must pass the same guards as the resolvers and must show at least one
        // lane along dir, otherwise nothing is recorded.
        if (level == null || !level.m_5776_() || !level.m_46805_(pos)) return;
        BlockEntity sourceBe = level.m_7702_(pos);
        if (sourceBe == null || sourceBe.m_58901_() || !hasEnergyCapability(sourceBe)) return;
        List<ModelPart> parts = collectParts(level, pos, dir);
        if (parts.isEmpty()) return;
        List<Lane> lanes = buildLanes(parts, dir);
        if (lanes.isEmpty()) return;
        // localA and localB are offsets from the block center, so 0.5 is added to compare them
        // with lane centers in block coordinates. An offset of -0.1875 becomes 0.3125. The nearest
        // lane is kept only within 0.35 of that point.
        double wantedA = 0.5D + localA, wantedB = 0.5D + localB;
        Lane best = null; double bestDistance = Double.POSITIVE_INFINITY;
        for (Lane lane : lanes) {
            double dist = Math.hypot(lane.centerA - wantedA, lane.centerB - wantedB);
            if (dist < bestDistance) { bestDistance = dist; best = lane; }
        }
        if (best == null || bestDistance > 0.35D) return;
        // The identity fields are stored with the parts so that energyLine can discard the link
        // after the block changes.
        SideLink link = new SideLink(level.m_46472_(), pos.m_7949_(), level.m_8055_(pos).m_60734_(), dir,
                List.copyOf(best.parts), best.centerA, best.centerB);
        synchronized (sideLinkCache) {
            SideLink[] links = sideLinkCache.computeIfAbsent(be, b -> new SideLink[6]);
            links[dir.m_122411_()] = link;
        }
    }

    /**
     * Resolves the energy lane of the neighbour at {@code pos}, trying the capability scores, energy
     * and fluid paths, neighbouring single-channel links and finally the recorded side link. Evidence
     * that disagrees yields no line.
     */
    public static double[] energyLine(CableBE be, Level level, BlockPos pos, Direction dir, double t) {
        if (level == null || !level.m_5776_() || !level.m_46805_(pos)) return null;
        SideLink link;
        // The slot is read under the lock. The identity check that follows runs outside it and
        // clears a link whose dimension, position, block reference or direction differs from what
        // is there now.
        synchronized (sideLinkCache) {
            SideLink[] cachedLinks = sideLinkCache.get(be);
            link = cachedLinks == null ? null : cachedLinks[dir.m_122411_()];
        }
        if (link != null && (!link.dimension.equals(level.m_46472_()) || !link.pos.equals(pos)
                || link.block != level.m_8055_(pos).m_60734_() || link.dir != dir)) {
            clearSideLink(be, dir);
            link = null;
        }
        List<ModelPart> parts = collectParts(level, pos, dir);
        if (parts.isEmpty()) return null;
        List<Lane> lanes = buildLanes(parts, dir);
        // Fewer than two visible lanes gives null, even when a recorded link exists.
        if (lanes.size() < 2) return null;
        // The capability-scored answer from resolveCableLine wins outright when it exists.
        double[] line = resolveCableLine(level, pos, dir, t);
        if (line != null) return line;
        // The fluid line is the lane opposite a lane matched by a fluid-only block, and exists
        // only for two lanes. Later candidates are accepted only when it is null or lies within
        // SNAP of them.
        SideLink fluidLink = findSideLink(level, pos, dir, false, lanes);
        double[] fluidLine = resolveSideLink(lanes, fluidLink, t, true);
        // The path walk comes first and the rendered-line resolver second. Each is returned only
        // if it agrees with the fluid line.
        double[] line2 = resolveBridge(level, pos, dir, t, lanes);
        if (line2 != null && (fluidLine == null || sameLine(line2, fluidLine))) return line2;
        line2 = resolveRenderedLine(level, pos, dir, t);
        if (line2 != null && (fluidLine == null || sameLine(line2, fluidLine))) return line2;
        // The energy-only side link and the peer link must agree when both exist, and otherwise
        // whichever exists is used.
        SideLink energyLink = findSideLink(level, pos, dir, true, lanes);
        double[] energyLine = resolveSideLink(lanes, energyLink, t, false);
        SideLink peer = findPeerLink(level, pos, dir, lanes);
        double[] peerLine = resolveSideLink(lanes, peer, t, false);
        if (energyLine != null && peerLine != null && !sameLine(energyLine, peerLine)) return null;
        if (energyLine == null) energyLine = peerLine;
        // Energy and fluid evidence must agree.
        if (energyLine != null && fluidLine != null && !sameLine(energyLine, fluidLine)) return null;
        if (energyLine != null) return energyLine;
        // The recorded link is the last energy source and still must agree with the fluid line. If
        // nothing else is left, the fluid line itself is the answer.
        double[] exact = resolveSideLink(lanes, link, t, false);
        if (exact != null && (fluidLine == null || sameLine(exact, fluidLine))) return exact;
        return fluidLine;
    }

    /**
     * Like {@link #energyLine} without the recorded side link; the energy block itself must expose
     * the energy capability.
     */
    public static double[] energyLineWithEnergy(Level level, BlockPos pos, Direction dir, double t) {
        // Unlike energyLine, this requires the block at pos to carry energy and ignores recorded
        // links. When the side-link result disagrees with the fluid line, the fluid line is
        // returned instead of null.
        if (level == null || !level.m_5776_() || !level.m_46805_(pos)) return null;
        BlockEntity sourceBe = level.m_7702_(pos);
        if (sourceBe == null || sourceBe.m_58901_() || !hasEnergyCapability(sourceBe)) return null;
        List<Lane> lanes = buildLanes(collectParts(level, pos, dir), dir);
        if (lanes.size() < 2) return null;
        double[] line = resolveCableLine(level, pos, dir, t);
        if (line != null) return line;
        SideLink fluidLink = findSideLink(level, pos, dir, false, lanes);
        double[] fluidLine = resolveSideLink(lanes, fluidLink, t, true);
        line = resolveBridge(level, pos, dir, t, lanes);
        if (line != null && (fluidLine == null || sameLine(line, fluidLine))) return line;
        line = resolveRenderedLine(level, pos, dir, t);
        if (line != null && (fluidLine == null || sameLine(line, fluidLine))) return line;
        SideLink energyLink = findSideLink(level, pos, dir, true, lanes);
        double[] energyLine = resolveSideLink(lanes, energyLink, t, false);
        SideLink peer = findPeerLink(level, pos, dir, lanes);
        double[] peerLine = resolveSideLink(lanes, peer, t, false);
        if (energyLine != null && peerLine != null && !sameLine(energyLine, peerLine)) return null;
        double[] result = energyLine != null ? energyLine : peerLine;
        if (result != null && (fluidLine == null || sameLine(result, fluidLine))) return result;
        return fluidLine;
    }

    /** For a two-lane cable, picks the lane opposite the one matched by a fluid-only neighbour. */
    public static double[] simpleEnergyLine(Level level, BlockPos pos, Direction dir, double t) {
        // Runs only the conservative fluid resolution, so it answers only for blocks showing
        // exactly two lanes.
        if (level == null || !level.m_5776_() || !level.m_46805_(pos)) return null;
        List<Lane> lanes = buildLanes(collectParts(level, pos, dir), dir);
        if (lanes.size() != 2) return null;
        SideLink fluidLink = findSideLink(level, pos, dir, false, lanes);
        return resolveSideLink(lanes, fluidLink, t, true);
    }

    /** Picks the lane reached by an energy path, or the other lane of two when a fluid path claims one. */
    private static double[] resolveBridge(Level level, BlockPos origin, Direction dir, double t, List<Lane> lanes) {
        // forward is the lane an energy path reaches, and reverse is the lane a fluid path
        // reaches. If both name the same lane, the evidence conflicts and the result is null. With
        // two lanes and only a fluid lane, for example reverse 0, the other lane (1) is chosen.
        int forward = findCrossConnection(level, origin, dir, lanes, true);
        int reverse = findCrossConnection(level, origin, dir, lanes, false);
        if (forward >= 0 && forward == reverse) return null;
        int selected = forward;
        if (selected < 0 && reverse >= 0 && lanes.size() == 2) selected = 1 - reverse;
        return selected >= 0 ? toLine(lanes.get(selected), t) : null;
    }

    /**
     * Clamps the lane center into [inset, 1 - inset], where inset is half of t capped at 0.5, and
     * returns the offsets from the center. With t = 0.25 the inset is 0.125, so a centerA of 0.05
     * becomes 0.125 and the offset is -0.375. The depth gets EDGE_EPS added and is clamped to [0,
     * 1].
     */
    private static double[] toLine(Lane lane, double t) {
        double inset = Math.max(0.0D, Math.min(0.5D, t * 0.5D));
        double a = Math.max(inset, Math.min(1.0D - inset, lane.centerA));
        double b = Math.max(inset, Math.min(1.0D - inset, lane.centerB));
        if (!Double.isFinite(a) || !Double.isFinite(b) || !Double.isFinite(lane.depth)) return null;
        return new double[]{Math.max(0.0D, Math.min(1.0D, lane.depth + EDGE_EPS)), a - 0.5D, b - 0.5D};
    }

    /**
     * A breadth-first walk seeded with each source lane as its own origin. A lane scores
     * 1/(steps+1) for reaching a block that carries only the traced channel: 1 at direct contact,
     * 0.5 one hop further. The walk passes through a block only on sides that share both energy
     * and fluid, and stops after MAX_STEPS dequeues or MAX_DEPTH hops.
     */
    private static int findCrossConnection(Level level, BlockPos source, Direction dir, List<Lane> sourceLanes, boolean energy) {
        ArrayDeque<FrontierNode> frontier = new ArrayDeque<>();
        Set<VisitKey> visited = new HashSet<>();
        Map<BlockPos, List<Lane>> laneCache = new HashMap<>();
        laneCache.put(source, sourceLanes);
        for (int i = 0; i < sourceLanes.size(); i++) {
            FrontierNode node = new FrontierNode(source, i, i, 0);
            frontier.addLast(node);
            visited.add(new VisitKey(source, i, i));
        }
        double[] scores = new double[sourceLanes.size()];
        int steps = 0;
        while (!frontier.isEmpty() && steps++ < MAX_STEPS) {
            FrontierNode current = frontier.removeFirst();
            if (current.steps >= MAX_DEPTH) continue;
            BlockEntity currentBe = level.m_7702_(current.pos);
            List<Lane> currentLanes = laneCache.get(current.pos);
            // The lanes come from laneCache. A position missing from it, a removed block entity or
            // an index past its lanes ends this node.
            if (currentBe == null || currentBe.m_58901_() || currentLanes == null || current.laneIndex >= currentLanes.size()) continue;
            Lane currentLane = currentLanes.get(current.laneIndex);
            for (Direction side : Direction.values()) {
                if (!reachable(currentLane, side)) continue;
                BlockPos nextPos = current.pos.m_121945_(side);
                // The position next to the source on the dir.m_122424_() side is never entered, so
                // the walk cannot return through it.
                if (nextPos.equals(source.m_121945_(dir.m_122424_())) || !level.m_46805_(nextPos)) continue;
                BlockEntity nextBe = level.m_7702_(nextPos);
                if (nextBe == null || nextBe.m_58901_() || nextBe instanceof CableBE) continue;
                boolean bothEnergy = hasEnergySide(currentBe, side) && hasEnergySide(nextBe, side.m_122424_());
                boolean bothFluid = hasFluidSide(currentBe, side) && hasFluidSide(nextBe, side.m_122424_());
                boolean bothItem = hasItemSide(currentBe, side) && hasItemSide(nextBe, side.m_122424_());
                if (!(energy ? bothEnergy : bothFluid)) continue;
                List<Lane> nextLanes = laneCache.get(nextPos);
                // Once MAX_VISITED positions have lanes, new positions are skipped, but positions
                // already cached can still be walked.
                if (nextLanes == null && laneCache.size() >= MAX_VISITED) continue;
                if (nextLanes == null) {
                    nextLanes = buildLanes(collectParts(level, nextPos, dir), dir);
                    laneCache.put(nextPos.m_7949_(), nextLanes);
                }
                // The neighbour carries only the traced channel.
                boolean firsthand = energy
                        ? bothEnergy && !bothFluid && !bothItem && !hasFluidCapability(nextBe) && !hasItemCapability(nextBe)
                        : bothFluid && !bothEnergy && !bothItem && !hasEnergyCapability(nextBe) && !hasItemCapability(nextBe);
                // A neighbour without lanes ends the path. It scores only as an endpoint the
                // current lane nearly touches, and only if its block shape overlaps that lane
                // across the face.
                if (nextLanes.isEmpty()) {
                    if (firsthand && faceDistance(currentLane, side) <= NEAR
                            && touchesFace(level, nextPos, side.m_122424_(), currentLane)) {
                        scores[current.origin] = Math.max(scores[current.origin], 1.0D / (current.steps + 1D));
                    }
                    continue;
                }
                // Exactly one neighbour lane may pair with the current lane. Both must lie within
                // NEAR of their touching faces, line up across the side's axis, and pass the
                // strict lateral check.
                int selected = -1, matches = 0;
                for (int i = 0; i < nextLanes.size(); i++) {
                    Lane candidate = nextLanes.get(i);
                    if (faceDistance(candidate, side.m_122424_()) > NEAR || faceDistance(currentLane, side) > NEAR) continue;
                    if (!alignedOnAxis(currentLane, candidate, side.m_122434_())) continue;
                    if (!lateralOk(currentLane, candidate, dir, side, true)) continue;
                    selected = i;
                    matches++;
                }
                if (matches != 1 || selected < 0) continue;
                if (firsthand && nextLanes.size() == 1) {
                    scores[current.origin] = Math.max(scores[current.origin], 1.0D / (current.steps + 1D));
                    continue;
                }
                // Only a side shared by both energy and fluid is followed further.
                if (!(bothEnergy && bothFluid)) continue;
                // The key includes the origin, so walks from different source lanes can pass
                // through the same neighbour lane independently.
                VisitKey key = new VisitKey(nextPos, selected, current.origin);
                if (visited.add(key)) frontier.addLast(new FrontierNode(nextPos.m_7949_(), selected, current.origin, current.steps + 1));
            }
        }
        // The best lane wins only if the runner-up scores under half of it. Scores [1, 0.5] are
        // rejected, while [1, 0.4] pick lane 0.
        int best = -1; double bestScore = 0, second = 0;
        for (int i = 0; i < scores.length; i++) {
            if (scores[i] > bestScore) {
                second = bestScore;
                bestScore = scores[i];
                best = i;
            } else if (scores[i] > second) second = scores[i];
        }
        return best >= 0 && bestScore > 0 && second < bestScore * 0.5D ? best : -1;
    }

    private record FrontierNode(BlockPos pos, int laneIndex, int origin, int steps) {
    }

    private record VisitKey(BlockPos pos, int laneIndex, int origin) {
    }

    /**
     * Compares only the two lateral offsets, each within SNAP. Depth is ignored.
     */
    private static boolean sameLine(double[] a, double[] b) {
        return Math.abs(a[1] - b[1]) <= SNAP && Math.abs(a[2] - b[2]) <= SNAP;
    }

    /**
     * In non-conservative mode, this returns the lane the link matches (overlap at least 0.55,
     * lead 0.2). In conservative mode the link marks a lane to avoid: the stricter 0.65 and 0.25
     * thresholds apply, two lanes are required, and the other lane is returned only if its own
     * overlap with the link is under 0.35. For example, [0.9, 0.2] gives lane 1.
     */
    private static double[] resolveSideLink(List<Lane> lanes, SideLink link, double t, boolean conservative) {
        if (link == null || lanes.size() < 2) return null;
        int best = -1; double bs = 0, ss = 0;
        double[] scores = new double[lanes.size()];
        for (int i = 0; i < lanes.size(); i++) {
            double s = overlap(link.parts, lanes.get(i).parts);
            scores[i] = s;
            if (s > bs) { ss = bs; bs = s; best = i; }
            else if (s > ss) ss = s;
        }
        if (best < 0 || bs < (conservative ? 0.65D : 0.55D) || bs - ss < (conservative ? 0.25D : 0.2D)
                || !isExclusiveTo(link.parts, lanes, best)) return null;
        if (conservative) {
            if (lanes.size() != 2) return null;
            best = 1 - best;
            if (scores[best] >= 0.35D) return null;
        }
        Lane lane = lanes.get(best);
        double inset = Math.max(0.0D, Math.min(0.5D, t * 0.5D));
        double a = Math.max(inset, Math.min(1.0D - inset, lane.centerA));
        double b = Math.max(inset, Math.min(1.0D - inset, lane.centerB));
        if (!Double.isFinite(a) || !Double.isFinite(b) || !Double.isFinite(lane.depth)) return null;
        return new double[]{Math.max(0.0D, Math.min(1.0D, lane.depth + EDGE_EPS)),
                a - 0.5D, b - 0.5D};
    }

    /**
     * Returns true at the first source part that matches the owner lane and no other lane. Parts
     * that match several lanes prove nothing, and an empty source gives false.
     */
    private static boolean isExclusiveTo(List<ModelPart> source, List<Lane> lanes, int owner) {
        for (ModelPart sp : source) {
            boolean ownerHas = false;
            for (ModelPart bp : lanes.get(owner).parts) if (matchesPart(sp, bp)) { ownerHas = true; break; }
            if (!ownerHas) continue;
            boolean foreignHas = false;
            for (int i = 0; i < lanes.size() && !foreignHas; i++) {
                if (i == owner) continue;
                for (ModelPart bp : lanes.get(i).parts) if (matchesPart(sp, bp)) { foreignHas = true; break; }
            }
            if (!foreignHas) return true;
        }
        return false;
    }

    /**
     * Same look: identical sprite reference, tint and color, and UV keys that are equal or within
     * 4 per coordinate. Position is not compared.
     */
    private static boolean matchesPart(ModelPart a, ModelPart b) {
        return a.sprite == b.sprite && a.tintIndex == b.tintIndex && a.color == b.color
                && (a.uv == b.uv || uvClose(a.uv, b.uv));
    }

    /**
     * On each side where this block exposes energy, except the excluded side, looks for a
     * neighbour whose touching side is energy-only and whose model is a single lane reaching that
     * face. Per side, the best lane must score at least 0.55 and lead by 0.2. Across sides, the
     * link with the largest lead must beat the next side's lead by 0.15. For example, leads of 0.5
     * and 0.4 give null.
     */
    private static SideLink findPeerLink(Level level, BlockPos source, Direction dir, List<Lane> sourceLanes) {
        BlockEntity be = level.m_7702_(source);
        if (be == null || be.m_58901_() || sourceLanes.size() < 2) return null;
        SideLink best = null; double bs = 0, ss = 0;
        for (Direction side : Direction.values()) {
            if (side == dir.m_122424_() || !hasEnergySide(be, side)) continue;
            BlockPos pos = source.m_121945_(side);
            if (!level.m_46805_(pos)) continue;
            BlockEntity peer = level.m_7702_(pos);
            if (peer == null || peer.m_58901_() || peer instanceof CableBE || !hasEnergySide(peer, side.m_122424_())
                    || hasFluidSide(peer, side.m_122424_()) || hasItemSide(peer, side.m_122424_())) continue;
            SideLink peerLink = sideLinkAt(level, pos, dir);
            if (peerLink == null) continue;
            // The link's parts are regrouped along dir and must still form one lane before they
            // are used.
            List<Lane> peerLanes = buildLanes(peerLink.parts, dir);
            if (peerLanes.size() != 1 || !reachable(peerLanes.get(0), side.m_122424_())) continue;
            Lane region = peerLanes.get(0);
            double top = 0, runner = 0;
            for (Lane lane : sourceLanes) {
                double s = 0;
                if (reachable(lane, side)) {
                    double e = Math.hypot(lane.centerA - region.centerA, lane.centerB - region.centerB);
                    boolean pairedTap = alignedOnAxis(lane, region, side.m_122434_());
                    // A lane lined up with the neighbour across the side's axis, within
                    // SIDE_REACH, takes the full overlap. Otherwise the lane must sit within SNAP
                    // and overlap at least 0.85, and is then scaled by 0.85.
                    if (pairedTap || e <= SNAP) {
                        double shared = overlap(peerLink.parts, lane.parts);
                        if (pairedTap && e <= SIDE_REACH || e <= SNAP && shared >= 0.85D)
                            s = shared * (pairedTap ? 1D : 0.85D);
                    }
                }
                if (s > top) { runner = top; top = s; } else if (s > runner) runner = s;
            }
            double margin = top - runner;
            if (top < 0.55D || margin < 0.2D) continue;
            if (margin > bs + EPS) { ss = bs; bs = margin; best = peerLink; } else if (margin > ss) ss = margin;
        }
        return best != null && bs - ss >= 0.15D ? best : null;
    }

    /**
     * true maps to channel 0 and false to channel 1. The item channel is reached only through the
     * int overload.
     */
    private static SideLink findSideLink(Level level, BlockPos source, Direction dir, boolean energy, List<Lane> lanes) {
        return findSideLink(level, source, dir, energy ? 0 : 1, lanes);
    }

    /** 0 = energy, 1 = fluid, 2 = item. The caller still must prove exclusivity among its own lanes. */
    private static SideLink findSideLink(Level level, BlockPos source, Direction dir, int channel, List<Lane> lanes) {
        ArrayDeque<SearchNode> open = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        open.addLast(new SearchNode(source, 0));
        visited.add(source);
        int scanned = 0; double bestMargin = 0; SideLink best = null;
        while (!open.isEmpty() && scanned++ < 48) {
            SearchNode node = open.removeFirst();
            if (node.steps >= MAX_DEPTH) continue;
            BlockEntity currentBe = level.m_7702_(node.pos);
            if (currentBe == null || currentBe.m_58901_()) continue;
            for (Direction side : Direction.values()) {
                BlockPos pos = node.pos.m_121945_(side);
                if (pos.equals(source.m_121945_(dir.m_122424_())) || visited.contains(pos) || !level.m_46805_(pos)) continue;
                BlockEntity neighbor = level.m_7702_(pos);
                if (neighbor == null || neighbor.m_58901_() || neighbor instanceof CableBE) continue;
                boolean common = channel == 0 ? hasEnergySide(currentBe, side) && hasEnergySide(neighbor, side.m_122424_())
                        : channel == 1 ? hasFluidSide(currentBe, side) && hasFluidSide(neighbor, side.m_122424_())
                        : hasItemSide(currentBe, side) && hasItemSide(neighbor, side.m_122424_());
                if (!common) continue;
                // A position is marked visited only after it shares the channel, so another block
                // can still reach a position that was rejected from a different side.
                visited.add(pos);
                boolean energy = hasEnergyCapability(neighbor), fluid = hasFluidCapability(neighbor), item = hasItemCapability(neighbor);
                boolean isolated = channel == 0 ? energy && !fluid && !item : channel == 1 ? fluid && !energy && !item : item && !energy && !fluid;
                if (isolated) {
                    SideLink link = sideLinkAt(level, pos, dir);
                    if (link != null) {
                        double top = 0, runner = 0;
                        for (Lane lane : lanes) {
                            double s = overlap(link.parts, lane.parts);
                            if (s > top) { runner = top; top = s; } else if (s > runner) runner = s;
                        }
                        double margin = top - runner;
                        // The margin must be strictly larger, so among equal margins the first
                        // link found stays.
                        if (top >= 0.55D && margin >= 0.2D && margin > bestMargin) {
                            bestMargin = margin;
                            best = link;
                        }
                    }
                }
                int channels = (energy ? 1 : 0) + (fluid ? 1 : 0) + (item ? 1 : 0);
                if (channels >= 2 && CableBE.isEnergyAcceptor(neighbor)) open.addLast(new SearchNode(pos.m_7949_(), node.steps + 1));
            }
        }
        return best;
    }

    private record SearchNode(BlockPos pos, int steps) {
    }

    /**
     * Gives a link only when the block shows exactly one lane along dir, so the link stands for a
     * single channel.
     */
    private static SideLink sideLinkAt(Level level, BlockPos pos, Direction dir) {
        List<ModelPart> parts = collectParts(level, pos, dir);
        List<Lane> lanes = buildLanes(parts, dir);
        if (lanes.size() != 1) return null;
        Lane lane = lanes.get(0);
        return new SideLink(level.m_46472_(), pos.m_7949_(), level.m_8055_(pos).m_60734_(), dir,
                List.copyOf(lane.parts), lane.centerA, lane.centerB);
    }

    /**
     * The average over the parts of a of their best match in b: 1 for the same sprite, tint, color
     * and UV, 0.75 for the same color with close UV, otherwise 0. For example, four parts with two
     * exact, one close and one unmatched score 2.75/4 = 0.6875. The score divides by a's size, so
     * it is not symmetric. Box positions are never compared.
     */
    private static double overlap(List<ModelPart> a, List<ModelPart> b) {
        if (a.isEmpty() || b.isEmpty()) return 0;
        double total = 0;
        for (ModelPart pa : a) {
            double best = 0;
            for (ModelPart pb : b) {
                if (pa.sprite != pb.sprite || pa.tintIndex != pb.tintIndex) continue;
                boolean color = pa.color == pb.color, uv = pa.uv == pb.uv;
                if (color && uv) best = 1D;
                else if (color && uvClose(pa.uv, pb.uv)) best = Math.max(best, 0.75D);
                if (best == 1D) break;
            }
            total += best;
        }
        return total / a.size();
    }

    private CableVisual() {
    }

    /**
     * Resolves the energy lane from the recorded model parts first, then from the baked quads.
     * Ambiguity yields no line.
     */
    public static double[] resolveRenderedLine(Level level, BlockPos pos, Direction dir, double t) {
        // Recorded parts and baked parts are tried separately here, never merged, and the baked
        // parts are used only when the recorded ones decide nothing.
        if (level == null || !level.m_5776_() || !level.m_46805_(pos)) return null;
        BlockEntity be = level.m_7702_(pos);
        if (be == null || be.m_58901_() || !hasEnergyCapability(be)) return null;
        List<ModelPart> modelParts = modelParts(be);
        double[] modelLine = lineFromParts(level, pos, dir, t, modelParts, true);
        if (modelLine != null) return modelLine;
        List<ModelPart> parts = bakedParts(level, pos);
        return lineFromParts(level, pos, dir, t, parts, false);
    }

    private static double[] lineFromParts(Level level, BlockPos pos, Direction dir, double t,
                                          List<ModelPart> parts, boolean exactEdges) {
        // At least two parts and two to twelve lanes are needed. The visited map starts with this
        // block's cell, which spreadVisit expects to find.
        if (parts.size() < 2) return null;
        List<Lane> lanes = buildLanes(parts, dir);
        if (lanes.size() < 2 || lanes.size() > 12) return null;
        double[] fe = new double[lanes.size()];
        double[] fo = new double[lanes.size()];
        Map<BlockPos, CableCell> visited = new HashMap<>();
        visited.put(pos, new CableCell(level.m_7702_(pos), lanes));
        int branches = spreadVisit(level, pos, dir, exactEdges, visited, fe, fo);
        // No branch evidence at all: nothing to decide.
        if (branches == 0) return null;
        int bestIndex = pickBranchLane(fe, fo);
        if (bestIndex < 0) return null;
        Lane chosen = lanes.get(bestIndex);
        double inset = Math.max(0.0D, Math.min(0.5D, t * 0.5D));
        double a = Math.max(inset, Math.min(1.0D - inset, chosen.centerA));
        double b = Math.max(inset, Math.min(1.0D - inset, chosen.centerB));
        double depth = chosen.depth;
        if (!Double.isFinite(a) || !Double.isFinite(b) || !Double.isFinite(depth)) return null;
        return new double[]{Math.max(0.0D, Math.min(1.0D, depth + EDGE_EPS)), a - 0.5D, b - 0.5D};
    }

    /**
     * Each lane's value is its energy score minus 1.5 times its other-channel score. The best must
     * reach 0.18, and the runner-up must stay under 0.8 of it. For example, fe = [0.5, 0.2] and fo
     * = [0, 0.1] give 0.5 and 0.05, so lane 0 wins.
     */
    private static int pickBranchLane(double[] fe, double[] fo) {
        int bestIndex = -1; double bestF = 0, secondF = 0;
        for (int i = 0; i < fe.length; i++) {
            // Non-energy evidence weighs against a lane.
            double value = fe[i] - fo[i] * 1.5D;
            if (value > bestF + EPS) { secondF = bestF; bestF = value; bestIndex = i; }
            else if (value > secondF) secondF = value;
        }
        if (bestIndex >= 0 && bestF >= 0.18D && secondF < bestF * 0.8D) return bestIndex;
        if (fe.length == 2) {
            // With two lanes, a lane clearly claimed by another channel leaves the other one.
            int fluidSuspect = (fo[0] > fe[0] * 1.5D && fo[0] >= 0.18D) ? 0 : -1;
            int energySuspect = (fo[1] > fe[1] * 1.5D && fo[1] >= 0.18D) ? 1 : -1;
            if (fluidSuspect == 0 && energySuspect < 0 && fo[1] < fo[0] * 0.4D) return 1;
            if (energySuspect == 1 && fluidSuspect < 0 && fo[0] < fo[1] * 0.4D) return 0;
        }
        return -1;
    }

    /** Returns how many branch contacts were scored, energy and non-energy alike. */
    private static int spreadVisit(Level level, BlockPos start, Direction dir, boolean exactEdges,
                                   Map<BlockPos, CableCell> visited, double[] fe, double[] fo) {
        ArrayDeque<SearchEntry> queue = new ArrayDeque<>();
        Set<VisitedEntry> seen = new HashSet<>();
        CableCell startCell = visited.get(start);
        for (int i = 0; i < startCell.lanes.size(); i++) {
            SearchEntry root = new SearchEntry(start, i, i, 0);
            queue.addLast(root);
            seen.add(new VisitedEntry(start, i, i));
        }
        int processed = 0, branches = 0;
        while (!queue.isEmpty() && processed++ < MAX_STEPS) {
            SearchEntry current = queue.removeFirst();
            if (current.steps >= MAX_DEPTH) continue;
            CableCell currentCell = visited.get(current.pos);
            if (currentCell == null || current.laneIndex >= currentCell.lanes.size()) continue;
            Lane currentLane = currentCell.lanes.get(current.laneIndex);
            for (Direction side : Direction.values()) {
                BlockPos nextPos = current.pos.m_121945_(side);
                if (nextPos.equals(start.m_121945_(dir.m_122424_())) || !level.m_46805_(nextPos)) continue;
                if (!reachable(currentLane, side)) continue;
                CableCell nextCell = visited.get(nextPos);
                if (nextCell == null) {
                    // The visited map is a cost bound: never expand once it is full.
                    if (visited.size() >= MAX_VISITED) continue;
                    nextCell = cellAt(level, nextPos, dir, exactEdges);
                    if (nextCell == null) continue;
                    visited.put(nextPos, nextCell);
                }
                boolean bothEnergy = hasEnergySide(currentCell.blockEntity, side)
                        && hasEnergySide(nextCell.blockEntity, side.m_122424_());
                boolean bothFluid = hasFluidSide(currentCell.blockEntity, side)
                        && hasFluidSide(nextCell.blockEntity, side.m_122424_());
                boolean bothItem = hasItemSide(currentCell.blockEntity, side)
                        && hasItemSide(nextCell.blockEntity, side.m_122424_());
                if (!bothEnergy && !bothFluid && !bothItem) continue;
                double currentFace = faceDistance(currentLane, side);
                if (nextCell.lanes.isEmpty()) {
                    // A visible dead-end identifies only the selected lane of a single-edge cable.
                    if (currentCell.lanes.size() == 1 && currentFace <= NEAR
                            && ((bothEnergy ? 1 : 0) + (bothFluid ? 1 : 0) + (bothItem ? 1 : 0)) == 1
                            && touchesFace(level, nextPos, side.m_122424_(), currentLane)) {
                        // Dead-end value: half of (1 - face/SNAP), divided by (steps + 1). A face
                        // distance of 1/32 at step 0 gives (1 - 0.25) * 0.5 = 0.375.
                        double value = (1D - currentFace / SNAP) * 0.5D;
                        value /= current.steps + 1D;
                        if (bothEnergy) fe[current.origin] = Math.max(fe[current.origin], value);
                        else fo[current.origin] = Math.max(fo[current.origin], value);
                        branches++;
                    }
                    continue;
                }
                for (int i = 0; i < nextCell.lanes.size(); i++) {
                    Lane local = nextCell.lanes.get(i);
                    double opposite = faceDistance(local, side.m_122424_());
                    if (opposite > NEAR || currentFace > NEAR) continue;
                    if (!alignedOnAxis(currentLane, local, side.m_122434_())) continue;
                    // The lateral check is strict only when the side shares both energy and fluid,
                    // since only then is the lane pairing in doubt.
                    if (!lateralOk(currentLane, local, dir, side, bothEnergy && bothFluid)) continue;
                    // Faces at distances 1/32 and 0 at step 0 give 1 - 0.25 = 0.75. One hop
                    // further gives 0.375.
                    double value = 1D - Math.max(opposite, currentFace) / SNAP;
                    value /= current.steps + 1D;
                    int kinds = (bothEnergy ? 1 : 0) + (bothFluid ? 1 : 0) + (bothItem ? 1 : 0);
                    if (kinds == 1) {
                        if (bothEnergy) fe[current.origin] = Math.max(fe[current.origin], value);
                        else fo[current.origin] = Math.max(fo[current.origin], value);
                        branches++;
                        continue;
                    }
                    VisitedEntry key = new VisitedEntry(nextPos, i, current.origin);
                    if (seen.add(key)) queue.addLast(new SearchEntry(nextPos, i, current.origin, current.steps + 1));
                }
            }
        }
        return branches;
    }

    /**
     * Rejects cables, removed block entities and blocks with neither energy nor fluid capability.
     * The lanes are built from the merged parts along dir.
     */
    private static CableCell cellAt(Level level, BlockPos pos, Direction dir, boolean exactEdges) {
        BlockEntity be = level.m_7702_(pos);
        if (be == null || be.m_58901_() || be instanceof CableBE) return null;
        // Only blocks carrying energy or fluid take part.
        boolean energy = hasEnergyCapability(be);
        boolean fluid = hasFluidCapability(be);
        if (!energy && !fluid) return null;
        List<ModelPart> parts = collectParts(level, pos, dir);
        return new CableCell(be, buildLanes(parts, dir));
    }

    /**
     * A lane reaches a side when one of its parts comes within SIDE_REACH of that face.
     */
    private static boolean reachable(Lane lane, Direction side) {
        return faceDistance(lane, side) <= SIDE_REACH;
    }

    /**
     * The smallest gap between the face and any part of the lane, never negative. A part with maxX
     * 0.9 is 0.1 from EAST, so it reaches that face but is not NEAR it. A lane with no parts
     * returns infinity.
     */
    private static double faceDistance(Lane lane, Direction side) {
        double best = Double.POSITIVE_INFINITY;
        for (ModelPart part : lane.parts) {
            double raw = switch (side) {
                case WEST -> part.minX;
                case EAST -> 1.0D - part.maxX;
                case DOWN -> part.minY;
                case UP -> 1.0D - part.maxY;
                case NORTH -> part.minZ;
                case SOUTH -> 1.0D - part.maxZ;
            };
            best = Math.min(best, Math.max(0.0D, raw));
        }
        return best;
    }

    /**
     * Checks whether a box of the block shape at {@code pos} lies near the given face and overlaps
     * one of the lane's parts across it.
     */
    private static boolean touchesFace(Level level, BlockPos pos, Direction side, Lane sourceLane) {
        BlockState state = level.m_8055_(pos);
        VoxelShape shape = state.m_60808_(level, pos);
        if (shape.m_83281_()) return false;
        for (AABB box : shape.m_83299_()) {
            double distance = switch (side) {
                case WEST -> box.f_82288_;
                case EAST -> 1.0D - box.f_82291_;
                case DOWN -> box.f_82289_;
                case UP -> 1.0D - box.f_82292_;
                case NORTH -> box.f_82290_;
                case SOUTH -> 1.0D - box.f_82293_;
            };
            if (distance > SIDE_REACH) continue;
            for (ModelPart part : sourceLane.parts) {
                // The cross-section test uses the two axes perpendicular to the face's axis, each
                // with TOUCH_EPS slack.
                boolean touching = switch (side.m_122434_()) {
                    case X -> overlapRange(part.minY, part.maxY, box.f_82289_, box.f_82292_)
                            && overlapRange(part.minZ, part.maxZ, box.f_82290_, box.f_82293_);
                    case Y -> overlapRange(part.minX, part.maxX, box.f_82288_, box.f_82291_)
                            && overlapRange(part.minZ, part.maxZ, box.f_82290_, box.f_82293_);
                    case Z -> overlapRange(part.minX, part.maxX, box.f_82288_, box.f_82291_)
                            && overlapRange(part.minY, part.maxY, box.f_82289_, box.f_82292_);
                };
                if (touching) return true;
            }
        }
        return false;
    }

    /**
     * Without ambiguity any lane pairing is allowed. Otherwise the centers must lie within SNAP
     * when the side is on dir's axis, and within SIDE_REACH across it. Both centers come from
     * lanes grouped along dir.
     */
    private static boolean lateralOk(Lane source, Lane neighbor, Direction sourceDir, Direction side, boolean ambiguous) {
        if (!ambiguous) return true;
        double a = source.centerA - neighbor.centerA;
        double b = source.centerB - neighbor.centerB;
        double distance = Math.hypot(a, b);
        double allowed = side.m_122434_() == sourceDir.m_122434_() ? SNAP : SIDE_REACH;
        return distance <= allowed + EPS;
    }

    /**
     * True when some pair of parts overlaps on both axes perpendicular to the given axis, so they
     * line up when seen along that axis.
     */
    private static boolean alignedOnAxis(Lane source, Lane neighbor, Direction.Axis axis) {
        for (ModelPart a : source.parts) {
            for (ModelPart b : neighbor.parts) {
                boolean aligned = switch (axis) {
                    case X -> overlapRange(a.minY, a.maxY, b.minY, b.maxY)
                            && overlapRange(a.minZ, a.maxZ, b.minZ, b.maxZ);
                    case Y -> overlapRange(a.minX, a.maxX, b.minX, b.maxX)
                            && overlapRange(a.minZ, a.maxZ, b.minZ, b.maxZ);
                    case Z -> overlapRange(a.minX, a.maxX, b.minX, b.maxX)
                            && overlapRange(a.minY, a.maxY, b.minY, b.maxY);
                };
                if (aligned) return true;
            }
        }
        return false;
    }

    /**
     * Closed intervals with 1/32 slack. For example, [0, 0.25] and [0.27, 0.5] count as
     * overlapping.
     */
    private static boolean overlapRange(double min1, double max1, double min2, double max2) {
        return min1 <= max2 + TOUCH_EPS && max1 + TOUCH_EPS >= min2;
    }

    /**
     * A queued lane in spreadVisit: position, lane index, the source lane it descends from, and
     * its hop count.
     */
    private record SearchEntry(BlockPos pos, int laneIndex, int origin, int steps) {
    }

    /**
     * De-duplication key for spreadVisit. It includes the origin, like VisitKey.
     */
    private record VisitedEntry(BlockPos pos, int laneIndex, int origin) {
    }

    /**
     * A walked block with its lanes. The block entity supplies side capability checks.
     */
    private record CableCell(BlockEntity blockEntity, List<Lane> lanes) {
    }

    /**
     * Keeps parts at least SNAP long along the side's axis, at most 0.6875 wide across it, and
     * with depth of at most 0.5. It sorts them by A, B and depth so the grouping is deterministic,
     * and each part joins the nearest lane that accepts it or starts a new lane. A and B are the
     * other two axes: Y/Z for X, X/Z for Y, X/Y for Z.
     */
    private static List<Lane> buildLanes(List<ModelPart> parts, Direction side) {
        List<ModelPart> structure = new ArrayList<>();
        for (ModelPart part : parts) {
            if (part.isValid() && part.extent(side) >= SNAP && part.widthA(side) <= 0.6875D
                    && part.widthB(side) <= 0.6875D && part.depth(side) <= 0.5D) structure.add(part);
        }
        structure.sort(Comparator.comparingDouble((ModelPart p) -> p.centerA(side))
                .thenComparingDouble(p -> p.centerB(side)).thenComparingDouble(p -> p.depth(side)));
        List<Lane> lanes = new ArrayList<>();
        for (ModelPart part : structure) {
            Lane target = null; double bestDistance = Double.POSITIVE_INFINITY;
            for (Lane lane : lanes) {
                if (!lane.accepts(part, side)) continue;
                double d = Math.hypot(lane.centerA - part.centerA(side), lane.centerB - part.centerB(side));
                if (d < bestDistance) {
                    bestDistance = d;
                    target = lane;
                }
            }
            if (target == null) {
                target = new Lane(part.centerA(side), part.centerB(side), part.depth(side));
                lanes.add(target);
            }
            target.add(part, side);
        }
        return lanes;
    }

    /**
     * Merges the recorded model parts of the block entity with the baked-quad parts, skipping baked
     * lanes that duplicate a recorded one.
     */
    private static List<ModelPart> collectParts(Level level, BlockPos pos, Direction dir) {
        BlockEntity be = level.m_7702_(pos);
        List<ModelPart> modelParts = be == null ? List.of() : modelParts(be);
        List<ModelPart> bakedParts = bakedParts(level, pos);
        if (modelParts.isEmpty()) return bakedParts;
        if (bakedParts.isEmpty()) return modelParts;
        List<Lane> modelLanes = buildLanes(modelParts, dir);
        List<Lane> bakedLanes = buildLanes(bakedParts, dir);
        if (modelLanes.isEmpty()) return bakedParts;
        if (bakedLanes.isEmpty()) return modelParts;
        List<ModelPart> merged = new ArrayList<>(modelParts);
        for (Lane bakedLane : bakedLanes) {
            boolean duplicate = false;
            for (Lane modelLane : modelLanes) {
                if (Math.hypot(bakedLane.centerA - modelLane.centerA, bakedLane.centerB - modelLane.centerB) <= NEAR
                        && Math.abs(bakedLane.depth - modelLane.depth) <= SIDE_REACH) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate && merged.size() + bakedLane.parts.size() <= MAX_PARTS) merged.addAll(bakedLane.parts);
        }
        return merged;
    }

    /**
     * A recorded quad becomes a part whose sprite slot holds its RenderType, with tint 0 and the
     * low 16 bits of texU and texV packed as the UV key. Because the sprite is compared by
     * reference, these parts never match baked parts whose sprite slot holds a TextureAtlasSprite.
     * A null, empty or oversized list, or reaching MAX_PARTS, gives an empty list.
     */
    private static List<ModelPart> modelParts(BlockEntity be) {
        List<CableRender.RecordedQuad> quads = CableRender.getRecordedQuads(be);
        if (quads == null || quads.isEmpty() || quads.size() > MAX_QUADS) return List.of();
        List<ModelPart> parts = new ArrayList<>();
        for (CableRender.RecordedQuad quad : quads) {
            ModelPart part = new ModelPart(quad.renderType(), quad.color(), 0,
                    ((quad.texU() & 0xffff) << 16) | (quad.texV() & 0xffff), quad.minX(), quad.minY(), quad.minZ(),
                    quad.maxX(), quad.maxY(), quad.maxZ());
            addPart(parts, part);
            if (parts.size() >= MAX_PARTS) return List.of();
        }
        return parts;
    }

    /**
     * The model data is built from the block entity's data, or EMPTY without one, and the random
     * source is seeded from the position so the quads are repeatable. The pass with no layer comes
     * first, and per-render-type layers are queried only if it yields nothing. Any pass over a cap
     * gives an empty list.
     */
    private static List<ModelPart> bakedParts(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        BakedModel model = Minecraft.m_91087_().m_91289_().m_110910_(state);
        BlockEntity be = level.m_7702_(pos);
        ModelData base = be == null ? ModelData.EMPTY : be.getModelData();
        ModelData data = model.getModelData(level, pos, state, base);
        RandomSource random = RandomSource.m_216335_(pos.m_121878_());
        List<ModelPart> parts = new ArrayList<>();
        int seen = collectQuads(model, state, data, random, null, pos, parts);
        if (seen < 0) return List.of();
        if (!parts.isEmpty()) return parts;
        for (RenderType layer : model.getRenderTypes(state, random, data)) {
            seen = collectQuads(model, state, data, random, layer, pos, parts);
            if (seen < 0) return List.of();
        }
        return parts;
    }

    /**
     * Index -1 queries the quads with no cull face, and 0 to 5 the six faces. The random source is
     * reseeded before each query so every face sees the same sequence. seen counts every quad of
     * this call, including skipped ones.
     */
    private static int collectQuads(BakedModel model, BlockState state, ModelData data,
                                    RandomSource random, RenderType layer, BlockPos pos,
                                    List<ModelPart> parts) {
        int seen = 0;
        for (int faceIndex = -1; faceIndex < 6; faceIndex++) {
            Direction cullFace = faceIndex < 0 ? null : Direction.m_122376_(faceIndex);
            random.m_188584_(pos.m_121878_());
            for (BakedQuad quad : model.getQuads(state, cullFace, random, data, layer)) {
                if (++seen > MAX_QUADS) return -1;
                int[] vertices = quad.m_111303_();
                // Four vertices with at least 8 ints each are needed. Position floats are read at
                // offsets 0 to 2 and texture floats at 4 and 5 of each vertex, and the int at
                // offset 3 of the first vertex is used as the color.
                if (vertices.length < 32 || vertices.length % 4 != 0) continue;
                int stride = vertices.length / 4;
                if (stride < 8) continue;
                double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
                double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
                float uSum = 0.0F, vSum = 0.0F;
                for (int vertex = 0; vertex < 4; vertex++) {
                    int offset = vertex * stride;
                    double x = Float.intBitsToFloat(vertices[offset]);
                    double y = Float.intBitsToFloat(vertices[offset + 1]);
                    double z = Float.intBitsToFloat(vertices[offset + 2]);
                    minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
                    maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
                    uSum += Float.intBitsToFloat(vertices[offset + 4]);
                    vSum += Float.intBitsToFloat(vertices[offset + 5]);
                }
                TextureAtlasSprite sprite = quad.m_173410_();
                // The UV key packs the sums of the four u and v values, times 16 and rounded, into
                // two 16-bit halves. A u sum of 1.5 becomes 24.
                int uv = ((Math.round(uSum * 16.0F) & 0xffff) << 16) | (Math.round(vSum * 16.0F) & 0xffff);
                addPart(parts, new ModelPart(sprite, vertices[3], quad.m_111305_(), uv,
                        minX, minY, minZ, maxX, maxY, maxZ));
                if (parts.size() >= MAX_PARTS) return -1;
            }
        }
        return seen;
    }

    /**
     * Invalid parts are dropped. A part joins the first existing part that has the same look,
     * overlaps it within EDGE_EPS and has its center within SIDE_REACH on every axis. The existing
     * box then grows to the union, so the list keeps its order and size.
     */
    private static void addPart(List<ModelPart> parts, ModelPart next) {
        if (!next.isValid() || parts.size() >= MAX_PARTS) return;
        for (ModelPart part : parts) {
            if (part.sprite == next.sprite && part.color == next.color && part.tintIndex == next.tintIndex
                    && (part.uv == next.uv || uvClose(part.uv, next.uv))
                    && part.overlaps(next) && part.sameExtent(next)) {
                part.mergeFrom(next);
                return;
            }
        }
        parts.add(next);
    }

    /**
     * The halves are read back as signed shorts, and each coordinate may differ by at most 4. Keys
     * 24 and 27 in both halves count as close.
     */
    private static boolean uvClose(int left, int right) {
        int lu = (short) (left >>> 16), lv = (short) left;
        int ru = (short) (right >>> 16), rv = (short) right;
        return Math.abs(lu - ru) <= 4 && Math.abs(lv - rv) <= 4;
    }

    /**
     * An axis-aligned box with a look: sprite (a RenderType or TextureAtlasSprite, compared by
     * reference), color, tint and UV key. The bounds are mutable only so that addPart can merge.
     */
    private static final class ModelPart {
        private final Object sprite;
        private final int color, tintIndex, uv;
        private double minX, minY, minZ, maxX, maxY, maxZ;

        private ModelPart(Object sprite, int color, int tintIndex, int uv,
                          double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            this.sprite = sprite;
            this.color = color;
            this.tintIndex = tintIndex;
            this.uv = uv;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        private boolean isValid() {
            if (!Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(minZ)
                    || !Double.isFinite(maxX) || !Double.isFinite(maxY) || !Double.isFinite(maxZ)) return false;
            // Bounds must be finite, ordered, and inside the unit cube widened by a quarter block
            // on every side.
            if (maxX < minX || maxY < minY || maxZ < minZ) return false;
            // A broad corruption guard, not a fixed-size cable geometry assumption.
            return minX >= -0.25D && minY >= -0.25D && minZ >= -0.25D
                    && maxX <= 1.25D && maxY <= 1.25D && maxZ <= 1.25D;
        }

        private boolean overlaps(ModelPart other) {
            return minX <= other.maxX + EDGE_EPS && maxX + EDGE_EPS >= other.minX
                    && minY <= other.maxY + EDGE_EPS && maxY + EDGE_EPS >= other.minY
                    && minZ <= other.maxZ + EDGE_EPS && maxZ + EDGE_EPS >= other.minZ;
        }

        /**
         * Compares box centers, not sizes: the centers must differ by at most SIDE_REACH on each
         * axis. Centers 0.5 and 0.625 pass.
         */
        private boolean sameExtent(ModelPart other) {
            double dx = Math.abs(minX + maxX - (other.minX + other.maxX)) * 0.5D;
            double dy = Math.abs(minY + maxY - (other.minY + other.maxY)) * 0.5D;
            double dz = Math.abs(minZ + maxZ - (other.minZ + other.maxZ)) * 0.5D;
            int misses = 0;
            if (dx > SIDE_REACH) misses++;
            if (dy > SIDE_REACH) misses++;
            if (dz > SIDE_REACH) misses++;
            return misses == 0;
        }

        private void mergeFrom(ModelPart other) {
            minX = Math.min(minX, other.minX);
            minY = Math.min(minY, other.minY);
            minZ = Math.min(minZ, other.minZ);
            maxX = Math.max(maxX, other.maxX);
            maxY = Math.max(maxY, other.maxY);
            maxZ = Math.max(maxZ, other.maxZ);
        }

        /**
         * A and B are the two axes perpendicular to the side's axis, in the same mapping as
         * centerA and centerB.
         */
        private double minA(Direction side) { return side.m_122434_() == Direction.Axis.X ? minY : minX; }
        private double maxA(Direction side) { return side.m_122434_() == Direction.Axis.X ? maxY : maxX; }
        private double minB(Direction side) { return side.m_122434_() == Direction.Axis.Z ? minY : minZ; }
        private double maxB(Direction side) { return side.m_122434_() == Direction.Axis.Z ? maxY : maxZ; }

        /**
         * Length of the box along the side's own axis. buildLanes requires at least SNAP.
         */
        private double extent(Direction side) {
            return switch (side.m_122434_()) {
                case X -> maxX - minX;
                case Y -> maxY - minY;
                case Z -> maxZ - minZ;
            };
        }

        /**
         * Box width on the A axis, that is Y for X sides and X otherwise.
         */
        private double widthA(Direction side) {
            return switch (side.m_122434_()) {
                case X -> maxY - minY;
                case Y, Z -> maxX - minX;
            };
        }

        /**
         * Box width on the B axis, that is Z for X and Y sides and Y for Z sides.
         */
        private double widthB(Direction side) {
            return switch (side.m_122434_()) {
                case X, Y -> maxZ - minZ;
                case Z -> maxY - minY;
            };
        }

        private double centerA(Direction side) {
            return switch (side.m_122434_()) {
                case X -> (minY + maxY) * 0.5D;
                case Y, Z -> (minX + maxX) * 0.5D;
            };
        }

        private double centerB(Direction side) {
            return switch (side.m_122434_()) {
                case X, Y -> (minZ + maxZ) * 0.5D;
                case Z -> (minY + maxY) * 0.5D;
            };
        }

        /**
         * The gap between the box and the block face at the other end of the side's axis. For WEST
         * it is 1 - maxX, so maxX 0.8 gives 0.2. Negative gaps become 0.
         */
        private double depth(Direction side) {
            return switch (side) {
                case WEST -> Math.max(0.0D, 1.0D - maxX);
                case EAST -> Math.max(0.0D, minX);
                case DOWN -> Math.max(0.0D, 1.0D - maxY);
                case UP -> Math.max(0.0D, minY);
                case NORTH -> Math.max(0.0D, 1.0D - maxZ);
                case SOUTH -> Math.max(0.0D, minZ);
            };
        }
    }

    /**
     * A group of parts that share a position across dir. The bounds start empty and widen with
     * each add, the centers are recomputed from those bounds, and depth is the smallest depth
     * among the parts.
     */
    private static final class Lane {
        private double centerA, centerB, depth;
        private double minA = Double.POSITIVE_INFINITY, minB = Double.POSITIVE_INFINITY;
        private double maxA = Double.NEGATIVE_INFINITY, maxB = Double.NEGATIVE_INFINITY;
        private final List<ModelPart> parts = new ArrayList<>();

        private Lane(double a, double b, double depth) {
            this.centerA = a;
            this.centerB = b;
            this.depth = depth;
        }

        /**
         * The widened lane must stay within LANE_SPAN on both axes, with centers within LANE_GAP.
         * A part that looks like one already in the lane joins. Any other part must sit within
         * min(NEAR, half of the smaller of lane width and part width). A lane 0.25 wide and a part
         * 0.1 wide allow 0.05.
         */
        private boolean accepts(ModelPart part, Direction side) {
            double nextMinA = Math.min(minA, part.minA(side));
            double nextMaxA = Math.max(maxA, part.maxA(side));
            double nextMinB = Math.min(minB, part.minB(side));
            double nextMaxB = Math.max(maxB, part.maxB(side));
            double centerDistance = Math.hypot(centerA - part.centerA(side), centerB - part.centerB(side));
            if (nextMaxA - nextMinA > LANE_SPAN || nextMaxB - nextMinB > LANE_SPAN
                    || centerDistance > LANE_GAP) return false;
            for (ModelPart original : parts) if (matchesPart(original, part)) return true;
            double laneExtent = Math.max(maxA - minA, maxB - minB);
            double partExtent = Math.max(part.widthA(side), part.widthB(side));
            // A part that matches only by position must sit close to the lane center.
            return centerDistance <= Math.min(NEAR, Math.min(laneExtent, partExtent) * 0.5D);
        }

        /**
         * Must follow construction before accepts is called, since the bounds are infinite until
         * the first part is added.
         */
        private void add(ModelPart part, Direction side) {
            minA = Math.min(minA, part.minA(side));
            maxA = Math.max(maxA, part.maxA(side));
            minB = Math.min(minB, part.minB(side));
            maxB = Math.max(maxB, part.maxB(side));
            centerA = (minA + maxA) * 0.5D;
            centerB = (minB + maxB) * 0.5D;
            depth = Math.min(depth, part.depth(side));
            parts.add(part);
        }
    }

    // ----- Capability corroboration -----

    private static boolean hasEnergyCapability(BlockEntity be) {
        // True for the unsided query (null side) or for any of the six sides.
        if (be.getCapability(ForgeCapabilities.ENERGY, null).isPresent()) return true;
        for (Direction d : Direction.values()) if (hasEnergySide(be, d)) return true;
        return false;
    }

    private static boolean hasFluidCapability(BlockEntity be) {
        if (be.getCapability(ForgeCapabilities.FLUID_HANDLER, null).isPresent()) return true;
        for (Direction d : Direction.values()) if (hasFluidSide(be, d)) return true;
        return false;
    }

    private static boolean hasEnergySide(BlockEntity be, Direction d) {
        // Present only when the block entity offers energy on exactly this side.
        return be.getCapability(ForgeCapabilities.ENERGY, d).isPresent();
    }

    private static boolean hasFluidSide(BlockEntity be, Direction d) {
        return be.getCapability(ForgeCapabilities.FLUID_HANDLER, d).isPresent();
    }

    private static boolean hasItemCapability(BlockEntity be) {
        if (be.getCapability(ForgeCapabilities.ITEM_HANDLER, null).isPresent()) return true;
        for (Direction d : Direction.values()) if (hasItemSide(be, d)) return true;
        return false;
    }

    private static boolean hasItemSide(BlockEntity be, Direction d) {
        return be.getCapability(ForgeCapabilities.ITEM_HANDLER, d).isPresent();
    }

    // ---- Global scanner ----------------------------------------------------

    /**
     * Client-side, budgeted scan of the Ender IO conduits around the player, remembering their
     * capability masks and rendered parts.
     */
    private static final int SCAN_RADIUS = 20, MAX_BLOCK_ENTITIES = 128;

    private record ConduitSnapshot(ResourceKey<Level> dimension, BlockPos pos, Block block, int mask,
                                   List<ModelPart> parts, List<ModelPart> energyOnlyParts,
                                   List<ModelPart> remainingParts, long gameTime) {
    }

    /** Last seen capability mask and parts per conduit. */
    private static final Map<BlockEntity, ConduitSnapshot> snapshots = Collections.synchronizedMap(new WeakHashMap<>());

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent e) {
        // Runs once per client tick at its end, and only with both a level and a player present.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        Level level = mc.f_91073_;
        if (level == null || mc.f_91074_ == null) return;
        // Scan only every fourth tick.
        if (Math.floorMod(level.m_46467_(), 4L) != 0L) return;

        BlockPos center = mc.f_91074_.m_20183_();
        // Block to chunk coordinates by shifting right 4. A player at x = 5 covers chunks -1 to 1,
        // since (5 - 20) >> 4 is -1 and 25 >> 4 is 1.
        int minChunkX = (center.m_123341_() - SCAN_RADIUS) >> 4, maxChunkX = (center.m_123341_() + SCAN_RADIUS) >> 4;
        int minChunkZ = (center.m_123343_() - SCAN_RADIUS) >> 4, maxChunkZ = (center.m_123343_() + SCAN_RADIUS) >> 4;
        int visited = 0;
        for (int chunkX = minChunkX; chunkX <= maxChunkX && visited < MAX_BLOCK_ENTITIES; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ && visited < MAX_BLOCK_ENTITIES; chunkZ++) {
                LevelChunk chunk = level.m_7726_().m_62227_(chunkX, chunkZ, false);
                if (chunk == null) continue;
                // Iterates a copy of the chunk's block entities. The visited budget counts only
                // conduits that pass every filter and expose some channel, not all block entities.
                for (BlockEntity be : new ArrayList<>(chunk.m_62954_().values())) {
                    if (visited >= MAX_BLOCK_ENTITIES) break;
                    if (!CableBE.isEnderIOConduit(be)) continue;
                    BlockPos pos = be.m_58899_();
                    // The chunk loop covers a square, and this trims it to a cube of SCAN_RADIUS
                    // on all three axes.
                    if (Math.abs(pos.m_123341_() - center.m_123341_()) > SCAN_RADIUS
                            || Math.abs(pos.m_123342_() - center.m_123342_()) > SCAN_RADIUS
                            || Math.abs(pos.m_123343_() - center.m_123343_()) > SCAN_RADIUS) {
                        continue;
                    }
                    if (!CableBE.isCompactShape(level.m_8055_(pos).m_60808_(level, pos))) {
                        continue;
                    }
                    // Mask bits: 1 for energy, 2 for fluid, 4 for item.
                    int mask = (hasEnergyCapability(be) ? 1 : 0)
                            | (hasFluidCapability(be) ? 2 : 0)
                            | (hasItemCapability(be) ? 4 : 0);
                    if (mask == 0) continue;
                    visited++;
                    updateSnapshot(level, be, mask);
                }
            }
        }
    }

    /**
     * A snapshot with a stale dimension, position or block is treated as absent. An unchanged mask
     * with no unresolved remainder is left alone for 16 ticks.
     */
    private static void updateSnapshot(Level level, BlockEntity be, int mask) {
        BlockPos pos = be.m_58899_();
        Block block = level.m_8055_(pos).m_60734_();
        ConduitSnapshot old;
        synchronized (snapshots) { old = snapshots.get(be); }
        if (old != null && (!old.dimension.equals(level.m_46472_()) || !old.pos.equals(pos)
                || old.block != block)) {
            old = null;
        }
        if (old != null && old.mask == mask && old.remainingParts == null
                && level.m_46467_() - old.gameTime < 16L) {
            return;
        }

        // Parts are always collected along NORTH, so snapshots compare with each other regardless
        // of the asker's direction.
        List<ModelPart> parts = collectParts(level, pos, Direction.NORTH);
        if (parts.isEmpty()) return;
        List<ModelPart> energyOnlyParts = null, remainingParts = null;
        // An energy-only conduit's parts are all energy parts. For a mixed conduit, the parts of a
        // previous energy-less snapshot, or a carried remainder, are subtracted. Subtraction needs
        // the same look and every bound within NEAR. For example, 6 old fluid parts against 9 new
        // parts leave 3 energy-only parts. A residue that is empty or whole keeps remainingParts,
        // which forces a retry on the next scan.
        if ((mask & 1) != 0) {
            if ((mask & (2 | 4)) == 0) {
                energyOnlyParts = parts;
            } else if (old != null) {
                if ((old.mask & 1) == 0 && (old.mask & (2 | 4)) != 0) {
                    // The previous snapshot had no energy: its parts belong to the other channels.
                    remainingParts = old.parts;
                } else if (old.remainingParts != null) {
                    remainingParts = old.remainingParts;
                } else if (old.energyOnlyParts != null) {
                    energyOnlyParts = old.energyOnlyParts;
                }
                if (remainingParts != null) {
                    List<ModelPart> energy = new ArrayList<>();
                    for (ModelPart part : parts) {
                        boolean foreign = false;
                        for (ModelPart known : remainingParts) {
                            if (known.sprite == part.sprite && known.tintIndex == part.tintIndex
                                    && known.color == part.color && known.uv == part.uv
                                    && Math.abs(known.minX - part.minX) < NEAR
                                    && Math.abs(known.minY - part.minY) < NEAR
                                    && Math.abs(known.minZ - part.minZ) < NEAR
                                    && Math.abs(known.maxX - part.maxX) < NEAR
                                    && Math.abs(known.maxY - part.maxY) < NEAR
                                    && Math.abs(known.maxZ - part.maxZ) < NEAR) {
                                foreign = true; break;
                            }
                        }
                        if (!foreign) energy.add(part);
                    }
                    // Keep the residue only when it is a proper, non-empty subset of the parts.
                    if (!energy.isEmpty() && energy.size() < parts.size()) {
                        energyOnlyParts = List.copyOf(energy);
                        remainingParts = null;
                    }
                }
            }
        }
        ConduitSnapshot next = new ConduitSnapshot(level.m_46472_(), pos.m_7949_(), block, mask,
                List.copyOf(parts), energyOnlyParts, remainingParts, level.m_46467_());
        synchronized (snapshots) { snapshots.put(be, next); }
    }

    /** Tries the remembered conduit snapshots first, then the conduit's own bundle data. */
    public static double[] resolveEnergyLine(Level level, BlockPos pos, Direction dir, double t) {
        double[] existing = historicalEnergyLine(level, pos, dir, t);
        return existing != null ? existing : localEnergyLine(level, pos, dir, t);
    }

    /**
     * The snapshot values are copied under the lock and scored outside it. Overlap compares only
     * looks, so any same-dimension single-channel conduit nearby contributes, and only the first
     * 128 in that dimension are counted.
     */
    private static double[] historicalEnergyLine(Level level, BlockPos pos, Direction dir, double t) {
        if (level == null || !level.m_5776_() || !level.m_46805_(pos)) return null;
        BlockEntity be = level.m_7702_(pos);
        if (be == null || be.m_58901_() || !hasEnergyCapability(be)) return null;
        List<Lane> lanes = buildLanes(collectParts(level, pos, dir), dir);
        if (lanes.size() < 2 || lanes.size() > 12) return null;
        ConduitSnapshot own;
        List<ConduitSnapshot> all;
        synchronized (snapshots) {
            own = snapshots.get(be);
            all = new ArrayList<>(snapshots.values());
        }
        if (own != null && (!own.dimension.equals(level.m_46472_()) || !own.pos.equals(pos)
                || own.block != level.m_8055_(pos).m_60734_())) {
            own = null;
        }
        List<ModelPart> ownEnergy = own == null ? null : own.energyOnlyParts;
        double[] energyScores = new double[lanes.size()];
        double[] otherScores = new double[lanes.size()];
        int counted = 0;
        for (ConduitSnapshot snapshot : all) {
            if (snapshot == null || !snapshot.dimension.equals(level.m_46472_()) || ++counted > MAX_BLOCK_ENTITIES) continue;
            // Only single-channel snapshots say which parts belong to which channel.
            boolean energyOnly = snapshot.mask == 1;
            boolean otherOnly = snapshot.mask == 2 || snapshot.mask == 4;
            if (!energyOnly && !otherOnly) continue;
            List<ModelPart> source = energyOnly ? snapshot.energyOnlyParts : snapshot.parts;
            if (source == null || source.isEmpty()) continue;
            for (int i = 0; i < lanes.size(); i++) {
                double score = overlap(source, lanes.get(i).parts);
                if (energyOnly) energyScores[i] = Math.max(energyScores[i], score);
                else otherScores[i] = Math.max(otherScores[i], score);
            }
        }
        if (ownEnergy != null && !ownEnergy.isEmpty()) {
            for (int i = 0; i < lanes.size(); i++) {
                energyScores[i] = Math.max(energyScores[i], overlap(ownEnergy, lanes.get(i).parts));
            }
        }
        int best = -1; double bs = 0, ss = 0;
        for (int i = 0; i < lanes.size(); i++) {
            // The energy score minus 0.6 times the other score. The winner also needs an energy
            // score of at least 0.7, a combined score of 0.45 and a lead of 0.25. Energy [0.9,
            // 0.2] and other [0.1, 0.8] give 0.84 and -0.28, so lane 0 wins.
            double s = energyScores[i] - otherScores[i] * 0.6D;
            if (s > bs + EPS) { ss = bs; bs = s; best = i; }
            else if (s > ss) ss = s;
        }
        if (best >= 0 && energyScores[best] >= 0.7D && bs >= 0.45D && bs - ss >= 0.25D) {
            return toLine(lanes.get(best), t);
        }
        // With two lanes, a lane clearly claimed by another channel leaves the other lane,
        // provided that lane's energy score is under half the claimer's score.
        if (lanes.size() == 2) {
            int other = pickLane(otherScores);
            if (other >= 0 && energyScores[1 - other] < otherScores[other] * 0.5D) {
                return toLine(lanes.get(1 - other), t);
            }
        }
        return null;
    }

    /**
     * Tells whether the given side of an Ender IO conduit bundle faces away from its energy lane,
     * so that a face there belongs to another channel.
     */
    public static boolean isNonEnergyFace(Level level, BlockPos pos, Direction direction) {
        // Only horizontal directions are answered. The block must be a conduit according to
        // CableBE.isEnderIOConduit.
        if (level == null || !level.m_5776_() || !level.m_46805_(pos) || direction.m_122434_() == Direction.Axis.Y) return false;
        BlockEntity source = level.m_7702_(pos);
        if (!CableBE.isEnderIOConduit(source)) return false;

        try {
            // Ender IO is reached only by reflection.
            Object bundle = source.getClass().getMethod("getBundle").invoke(source);
            if (bundle == null) return false;
            Object typeObject = bundle.getClass().getMethod("getTypes").invoke(bundle);
            if (!(typeObject instanceof List<?> types) || types.size() < 2) return false;
            Method getNode = null;
            for (Method candidate : bundle.getClass().getMethods()) {
                if (candidate.getName().equals("getNodeFor") && candidate.getParameterCount() == 1) {
                    getNode = candidate; break;
                }
            }
            if (getNode == null) return false;

            // The energy type is the first bundle type whose six-argument proxyCapability, called
            // with ENERGY, that type's conduit data and null sides, returns a present Optional.
            // Types without a node or data are skipped.
            Object energy = null;
            for (Object type : types) {
                if (type == null) continue;
                Object node = getNode.invoke(bundle, type);
                if (node == null) continue;
                Object data = node.getClass().getMethod("getConduitData").invoke(node);
                if (data == null) continue;
                for (Method method : type.getClass().getMethods()) {
                    if (!method.getName().equals("proxyCapability") || method.getParameterCount() != 6
                            || !method.getParameterTypes()[0].isInstance(ForgeCapabilities.ENERGY)
                            || !method.getParameterTypes()[1].isInstance(data)) continue;
                    Object proxy = method.invoke(type, ForgeCapabilities.ENERGY, data, level, pos, null, null);
                    if (proxy instanceof Optional<?> optional && optional.isPresent()) {
                        energy = type; break;
                    }
                }
                if (energy != null) break;
            }
            if (energy == null) return false;
            Method outgoing = bundle.getClass().getMethod("getConnectedTypes", Direction.class);

            // Prefer the largest connected side group containing the energy type; vertical sides win ties.
            int footprint = 1;
            int axisRank = -1;
            double energyA = 0, energyB = 0;
            List<?> networkTypes = null;
            Direction.Axis networkAxis = Direction.Axis.Y;
            int energyNetworkIndex = -1;
            for (Direction partitionSide : Direction.values()) {
                Object value = outgoing.invoke(bundle, partitionSide);
                if (!(value instanceof List<?> partitionTypes)) continue;
                int energyIndex = partitionTypes.indexOf(energy);
                if (energyIndex < 0 || partitionTypes.size() < 2) continue;
                int thisRank = partitionSide.m_122434_() == Direction.Axis.Y ? 1 : 0;
                // A larger connected group always replaces the current choice. An equal-sized
                // group replaces it only when moving from a horizontal side to a vertical one, so
                // among same-rank sides the first found stays.
                if (partitionTypes.size() < footprint || (partitionTypes.size() == footprint && thisRank <= axisRank)) continue;
                double[] local = localOffset(energyIndex, partitionTypes.size(), partitionSide.m_122434_());
                if (local == null) continue;
                footprint = partitionTypes.size();
                axisRank = thisRank;
                networkTypes = partitionTypes;
                networkAxis = partitionSide.m_122434_();
                energyNetworkIndex = energyIndex;
                energyA = local[0]; energyB = local[2];
            }
            if (Math.max(Math.abs(energyA), Math.abs(energyB)) < NEAR && footprint == 1) {
                // Fall back to the whole bundle, laid out along the last connected side's axis.
                int globalIndex = types.indexOf(energy);
                Direction.Axis globalAxis = Direction.Axis.Z;
                for (Direction side : Direction.values()) {
                    Object value = outgoing.invoke(bundle, side);
                    if (value instanceof List<?> partitionTypes && !partitionTypes.isEmpty()) {
                        globalAxis = side.m_122434_();
                    }
                }
                double[] local = localOffset(globalIndex, types.size(), globalAxis);
                if (local != null) {
                    networkTypes = types;
                    networkAxis = globalAxis;
                    energyNetworkIndex = globalIndex;
                    energyA = local[0]; energyB = local[2];
                }
            }
            if (Math.max(Math.abs(energyA), Math.abs(energyB)) < NEAR) return false;
            // The dominant offset picks the lane side: a positive X offset maps to WEST and a
            // negative one to EAST, a positive Z offset to NORTH and a negative one to SOUTH.
            // Offsets under NEAR on both axes give false.
            Direction laneDirection = Math.abs(energyA) >= Math.abs(energyB)
                    ? (energyA > 0 ? Direction.WEST : Direction.EAST)
                    : (energyB > 0 ? Direction.NORTH : Direction.SOUTH);
            // Only the side opposite the energy lane's offset qualifies.
            Direction requestedLane = direction.m_122424_();
            if (requestedLane != laneDirection) return false;
            Object neighborSideTypes = outgoing.invoke(bundle, requestedLane);
            // If the energy type is connected through that side, the face carries energy and is
            // not foreign.
            if (neighborSideTypes instanceof List<?> sideTypes && sideTypes.contains(energy)) return false;

            // The face is foreign only if another lane lies further toward it in the same column.
            if (networkTypes != null && energyNetworkIndex >= 0) {
                // The sign comes from requestedLane via m_122429_ or m_122431_. Another type
                // counts when it lies further in that sign along the axis and within just under
                // 3/16 on the other axis, which is one layout step.
                int axisIndex = requestedLane.m_122434_() == Direction.Axis.X ? 0 : 2;
                int otherAxis = axisIndex == 0 ? 2 : 0;
                int sign = axisIndex == 0 ? requestedLane.m_122429_() : requestedLane.m_122431_();
                double[] energyLocal = localOffset(energyNetworkIndex, networkTypes.size(), networkAxis);
                if (energyLocal == null) return true;
                for (int index = 0; index < networkTypes.size(); index++) {
                    if (index == energyNetworkIndex) continue;
                    double[] local = localOffset(index, networkTypes.size(), networkAxis);
                    if (local == null) continue;
                    if (local[axisIndex] * sign > energyLocal[axisIndex] * sign + EPS
                            && Math.abs(local[otherAxis] - energyLocal[otherAxis]) < 0.1874999D) return true;
                }
                return false;
            }

            return true;
        } catch (ReflectiveOperationException | SecurityException | IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * The bundle's type count read by reflection, or 0 when the block entity is missing, removed
     * or lacks those methods.
     */
    private static int localChannelCount(Level level, BlockPos pos) {
        if (level == null || !level.m_5776_() || !level.m_46805_(pos)) return 0;
        BlockEntity be = level.m_7702_(pos);
        if (be == null || be.m_58901_()) return 0;
        try {
            Object bundle = be.getClass().getMethod("getBundle").invoke(be);
            if (bundle == null) return 0;
            Object value = bundle.getClass().getMethod("getTypes").invoke(bundle);
            return value instanceof List<?> types ? types.size() : 0;
        } catch (ReflectiveOperationException | SecurityException ignored) {
            return 0;
        }
    }

    /**
     * Finds the energy conduit type of the bundle, locates its lane from the bundle layout and picks
     * the rendered lane with that conduit's texture nearest to it.
     */
    private static double[] localEnergyLine(Level level, BlockPos pos, Direction direction, double thickness) {
        if (level == null || !level.m_5776_() || !level.m_46805_(pos)) return null;
        BlockEntity entity = level.m_7702_(pos);
        // Requires energy on the dir.m_122424_() side of the block. Reflection failures and
        // argument mismatches give null.
        if (entity == null || entity.m_58901_()
                || !entity.getCapability(ForgeCapabilities.ENERGY, direction.m_122424_()).isPresent()) return null;
        try {
            Object bundle = entity.getClass().getMethod("getBundle").invoke(entity);
            if (bundle == null) return null;
            Object content = bundle.getClass().getMethod("getTypes").invoke(bundle);
            if (!(content instanceof List<?> types) || types.size() < 2) return null;
            Method getNode = null;
            Method getConnected = bundle.getClass().getMethod("getConnectedTypes", Direction.class);
            for (Method method : bundle.getClass().getMethods()) {
                if (method.getName().equals("getNodeFor") && method.getParameterCount() == 1) {
                    getNode = method; break;
                }
            }
            if (getNode == null) return null;

            Object energyType = null;
            for (Object type : types) {
                if (type == null) continue;
                Object node = getNode.invoke(bundle, type);
                // A type without a node yet is probed with fresh conduit data.
                Object data = node == null
                        ? type.getClass().getMethod("createConduitData", Level.class, BlockPos.class).invoke(type, level, pos)
                        : node.getClass().getMethod("getConduitData").invoke(node);
                if (data == null) continue;
                for (Method method : type.getClass().getMethods()) {
                    if (!method.getName().equals("proxyCapability") || method.getParameterCount() != 6
                            || !method.getParameterTypes()[0].isInstance(ForgeCapabilities.ENERGY)) continue;
                    // Each type is probed with the requested side, so the type must supply energy
                    // there.
                    Object result = method.invoke(type, ForgeCapabilities.ENERGY, data, level, pos,
                            direction.m_122424_(), null);
                    if (result instanceof Optional<?> optional && optional.isPresent()) {
                        energyType = type; break;
                    }
                }
                if (energyType != null) break;
            }
            if (energyType == null) return null;

            Object itemObject = energyType.getClass().getMethod("getConduitItem").invoke(energyType);
            if (!(itemObject instanceof Item item)) return null;
            ResourceLocation registryKey = ForgeRegistries.ITEMS.getKey(item);
            if (registryKey == null) return null;
            // The material location is derived from the item's registry key with the
            // "block/conduit/" prefix. Only baked parts whose sprite location matches it are kept.
            ResourceLocation material = registryKey.m_246208_("block/conduit/");
            double desiredA = 0.5D, desiredB = 0.5D;
            int bestCount = 0;
            for (Direction side : Direction.values()) {
                Object connected = getConnected.invoke(bundle, side);
                if (!(connected instanceof List<?> lanes)) continue;
                int index = lanes.indexOf(energyType);
                // Larger connected lists are preferred. An equal-sized list replaces the target
                // unless it belongs to the dir.m_122424_() side. With no connected list containing
                // energy, the target stays at the block center.
                if (index < 0 || lanes.size() < bestCount) continue;
                double[] shift = localOffset(index, lanes.size(), side.m_122434_());
                if (shift == null) continue;
                double centerA, centerB;
                // The offsets are mapped into the lane A/B plane: Y/Z for an X direction, X/Z for
                // Y, X/Y for Z.
                switch (direction.m_122434_()) {
                    case X -> { centerA = 0.5D + shift[1]; centerB = 0.5D + shift[2]; }
                    case Y -> { centerA = 0.5D + shift[0]; centerB = 0.5D + shift[2]; }
                    case Z -> { centerA = 0.5D + shift[0]; centerB = 0.5D + shift[1]; }
                    default -> { return null; }
                }
                if (side != direction.m_122424_() || bestCount != lanes.size()) {
                    desiredA = centerA;
                    desiredB = centerB;
                    bestCount = lanes.size();
                }
            }
            List<ModelPart> rendered = bakedParts(level, pos);
            if (rendered.isEmpty()) rendered = collectParts(level, pos, direction);
            List<ModelPart> energyParts = new ArrayList<>();
            for (ModelPart part : rendered) {
                if (part.sprite instanceof TextureAtlasSprite sprite
                        && material.equals(sprite.m_245424_().m_246162_())) energyParts.add(part);
            }
            if (energyParts.isEmpty()) return null;
            List<Lane> paths = buildLanes(energyParts, direction);
            if (paths.isEmpty()) return null;
            Lane selected = null;
            double bestScore = Double.POSITIVE_INFINITY;
            Direction contact = direction.m_122424_();
            for (Lane path : paths) {
                double lateral = Math.hypot(path.centerA - desiredA, path.centerB - desiredB);
                double face = faceDistance(path, contact);
                if (face > 0.5D) continue;
                // Lateral distance weighs three times as much as face distance. Lateral 0.05 with
                // face 0.1 scores 0.25 and beats lateral 0 with face 0.3. Lanes more than half a
                // block from the contact face are ignored.
                double score = lateral * 3.0D + face;
                if (score < bestScore) {
                    selected = path;
                    bestScore = score;
                }
            }
            return selected == null ? null : toLine(selected, thickness);
        } catch (ReflectiveOperationException | SecurityException | IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Lays out count types on a grid with a step of 3/16. Two types sit at b = ±1, and three lie
     * on the diagonal a = b = index - 1. Four to nine take pairs from the offsets table, and one
     * type sits at the center. a and b land on the two axes other than the given one. Two types,
     * index 0 on Y, give {0, 0, -0.1875}. A bad index or more than nine types gives null.
     */
    private static double[] localOffset(int index, int count, Direction.Axis axis) {
        if (index < 0 || index >= count || count > 9) return null;
        double a = 0, b = 0;
        if (count == 2) b = index == 0 ? -1 : 1;
        else if (count == 3) { a = index - 1; b = index - 1; }
        else if (count >= 4) {
            int[][] offsets = {{0, -1}, {-1, 0}, {0, 1}, {1, 0}, {1,-1}, {-1,-1}, {-1,1}, {1,1}, {0,0}};
            a = offsets[index][0]; b = offsets[index][1];
        }
        double s = 3.0D / 16.0D;
        return switch (axis) {
            case X -> new double[]{0, b * s, a * s};
            case Y -> new double[]{a * s, 0, b * s};
            case Z -> new double[]{a * s, b * s, 0};
        };
    }

    /** Number of channels at the block: the bundle size when known, else the distinct visible lanes. */
    public static int channelCount(Level level, BlockPos pos, Direction dir) {
        if (level == null || !level.m_5776_() || !level.m_46805_(pos)) return 0;
        int bundled = localChannelCount(level, pos);
        if (bundled > 1) return bundled;
        List<ModelPart> parts = collectParts(level, pos, dir);
        if (parts.isEmpty()) return 0;
        List<Lane> lanes = buildLanes(parts, dir);
        int count = 0;
        for (int i = 0; i < lanes.size(); i++) {
            Lane lane = lanes.get(i);
            boolean distinct = true;
            for (int j = 0; j < i; j++) {
                Lane earlier = lanes.get(j);
                if (Math.hypot(lane.centerA - earlier.centerA, lane.centerB - earlier.centerB) < NEAR) {
                    distinct = false;
                    break;
                }
            }
            if (distinct) count++;
        }
        return count;
    }

    /**
     * Answers only from a cached entry that still matches the block, for a block carrying both
     * energy and fluid. Each current lane's score is its best overlap with any cached lane.
     */
    public static double[] cachedEnergyLine(CableBE be, Level level, BlockPos pos, Direction dir, double t) {
        if (level == null || !level.m_5776_() || !level.m_46805_(pos)) return null;
        PathCache cached;
        synchronized (pathCache) {
            PathCache[] cells = pathCache.get(be);
            cached = cells == null ? null : cells[dir.m_122411_()];
        }
        if (cached == null || !cached.dimension.equals(level.m_46472_()) || !cached.pos.equals(pos)
                || cached.block != level.m_8055_(pos).m_60734_()) {
            return null;
        }
        BlockEntity current = level.m_7702_(pos);
        if (current == null || current.m_58901_() || !hasEnergyCapability(current) || !hasFluidCapability(current)) return null;
        List<Lane> currentLanes = buildLanes(collectParts(level, pos, dir), dir);
        if (currentLanes.size() < 2 || currentLanes.size() > 12) return null;
        int currentIndex = -1; double currentScore = 0, secondCurrent = 0;
        for (int i = 0; i < currentLanes.size(); i++) {
            double score = 0;
            for (Lane oldLane : cached.lanes) score = Math.max(score, overlap(oldLane.parts, currentLanes.get(i).parts));
            if (score > currentScore + EPS) { secondCurrent = currentScore; currentScore = score; currentIndex = i; }
            else if (score > secondCurrent) secondCurrent = score;
        }
        // The cached lanes must clearly match one current lane.
        if (currentIndex < 0 || currentScore < 0.70D || currentScore - secondCurrent < 0.25D) return null;

        // Of the other lanes, pick the one that matches the cached lanes least.
        int bestIndex = -1; double bestFluid = Double.POSITIVE_INFINITY, secondFluid = Double.POSITIVE_INFINITY;
        // The chosen lane must score at most 0.35, and with more than two lanes it must also lead
        // the next-lowest by 0.2. For example, scores [0.9, 0.1, 0.5] match lane 0 and then choose
        // lane 1, which leads 0.5 by 0.4.
        for (int i = 0; i < currentLanes.size(); i++) {
            if (i == currentIndex) continue;
            double score = 0;
            for (Lane oldLane : cached.lanes) score = Math.max(score, overlap(oldLane.parts, currentLanes.get(i).parts));
            if (score < bestFluid - EPS) { secondFluid = bestFluid; bestFluid = score; bestIndex = i; }
            else if (score < secondFluid) secondFluid = score;
        }
        if (bestIndex < 0 || bestFluid > 0.35D || secondFluid - bestFluid < 0.2D && currentLanes.size() != 2) return null;
        return toLine(currentLanes.get(bestIndex), t);
    }

    /**
     * Checks all six neighbours of the cable. A slot is cleared when its neighbour is unloaded, is
     * not a conduit or has no fluid capability, and when its identity changed. A new entry is
     * captured only for an empty slot whose direction is absent from the cable's connectivity mask
     * and whose neighbour shows one to eight lanes. Existing entries are never refreshed.
     */
    public static void refreshPathCache(CableBE be, Level level) {
        if (level == null || !level.m_5776_() || be.m_58901_()) return;
        for (Direction dir : Direction.values()) {
            int side = dir.m_122411_();
            BlockPos pos = be.m_58899_().m_121945_(dir);
            PathCache old;
            synchronized (pathCache) {
                PathCache[] cells = pathCache.get(be);
                old = cells == null ? null : cells[side];
            }
            BlockEntity current = level.m_46805_(pos) ? level.m_7702_(pos) : null;
            Block currentBlock = current == null ? null : level.m_8055_(pos).m_60734_();
            if (!CableBE.isEnderIOConduit(current) || !hasFluidCapability(current)) {
                if (old != null) {
                    synchronized (pathCache) {
                        PathCache[] cells = pathCache.get(be);
                        if (cells != null) cells[side] = null;
                    }
                }
                continue;
            }
            if (old != null && (!old.dimension.equals(level.m_46472_()) || !old.pos.equals(pos) || old.block != currentBlock)) {
                old = null; synchronized (pathCache) { PathCache[] c = pathCache.get(be); if (c != null) c[side] = null; }
            }
            if (old != null || ConnectionMask.contains(be.getConnectivityMask(), dir)) continue;
            List<Lane> lanes = buildLanes(collectParts(level, pos, dir), dir);
            if (lanes.isEmpty() || lanes.size() > 8) continue;
            PathCache next = new PathCache(level.m_46472_(), pos.m_7949_(), currentBlock, List.copyOf(lanes));
            synchronized (pathCache) { pathCache.computeIfAbsent(be, ignored -> new PathCache[6])[side] = next; }
        }
    }
}
