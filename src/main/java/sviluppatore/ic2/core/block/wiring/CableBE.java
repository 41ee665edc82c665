/*
 * Runs one cable block as an energy-net conductor that is also a source, drawing on Forge energy
 * it buffers in bridgeFE from neighbours through per-side CableFEStorage capabilities. On the
 * server, serverTick drives foam hardening and the detector and splitter modes, and every tenth
 * (staggered) tick it fingerprints the neighbours to decide whether to refresh the net;
 * updateConnections then works out which faces to draw and how far each reaches into a foreign
 * neighbour, and syncClientState sends a block update only when a packed hash of that state
 * changes. On the side where m_5776_ is true, m_142466_ takes in that state, and clientTick and
 * updateRenderGeometry recompute the per-face geometry from neighbour shapes with CableVisual.
 * They report results through IC2Network.sendCableSide, which the server accepts in confirmVisual
 * and keys by neighbour block id. createFECaps must run before any capability query and runs again
 * in reviveCaps after invalidateCaps.
 */
package sviluppatore.ic2.core.block.wiring;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Nameable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.client.model.CableVisual;
import sviluppatore.ic2.core.block.EnergyNetBE;
import sviluppatore.ic2.core.block.IObscurable;
import sviluppatore.ic2.core.block.RetextureRef;
import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.energy.ConductorProps;
import sviluppatore.ic2.core.energy.ConnectionMask;
import sviluppatore.ic2.core.energy.EnergyEndpoint;
import sviluppatore.ic2.core.energy.EnergyNetEvents;
import sviluppatore.ic2.core.energy.EnergyNetwork;
import sviluppatore.ic2.core.energy.EnergyNodeType;
import sviluppatore.ic2.core.energy.EnergyTier;
import sviluppatore.ic2.core.energy.LevelEnergyNet;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.network.IC2Network;

public class CableBE extends EnergyNetBE implements IObscurable, Nameable {
	private static final String CABLE_TYPE_TAG = "cableType";
	private static final String COLOR_TAG = "color";
	private static final String ACTIVE_TAG = "active";
	private static final String FOAM_STATE_TAG = "foamed";
	private static final String FOAM_COLOR_TAG = "foamColor";
	private static final String RETEXTURE_PREFIX = "retexture";
	private static final String EXTERNAL_VISUAL_MASK_TAG = "externalVisualMask";
	private static final String EXTERNAL_VISUAL_EXTENSIONS_TAG = "externalVisualExtensions";
	private static final String EXTERNAL_VISUAL_OFFSET_A_TAG = "externalVisualOffsetA";
	private static final String EXTERNAL_VISUAL_OFFSET_B_TAG = "externalVisualOffsetB";
	private static final String FE_BRIDGE_TAG = "forgeBridgeEnergy";
	private static final String CONFIRMED_VISUAL_MASK_TAG = "confirmedVisualMask";
	private static final String CONFIRMED_VISUAL_NEIGHBORS_TAG = "confirmedVisualNeighbors";

	/**
	 * tickDetector and tickSplitter reset their counters to the rate minus one and count down each
	 * tick, so each mode is evaluated once every 20 ticks.
	 */
	private static final int DETECTOR_TICK_RATE = 20;
	private static final int SPLITTER_TICK_RATE = 20;

	/**
	 * Each server tick has a one-in-500 chance to attempt hardening; tickFoamHardening then
	 * applies a second, light-dependent roll.
	 */
	private static final int FOAM_HARDENING_CHECK_RATE = 500;

	/**
	 * Valid cable and foam colours are 0 to 15; canConnectCable treats colour 0 as joining any
	 * colour.
	 */
	private static final int MIN_COLOR = 0;
	private static final int MAX_COLOR = 15;

	/**
	 * Foam states are stored in a byte. Only HARDENED gives a full-block collision shape,
	 * thickness 1.0 and allows retexture; any non-NONE state makes the selection shape a full
	 * cube.
	 */
	public static final int FOAM_STATE_NONE = 0;
	public static final int FOAM_STATE_WET = 1;
	public static final int FOAM_STATE_HARDENED = 2;
	/**
	 * Restored by setFoamState whenever foam is cleared or set back to WET, together with dropping
	 * every retexture.
	 */
	private static final int DEFAULT_FOAM_COLOR = 7;

	private static final Direction[] DIRECTIONS = Direction.values();

	protected CableType cableType;
	protected short color;
	protected byte foamState;
	protected byte foamColor;
	/**
	 * Bit per face, set by updateConnections, for faces where a connecting stub is drawn;
	 * shouldRenderSide reads it.
	 */
	protected byte renderSideMask;
	/**
	 * Subset of faces whose neighbour is a non-cable, non-net block entity; only these faces carry
	 * extension and offset bytes, and getExtension and the offset getters return 0 elsewhere.
	 */
	protected byte visualMask;
	/**
	 * Per-face encoded geometry indexed by m_122411_. On the server updateConnections replaces
	 * these arrays, and on the other side they hold what m_142466_ read from the tag.
	 */
	protected byte[] visualExtensions = new byte[6];
	protected byte[] visualOffsetsA = new byte[6];
	protected byte[] visualOffsetsB = new byte[6];

	/**
	 * Locally recomputed geometry from updateRenderGeometry; null until that first runs (and again
	 * after each load), in which case the getModel accessors fall back to the visual arrays.
	 */
	protected byte[] modelExtensions;
	protected byte[] modelOffsetsA;
	protected byte[] modelOffsetsB;
	/**
	 * Faces whose geometry was reported back and accepted by confirmVisual, with the neighbour's
	 * registry id stored per face. A face's confirmation is dropped by clearConfirmed as soon as
	 * its neighbour block differs or the face stops being visual.
	 */
	protected byte confirmedMask;
	protected String[] confirmedNeighbors = new String[6];
	/**
	 * Per-face cache for updateRenderGeometry; an entry is reset whenever the neighbour block at
	 * that face differs from cachedBlocks.
	 */
	protected FaceTarget[] cachedTargets = new FaceTarget[6];
	protected Block[] cachedBlocks = new Block[6];

	protected boolean active;
	protected int detectorTicker;

	/**
	 * Fingerprints of foreign neighbours from serverTick; a change in any of them, in
	 * forbiddenEnergyMask, or a false signatureSeeded (reset on load) triggers refreshEnergyNet.
	 */
	protected int[] neighborSignatures = new int[6];
	protected int forbiddenEnergyMask;
	protected boolean signatureSeeded;
	protected int splitterTicker;

	/**
	 * Hash of the last state sent by syncClientState; a new block update is only sent when the
	 * freshly packed value differs.
	 */
	protected long lastSyncedState = Long.MIN_VALUE;

	protected RetextureRef[] retextures = new RetextureRef[6];
	protected volatile ModelData modelData;
	/**
	 * Connectivity mask last shown by the model, or -1 before the first model build;
	 * getSelectionShape only filters by it once it is non-negative.
	 */
	protected int lastVisualMask = -1;
	/**
	 * Forge energy received through CableFEStorage and offered to the energy net as this node's
	 * SOURCE amount; clampBridgeFE keeps it finite and between 0 and getForgeBridgeCapacity.
	 */
	protected double bridgeFE;
	/**
	 * One storage and one LazyOptional per direction, indexed by ordinal, filled by createFECaps.
	 */
	protected CableFEStorage[] energyStores = new CableFEStorage[6];
	protected LazyOptional<IEnergyStorage>[] energyCaps = new LazyOptional[6];

	/**
	 * Uses the registered cable block entity type and starts as INSULATED_COPPER; the saved or
	 * synced tag sets the actual type afterwards.
	 */
	public CableBE(BlockPos pos, BlockState state) {
		this(IC2Registries.CABLE_BLOCK_ENTITY.get(), pos, state, CableType.INSULATED_COPPER);
	}

	/**
	 * The capabilities are created here so getCapability never sees empty slots, and the model
	 * starts from an all-zero sync state with no visual faces.
	 */
	protected CableBE(BlockEntityType<?> type, BlockPos pos, BlockState state, CableType cableType) {
		super(type, pos, state);
		this.cableType = cableType;
		createFECaps();
		modelData = CableModelData.create(
			new CableSyncState(this.cableType, 0, 0, 0, false, 0, 0),
			0, visualExtensions, visualOffsetsA, visualOffsetsB);
	}

	public CableType getCableType() {
		return this.cableType;
	}

	/**
	 * Both Nameable methods give a component built by m_237115_ from the cable type's description
	 * id, so the shown name follows setCableType.
	 */
	@Override
	public Component m_7755_() {
		return Component.m_237115_(this.cableType.getDescriptionId());
	}

	@Override
	public Component m_7770_() {
		return this.m_7755_();
	}

	/**
	 * Returns false and does nothing when the type is unchanged. Otherwise the buffer is clamped
	 * first because capacity depends on the type, the detector and splitter state is reset, the
	 * net is refreshed for the new conductor properties, and only then is the new state synced and
	 * redstone neighbours told if redstone support changed.
	 */
	public boolean setCableType(CableType cableType) {
		if (this.cableType == cableType)
			return false;

		CableType previousType = this.cableType;
		this.cableType = cableType;
		this.clampBridgeFE();
		this.active = false;
		this.detectorTicker = 0;
		this.splitterTicker = 0;
		this.m_6596_();
		this.refreshEnergyNet();
		this.syncClientState();
		this.notifyRedstoneConnectionChange(previousType);
		return true;
	}

	/**
	 * requireColor throws before anything changes, so a bad colour leaves the cable untouched.
	 * Mode counters are reset only when the type actually changes; a colour-only change keeps
	 * them. Where m_5776_ is true the model is rebuilt at once rather than waiting for a sync.
	 */
	public boolean applyPlacementState(CableType cableType, int color) {
		requireColor(color);

		if (this.cableType == cableType && this.color == color)
			return false;

		CableType previousType = this.cableType;
		if (previousType != cableType) {
			this.active = false;
			this.detectorTicker = 0;
			this.splitterTicker = 0;
		}

		this.cableType = cableType;
		this.clampBridgeFE();
		this.color = (short) color;
		this.m_6596_();
		this.refreshEnergyNet();
		if (this.m_58904_() != null && this.m_58904_().m_5776_())
			this.updateModelData(CableSyncState.capture(this));
		this.syncClientState();
		this.notifyRedstoneConnectionChange(previousType);
		return true;
	}

	/**
	 * A type whose insulated form is itself makes the first test false, so setCableType is never
	 * called and false is returned; tryRemoveInsulation works the same way.
	 */
	public boolean tryAddInsulation() {
		CableType target = this.cableType.getAddedInsulationType();
		return target != this.cableType && this.setCableType(target);
	}

	public boolean tryRemoveInsulation() {
		CableType target = this.cableType.getRemovedInsulationType();
		return target != this.cableType && this.setCableType(target);
	}

	public int getCableColor() {
		return this.color;
	}

	public boolean isActive() {
		return this.active;
	}

	/**
	 * Bytes are read unsigned so the value matches the FOAM_STATE constants and requireFoamState.
	 */
	public int getFoamState() {
		return Byte.toUnsignedInt(this.foamState);
	}

	public int getFoamColor() {
		return Byte.toUnsignedInt(this.foamColor);
	}

	public boolean isFoamed() {
		return this.foamState != FOAM_STATE_NONE;
	}

	/**
	 * Going to NONE or WET wipes retextures and resets the foam colour, while HARDENED keeps both.
	 * Foam does not change energy connections, so unlike the type and colour setters the energy
	 * net is not refreshed.
	 */
	public boolean setFoamState(int foamState) {
		requireFoamState(foamState);
		if (this.getFoamState() == foamState)
			return false;

		this.foamState = (byte) foamState;
		if (foamState == FOAM_STATE_NONE || foamState == FOAM_STATE_WET) {
			this.foamColor = (byte) DEFAULT_FOAM_COLOR;
			Arrays.fill(this.retextures, null);
		}
		this.m_6596_();
		this.syncClientState();
		return true;
	}

	/**
	 * Does nothing outside a ServerLevel. Foam and mode ticks run every tick; the neighbour checks
	 * below run only on the staggered tick.
	 */
	public void serverTick() {
		if (!(this.m_58904_() instanceof ServerLevel level))
			return;

		if (this.foamState == FOAM_STATE_WET)
			this.tickFoamHardening(level);

		if (this.cableType == CableType.DETECTOR)
			this.tickDetector(level);
		else if (this.cableType == CableType.SPLITTER)
			this.tickSplitter(level);

		// Adding the position's m_121878_ value to m_46467_ spreads cables over different ticks;
		// for example a sum of 1237 gives 7 and skips this tick, while 1240 continues.
		if (Math.floorMod(level.m_46467_() + this.m_58899_().m_121878_(), 10) != 0)
			return;

		// A freshly loaded cable has signatureSeeded false, so its first pass always refreshes the
		// net even if no neighbour differs.
		boolean changed = !this.signatureSeeded;
		this.signatureSeeded = true;
		int prohibitedMask = 0;

		for (Direction direction : DIRECTIONS) {
			if (this.isForbiddenEnergySide(direction))
				prohibitedMask |= ConnectionMask.getBit(direction);

			int index = direction.m_122411_();
			BlockPos neighborPos = this.m_58899_().m_121945_(direction);
			int signature = 0;
			if (level.m_46805_(neighborPos)) {
				BlockEntity neighbor = level.m_7702_(neighborPos);
				// Net block entities and unloaded or missing neighbours keep signature 0, so only
				// foreign block entities are fingerprinted. The value mixes the identity hash with
				// the number of sides exposing energy, whether any energy capability exists, and
				// whether the facing side has one, so a replaced block entity or a capability that
				// appears or vanishes changes it.
				if (neighbor != null && !neighbor.m_58901_() && !(neighbor instanceof EnergyNetBE)) {
					signature = System.identityHashCode(neighbor);
					signature = signature * 31 + countEnergyCaps(neighbor);
					signature = signature * 31 + (hasAnyEnergyCapability(neighbor) ? 1 : 0);
					signature = signature * 31 + (neighbor.getCapability(ForgeCapabilities.ENERGY, direction.m_122424_()).isPresent() ? 1 : 0);
				}
			}

			if (this.neighborSignatures[index] != signature) {
				this.neighborSignatures[index] = signature;
				changed = true;
			}
		}

		// A face that isForbiddenEnergySide newly blocks or unblocks also needs a refresh, because
		// acceptsEnergyFromExternal and emitsEnergyToExternal depend on it.
		if (this.forbiddenEnergyMask != prohibitedMask) {
			this.forbiddenEnergyMask = prohibitedMask;
			changed = true;
		}

		if (changed)
			this.refreshEnergyNet();

		// This point is only reached when the sum is a multiple of 10, so the sum modulo 40 is 0,
		// 10, 20 or 30, and only 0 passes: Forge endpoints next to the cable are refreshed every
		// 40 ticks, or at once when something changed.
		if (changed || Math.floorMod(level.m_46467_() + this.m_58899_().m_121878_(), 40) < 10) {
			LevelEnergyNet runtime = EnergyNetEvents.find(level);
			if (runtime != null && runtime.isActive()) {
				for (Direction direction : DIRECTIONS) {
					BlockPos neighborPos = this.m_58899_().m_121945_(direction);
					if (level.m_46805_(neighborPos))
						runtime.getNetwork().refreshForgeEnergyEndpoint(neighborPos);
				}
			}
		}

		// Recomputes render and visual masks every staggered pass as well, since a neighbour's
		// shape can change without changing its signature.
		if (this.updateConnections(this.getConnectivityMask()))
			this.syncClientState();
	}

	/**
	 * Runs only where m_5776_ is true, on every fourth tick with the same position-based stagger.
	 * The path cache is refreshed first even for cables with no visual faces; those then stop. The
	 * model is rebuilt only when the recomputed geometry or the filtered face mask changed, which
	 * avoids rebuilding on every pass.
	 */
	public void clientTick() {
		Level level = this.m_58904_();
		if (level == null || !level.m_5776_() || this.m_58901_() || Math.floorMod(level.m_46467_() + this.m_58899_().m_121878_(), 4) != 0)
			return;
		CableVisual.refreshPathCache(this, level);
		if (this.getVisualMask() == 0)
			return;
		boolean geometryChanged = this.updateRenderGeometry();
		CableSyncState state = this.visualState(CableSyncState.capture(this));
		int mask = state.getConnectivityMask();
		boolean sideChanged = this.lastVisualMask != mask;
		this.lastVisualMask = mask;
		if (!geometryChanged && !sideChanged)
			return;

		this.modelData = CableModelData.create(state, this.getVisualMask(),
			this.getModelExtensions(), this.getModelOffsetsA(), this.getModelOffsetsB());
		this.requestModelDataUpdate();
		BlockState blockState = level.m_8055_(this.m_58899_());
		level.m_7260_(this.m_58899_(), blockState, blockState, 2);
	}

	public float getCableThickness() {
		return this.foamState == FOAM_STATE_HARDENED ? 1.0F : this.cableType.getCableThickness();
	}

	/**
	 * Hardened foam collides as a full cube; wet foam uses the bare connectivity shape without
	 * extensions; an unfoamed cable includes the extension and offset geometry of its visual
	 * faces.
	 */
	public VoxelShape getCollisionShape() {
		if (this.foamState == FOAM_STATE_HARDENED)
			return Shapes.m_83144_();
		if (this.foamState != FOAM_STATE_NONE)
			return CableVoxelShapes.getCollisionShape(this.cableType, this.getConnectivityMask());
		return CableVoxelShapes.getCollisionShape(this.cableType, this.getConnectivityMask(), this.getVisualMask(),
			this.getModelExtensions(), this.getModelOffsetsA(), this.getModelOffsetsB());
	}

	/**
	 * Where m_5776_ is true the outline also drops faces that visualState filtered out, so it
	 * matches what is drawn; the extension part is limited to faces in both masks.
	 */
	public VoxelShape getSelectionShape() {
		if (this.foamState != FOAM_STATE_NONE)
			return Shapes.m_83144_();
		int visibility = this.getConnectivityMask();
		Level level = this.m_58904_();
		if (level != null && level.m_5776_() && this.lastVisualMask >= 0)
			visibility &= this.lastVisualMask;
		return CableVoxelShapes.getSelectionShape(this.cableType, visibility, this.getVisualMask() & visibility,
			this.getModelExtensions(), this.getModelOffsetsA(), this.getModelOffsetsB());
	}

	public int getRenderSideMask() {
		return Byte.toUnsignedInt(this.renderSideMask);
	}

	public int getVisualMask() {
		return Byte.toUnsignedInt(this.visualMask);
	}

	/**
	 * Faces outside the visual mask report 0 even if stale bytes remain; otherwise the stored byte
	 * is decoded by CableModelState, preferring the locally computed model arrays.
	 */
	public double getExtension(Direction direction) {
		if (!ConnectionMask.contains(this.getVisualMask(), direction))
			return 0.0D;
		return CableModelState.decodeExtension(this.getModelExtensions()[direction.m_122411_()]);
	}

	/**
	 * Returns copies so callers cannot change the arrays backing the model and sync state.
	 */
	public byte[] getExtensions() {
		return this.getModelExtensions().clone();
	}

	public double getOffsetA(Direction direction) {
		if (!ConnectionMask.contains(this.getVisualMask(), direction))
			return 0.0D;
		return CableModelState.decodeOffset(this.getModelOffsetsA()[direction.m_122411_()]);
	}

	public double getOffsetB(Direction direction) {
		if (!ConnectionMask.contains(this.getVisualMask(), direction))
			return 0.0D;
		return CableModelState.decodeOffset(this.getModelOffsetsB()[direction.m_122411_()]);
	}

	public byte[] getOffsetsA() {
		return this.getModelOffsetsA().clone();
	}

	public byte[] getOffsetsB() {
		return this.getModelOffsetsB().clone();
	}

	/**
	 * On the server, or before updateRenderGeometry has run, the synced visual arrays are the only
	 * geometry; afterwards the local recomputation wins. The offset accessors below follow the
	 * same rule.
	 */
	protected byte[] getModelExtensions() {
		return this.m_58904_() == null || !this.m_58904_().m_5776_() || this.modelExtensions == null ? this.visualExtensions : this.modelExtensions;
	}

	protected byte[] getModelOffsetsA() {
		return this.m_58904_() == null || !this.m_58904_().m_5776_() || this.modelOffsetsA == null ? this.visualOffsetsA : this.modelOffsetsA;
	}

	protected byte[] getModelOffsetsB() {
		return this.m_58904_() == null || !this.m_58904_().m_5776_() || this.modelOffsetsB == null ? this.visualOffsetsB : this.modelOffsetsB;
	}

	public boolean shouldRenderSide(Direction direction) {
		return ConnectionMask.contains(this.getRenderSideMask(), direction);
	}

	/**
	 * On the server the changed neighbour's Forge endpoint is refreshed and connections
	 * recomputed; elsewhere only the local geometry is recomputed, and the model is rebuilt only
	 * if it changed.
	 */
	public void neighborChanged(BlockPos neighborPos) {
		if (this.m_58904_() instanceof ServerLevel level) {
			LevelEnergyNet energyNet = EnergyNetEvents.find(level);
			if (energyNet != null && energyNet.isActive())
				energyNet.getNetwork().refreshForgeEnergyEndpoint(neighborPos);
			if (this.updateConnections(this.getConnectivityMask()))
				this.syncClientState();
			return;
		}
		if (this.m_58904_() != null && this.m_58904_().m_5776_() && this.updateRenderGeometry())
			this.updateModelData(CableSyncState.capture(this));
	}

	public int getConnectivityMask() {
		return this.getEnergyConnectionMask();
	}

	public boolean isConnected(Direction direction) {
		return this.isEnergyConnected(direction);
	}

	/**
	 * requireColor throws for values outside 0 to 15 before the test, so setCableColor passes
	 * invalid colours on as exceptions rather than returning false.
	 */
	public boolean canSetCableColor(int color) {
		requireColor(color);
		return this.cableType.isColorable() && this.color != color;
	}

	public boolean setCableColor(int color) {
		if (!this.canSetCableColor(color))
			return false;

		this.color = (short) color;
		this.m_6596_();
		this.refreshEnergyNet();
		this.syncClientState();
		return true;
	}

	/**
	 * Colour 0 joins anything: colours 0 and 5 connect, 5 and 5 connect, 3 and 5 do not.
	 */
	public boolean canConnectCable(CableBE cable) {
		return this.color == 0 || cable.color == 0 || this.color == cable.color;
	}

	/**
	 * Only other cables are filtered by colour here; every other net node is accepted from any
	 * side.
	 */
	@Override
	public boolean acceptsEnergyFrom(EnergyNetBE emitter, Direction side) {
		return !(emitter instanceof CableBE cable) || this.canConnectCable(cable);
	}

	@Override
	public boolean emitsEnergyTo(EnergyNetBE receiver, Direction side) {
		return !(receiver instanceof CableBE cable) || this.canConnectCable(cable);
	}

	/**
	 * External endpoints are refused on faces that isForbiddenEnergySide blocks, before the base
	 * rule is asked.
	 */
	@Override
	protected boolean acceptsEnergyFromExternal(EnergyEndpoint emitter, Direction side) {
		return !this.isForbiddenEnergySide(side) && super.acceptsEnergyFromExternal(emitter, side);
	}

	@Override
	protected boolean emitsEnergyToExternal(EnergyEndpoint receiver, Direction side) {
		return !this.isForbiddenEnergySide(side) && super.emitsEnergyToExternal(receiver, side);
	}

	/**
	 * Only hardened foam can be retextured; setting the same reference again returns false with no
	 * update.
	 */
	@Override
	public boolean retexture(Direction side, BlockState referencedState, Direction referencedSide) {
		if (this.foamState != FOAM_STATE_HARDENED)
			return false;

		RetextureRef reference = new RetextureRef(referencedState, referencedSide);
		int index = side.m_122411_();
		if (reference.equals(this.retextures[index]))
			return false;

		this.retextures[index] = reference;
		this.m_6596_();
		this.syncRetextureState();
		return true;
	}

	/**
	 * A face with no retexture reports no state and refers to itself as the side.
	 */
	@Override
	public BlockState getReferencedState(Direction side) {
		RetextureRef reference = this.retextures[side.m_122411_()];
		return reference == null ? null : reference.getState();
	}

	@Override
	public Direction getReferencedSide(Direction side) {
		RetextureRef reference = this.retextures[side.m_122411_()];
		return reference == null ? side : reference.getSide();
	}

	@Override
	public @NotNull ModelData getModelData() {
		return this.modelData;
	}

	/**
	 * Clears all derived geometry and the neighbour fingerprints before reading, so a reloaded
	 * cable recomputes its model and refreshes the net on its next staggered tick.
	 */
	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		this.loadRetextures(tag);
		// A missing mask tag means no visual faces; a present one is checked by
		// ConnectionMask.requireValid.
		this.visualMask = tag.m_128441_(EXTERNAL_VISUAL_MASK_TAG) ? (byte) ConnectionMask.requireValid(Byte.toUnsignedInt(tag.m_128445_(EXTERNAL_VISUAL_MASK_TAG))) : 0;
		Arrays.fill(this.visualExtensions, (byte) 0);
		Arrays.fill(this.visualOffsetsA, (byte) 0);
		Arrays.fill(this.visualOffsetsB, (byte) 0);
		this.modelExtensions = null;
		this.modelOffsetsA = null;
		this.modelOffsetsB = null;
		this.signatureSeeded = false;
		Arrays.fill(this.neighborSignatures, 0);
		// Only the low six bits, one per direction, are kept from the saved confirmation mask.
		this.confirmedMask = tag.m_128441_(CONFIRMED_VISUAL_MASK_TAG)
			? (byte) (Byte.toUnsignedInt(tag.m_128445_(CONFIRMED_VISUAL_MASK_TAG)) & 0x3F)
			: 0;
		Arrays.fill(this.confirmedNeighbors, null);
		// 10 = compound tag, 8 = string tag
		if (tag.m_128425_(CONFIRMED_VISUAL_NEIGHBORS_TAG, Tag.TAG_COMPOUND)) {
			CompoundTag neighbors = tag.m_128469_(CONFIRMED_VISUAL_NEIGHBORS_TAG);
			for (int index = 0; index < this.confirmedNeighbors.length; ++index) {
				String key = Integer.toString(index);
				if (neighbors.m_128425_(key, Tag.TAG_STRING))
					this.confirmedNeighbors[index] = neighbors.m_128461_(key);
			}
		}
		// At most six bytes are copied; a shorter saved array leaves the remaining faces at the
		// zeros filled above.
		if (tag.m_128441_(EXTERNAL_VISUAL_EXTENSIONS_TAG)) {
			byte[] extensions = tag.m_128463_(EXTERNAL_VISUAL_EXTENSIONS_TAG);
			System.arraycopy(extensions, 0, this.visualExtensions, 0, Math.min(extensions.length, this.visualExtensions.length));
		}
		if (tag.m_128441_(EXTERNAL_VISUAL_OFFSET_A_TAG)) {
			byte[] offsetsA = tag.m_128463_(EXTERNAL_VISUAL_OFFSET_A_TAG);
			System.arraycopy(offsetsA, 0, this.visualOffsetsA, 0, Math.min(offsetsA.length, this.visualOffsetsA.length));
		}
		if (tag.m_128441_(EXTERNAL_VISUAL_OFFSET_B_TAG)) {
			byte[] offsetsB = tag.m_128463_(EXTERNAL_VISUAL_OFFSET_B_TAG);
			System.arraycopy(offsetsB, 0, this.visualOffsetsB, 0, Math.min(offsetsB.length, this.visualOffsetsB.length));
		}
		// The sync state is applied first; the explicit tags read below then override type,
		// colour, activity and foam when present, so a full save wins over the packed sync fields.
		if (CableSyncState.isPresent(tag)) {
			CableSyncState synchronizedState = CableSyncState.read(tag);
			this.applySynchronizedState(synchronizedState);
			if (this.m_58904_() != null && this.m_58904_().m_5776_())
				this.updateModelData(synchronizedState);
		}
		if (tag.m_128441_(CABLE_TYPE_TAG))
			this.cableType = CableType.byId(tag.m_128448_(CABLE_TYPE_TAG));
		// A saved colour or foam colour outside 0 to 15, or an unknown foam state, throws instead
		// of loading.
		if (tag.m_128441_(COLOR_TAG)) {
			int loadedColor = tag.m_128448_(COLOR_TAG);
			requireColor(loadedColor);
			this.color = (short) loadedColor;
		}
		if (tag.m_128441_(ACTIVE_TAG))
			this.active = tag.m_128471_(ACTIVE_TAG);
		if (tag.m_128441_(FOAM_STATE_TAG)) {
			int loadedFoamState = Byte.toUnsignedInt(tag.m_128445_(FOAM_STATE_TAG));
			requireFoamState(loadedFoamState);
			this.foamState = (byte) loadedFoamState;
		}
		if (tag.m_128441_(FOAM_COLOR_TAG)) {
			int loadedFoamColor = Byte.toUnsignedInt(tag.m_128445_(FOAM_COLOR_TAG));
			requireColor(loadedFoamColor);
			this.foamColor = (byte) loadedFoamColor;
		}
		// Clamped after the type is read, because the capacity depends on it; a missing tag means
		// an empty buffer.
		this.bridgeFE = tag.m_128441_(FE_BRIDGE_TAG) ? tag.m_128459_(FE_BRIDGE_TAG) : 0.0D;
		this.clampBridgeFE();
	}

	@Override
	public CompoundTag m_5995_() {
		CompoundTag tag = CableSyncState.capture(this).write(new CompoundTag());
		tag.m_128344_(EXTERNAL_VISUAL_MASK_TAG, this.visualMask);
		tag.m_128382_(EXTERNAL_VISUAL_EXTENSIONS_TAG, this.visualExtensions);
		tag.m_128382_(EXTERNAL_VISUAL_OFFSET_A_TAG, this.visualOffsetsA);
		tag.m_128382_(EXTERNAL_VISUAL_OFFSET_B_TAG, this.visualOffsetsB);
		tag.m_128344_(CONFIRMED_VISUAL_MASK_TAG, this.confirmedMask);
		CompoundTag neighbors = new CompoundTag();
		for (int index = 0; index < this.confirmedNeighbors.length; ++index)
			if (this.confirmedNeighbors[index] != null)
				neighbors.m_128359_(Integer.toString(index), this.confirmedNeighbors[index]);
		tag.m_128365_(CONFIRMED_VISUAL_NEIGHBORS_TAG, neighbors);
		this.saveRetextures(tag);
		return tag;
	}

	@Override
	public Packet<ClientGamePacketListener> m_58483_() {
		return ClientboundBlockEntityDataPacket.m_195640_(this);
	}

	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		tag.m_128376_(CABLE_TYPE_TAG, this.cableType.getId());
		tag.m_128376_(COLOR_TAG, this.color);
		tag.m_128379_(ACTIVE_TAG, this.active);
		tag.m_128344_(FOAM_STATE_TAG, this.foamState);
		tag.m_128344_(FOAM_COLOR_TAG, this.foamColor);
		if (this.bridgeFE > 0.0D)
			tag.m_128347_(FE_BRIDGE_TAG, this.bridgeFE);
		tag.m_128344_(EXTERNAL_VISUAL_MASK_TAG, this.visualMask);
		tag.m_128382_(EXTERNAL_VISUAL_EXTENSIONS_TAG, this.visualExtensions);
		tag.m_128382_(EXTERNAL_VISUAL_OFFSET_A_TAG, this.visualOffsetsA);
		tag.m_128382_(EXTERNAL_VISUAL_OFFSET_B_TAG, this.visualOffsetsB);
		tag.m_128344_(CONFIRMED_VISUAL_MASK_TAG, this.confirmedMask);
		CompoundTag neighbors = new CompoundTag();
		for (int index = 0; index < this.confirmedNeighbors.length; ++index)
			if (this.confirmedNeighbors[index] != null)
				neighbors.m_128359_(Integer.toString(index), this.confirmedNeighbors[index]);
		tag.m_128365_(CONFIRMED_VISUAL_NEIGHBORS_TAG, neighbors);
		this.saveRetextures(tag);
	}

	/**
	 * Called by the base class when the energy connection mask changes, so render and visual faces
	 * follow the new mask at once.
	 */
	@Override
	protected void onEnergyConnectionMaskUpdated(int previousMask, int connectionMask) {
		this.updateConnections(connectionMask);
		this.syncClientState();
	}

	/**
	 * Only does work in a ServerLevel. Faces without a connection lose their confirmation;
	 * unloaded neighbours are skipped and get no bits this pass. Cable neighbours get a stub only
	 * when thinner than this cable; other net nodes when they are conductors or their facing side
	 * is not sturdy. Foreign neighbours get a stub when not sturdy, an acceptor or holding any
	 * energy capability, and a visual face only if a block entity exists.
	 */
	protected boolean updateConnections(int connectionMask) {
		int previousMask = this.getRenderSideMask();
		int previousVisualMask = this.getVisualMask();
		int previousConfirmed = Byte.toUnsignedInt(this.confirmedMask);
		byte[] oldExtensions = this.visualExtensions.clone();
		byte[] oldOffsetsA = this.visualOffsetsA.clone();
		byte[] oldOffsetsB = this.visualOffsetsB.clone();
		if (!(this.m_58904_() instanceof ServerLevel level))
			return false;
		int newRenderSideMask = 0;
		int newVisualMask = 0;
		byte[] newExtensions = new byte[6];
		byte[] newOffsetsA = new byte[6];
		byte[] newOffsetsB = new byte[6];
		for (Direction direction : DIRECTIONS) {
			int bit = ConnectionMask.getBit(direction);
			int index = direction.m_122411_();
			if ((connectionMask & bit) == 0) {
				this.clearConfirmed(index);
				continue;
			}

			BlockPos neighborPos = this.m_58899_().m_121945_(direction);
			if (!level.m_46805_(neighborPos))
				continue;

			BlockEntity neighbor = level.m_7702_(neighborPos);
			BlockState neighborState = level.m_8055_(neighborPos);
			if ((Byte.toUnsignedInt(this.confirmedMask) & bit) != 0 && !isConfirmedBlock(index, neighborState.m_60734_()))
				this.clearConfirmed(index);
			boolean sturdyFace = neighborState.m_60783_(level, neighborPos, direction.m_122424_());
			if (neighbor instanceof CableBE cable) {
				if (cable.getCableThickness() < this.getCableThickness())
					newRenderSideMask |= bit;
			} else if (neighbor instanceof EnergyNetBE energyNeighbor) {
				if (EnergyNodeType.CONDUCTOR.isPresent(energyNeighbor.getEnergyNodeMask()) || !sturdyFace)
					newRenderSideMask |= bit;
			} else if (!sturdyFace || isEnergyAcceptor(neighbor) || (neighbor != null && hasAnyEnergyCapability(neighbor))) {
				newRenderSideMask |= bit;
				if (neighbor != null) {
					newVisualMask |= bit;
					FaceTarget target = this.resolveRenderTarget(level, neighborPos, neighborState, direction);
					// Non-conduit neighbours get a fresh extension and zero offsets. A conduit
					// face confirmed for the same block keeps its confirmed bytes, so reports from
					// confirmVisual survive recomputation.
					if (!isEnderIOConduit(neighbor)) {
						this.clearConfirmed(index);
						newExtensions[index] = CableModelState.encodeExtension(target.extension());
					} else if ((Byte.toUnsignedInt(this.confirmedMask) & bit) != 0
							&& isConfirmedBlock(index, neighborState.m_60734_())) {
						newExtensions[index] = this.visualExtensions[index];
						newOffsetsA[index] = this.visualOffsetsA[index];
						newOffsetsB[index] = this.visualOffsetsB[index];
					} else {
						newExtensions[index] = CableModelState.encodeExtension(target.extension());
						newOffsetsA[index] = CableModelState.encodeOffset(target.offsetA());
						newOffsetsB[index] = CableModelState.encodeOffset(target.offsetB());
					}
				}
			}
			// Any face that did not end up visual loses its confirmation, including stub-only and
			// cable faces.
			if ((newVisualMask & bit) == 0)
				this.clearConfirmed(index);
		}

		this.renderSideMask = (byte) ConnectionMask.requireValid(newRenderSideMask);
		this.visualMask = (byte) ConnectionMask.requireValid(newVisualMask);
		this.visualExtensions = newExtensions;
		this.visualOffsetsA = newOffsetsA;
		this.visualOffsetsB = newOffsetsB;
		// True if any mask, the confirmation mask or any geometry byte differs, which is what
		// callers use to decide on syncClientState.
		return previousMask != newRenderSideMask || previousVisualMask != newVisualMask
			|| previousConfirmed != Byte.toUnsignedInt(this.confirmedMask)
			|| !Arrays.equals(oldExtensions, newExtensions)
			|| !Arrays.equals(oldOffsetsA, newOffsetsA)
			|| !Arrays.equals(oldOffsetsB, newOffsetsB);
	}

	/**
	 * Returns early when the face is already clear, so repeated calls do not call m_6596_; on the
	 * server m_6596_ is called only when something was removed.
	 */
	protected void clearConfirmed(int index) {
		int bit = ConnectionMask.getBit(Direction.m_122376_(index));
		if ((Byte.toUnsignedInt(this.confirmedMask) & bit) == 0 && this.confirmedNeighbors[index] == null)
			return;
		this.confirmedMask = (byte) (Byte.toUnsignedInt(this.confirmedMask) & ~bit);
		this.confirmedNeighbors[index] = null;
		if (this.m_58904_() instanceof ServerLevel)
			this.m_6596_();
	}

	/**
	 * False when no block is stored for the face or the block has no registry key; otherwise
	 * compares registry id strings.
	 */
	protected boolean isConfirmedBlock(int index, Block block) {
		String expected = this.confirmedNeighbors[index];
		ResourceLocation actual = ForgeRegistries.BLOCKS.getKey(block);
		return expected != null && actual != null && expected.equals(actual.toString());
	}

	/**
	 * Accepts a reported face only on the server, for a face that is both connected and visual,
	 * with a non-zero extension, a loaded neighbour matched by isEnderIOConduit that has an energy
	 * capability, and a registered block id. Repeating the same report for the same block returns
	 * before m_6596_ or a sync.
	 */
	public void confirmVisual(Direction direction, byte extension, byte offsetA, byte offsetB) {
		if (!(this.m_58904_() instanceof ServerLevel level) || this.m_58901_())
			return;
		int bit = ConnectionMask.getBit(direction);
		if ((this.getConnectivityMask() & bit) == 0 || (this.getVisualMask() & bit) == 0
			|| Byte.toUnsignedInt(extension) == 0)
			return;
		BlockPos neighborPos = this.m_58899_().m_121945_(direction);
		if (!level.m_46805_(neighborPos))
			return;
		BlockEntity neighbor = level.m_7702_(neighborPos);
		if (!isEnderIOConduit(neighbor) || !hasAnyEnergyCapability(neighbor))
			return;
		ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(level.m_8055_(neighborPos).m_60734_());
		if (blockId == null)
			return;

		int index = direction.m_122411_();
		String blockName = blockId.toString();
		if ((Byte.toUnsignedInt(this.confirmedMask) & bit) != 0
			&& blockName.equals(this.confirmedNeighbors[index])
			&& this.visualExtensions[index] == extension
			&& this.visualOffsetsA[index] == offsetA
			&& this.visualOffsetsB[index] == offsetB) {
			return;
		}

		this.visualExtensions[index] = extension;
		this.visualOffsetsA[index] = offsetA;
		this.visualOffsetsB[index] = offsetB;
		this.confirmedMask = (byte) (Byte.toUnsignedInt(this.confirmedMask) | bit);
		this.confirmedNeighbors[index] = blockName;
		this.m_6596_();
		this.syncClientState();
	}

	/**
	 * Tries five shape getters in turn and stops at the first non-empty one; the result can still
	 * be empty, which callers check.
	 */
	protected static VoxelShape resolveShape(BlockGetter level, BlockPos pos, BlockState state) {
		VoxelShape shape = state.m_60808_(level, pos);
		if (shape.m_83281_())
			shape = state.m_60820_(level, pos);
		if (shape.m_83281_())
			shape = state.m_60812_(level, pos);
		if (shape.m_83281_())
			shape = state.m_60771_(level, pos, CollisionContext.m_82749_());
		if (shape.m_83281_())
			shape = state.m_60768_(level, pos);
		return shape;
	}

	/**
	 * Prefers the shape with the most lanes toward the cable; with equal lanes, at least two of
	 * them, the shape with more boxes wins. Shapes with over 96 boxes are skipped, though the
	 * starting shape from resolveShape is kept even if large.
	 */
	protected static VoxelShape pickBestShape(BlockGetter level, BlockPos pos, BlockState state, Direction direction) {
		VoxelShape chosen = resolveShape(level, pos, state);
		int chosenLanes = countLanes(chosen, direction);
		int chosenParts = chosen == null ? 0 : chosen.m_83299_().size();
		VoxelShape[] alternatives = {
			state.m_60808_(level, pos),
			state.m_60820_(level, pos),
			state.m_60812_(level, pos),
			state.m_60771_(level, pos, CollisionContext.m_82749_()),
			state.m_60768_(level, pos)
		};
		for (VoxelShape shape : alternatives) {
			if (shape == null || shape.m_83281_())
				continue;
			int shapeParts = shape.m_83299_().size();
			if (shapeParts > 96)
				continue;
			int lanes = countLanes(shape, direction);
			if (lanes > chosenLanes || (lanes >= 2 && lanes == chosenLanes && shapeParts > chosenParts)) {
				chosen = shape;
				chosenLanes = lanes;
				chosenParts = shapeParts;
			}
		}
		return chosen;
	}

	/**
	 * Boxes shorter than 1/16 along the axis are ignored. Only boxes within 3/16 of the nearest
	 * depth count, and boxes whose centres lie within 1/8 of an existing lane across the axis
	 * (squared distance under 1/64) join it. Two boxes 0.25 apart across the axis give 0.0625 and
	 * so two lanes. Over 96 boxes yields 0.
	 */
	protected static int countLanes(VoxelShape shape, Direction direction) {
		if (shape == null || shape.m_83281_())
			return 0;
		List<AABB> boxes = shape.m_83299_();
		if (boxes.size() > 96)
			return 0;
		double nearest = Double.POSITIVE_INFINITY;
		for (AABB box : boxes)
			if (getExtentOnAxis(box, direction.m_122434_()) >= 0.0625D)
				nearest = Math.min(nearest, getDepth(box, direction));

		AABB[] lanes = new AABB[boxes.size()];
		int count = 0;
		for (AABB box : boxes) {
			if (getExtentOnAxis(box, direction.m_122434_()) < 0.0625D
					|| getDepth(box, direction) > nearest + 0.1875D)
				continue;
			boolean existing = false;
			for (int index = 0; index < count; ++index) {
				if (perpendicularDistSq(box, lanes[index], direction.m_122434_()) < 0.015625D) {
					existing = true;
					break;
				}
			}
			if (!existing)
				lanes[count++] = box;
		}
		return count;
	}

	/**
	 * A face counts as thin when it is not sturdy and the shape's bounding box is at most 7/8 in
	 * both extents across that face, for example a 0.5 by 0.5 pipe seen end-on.
	 */
	public static boolean isThinFace(BlockEntity target, Direction side) {
		if (target == null || side == null || target.m_58901_())
			return false;
		Level level = target.m_58904_();
		if (level == null)
			return false;
		BlockPos pos = target.m_58899_();
		BlockState state = level.m_8055_(pos);
		if (state.m_60783_(level, pos, side))
			return false;
		VoxelShape shape = resolveShape(level, pos, state);
		if (shape.m_83281_())
			return false;
		AABB bounds = shape.m_83215_();
		double first;
		double second;
		switch (side.m_122434_()) {
			case X -> {
				first = bounds.m_82376_();
				second = bounds.m_82385_();
			}
			case Y -> {
				first = bounds.m_82362_();
				second = bounds.m_82385_();
			}
			case Z -> {
				first = bounds.m_82362_();
				second = bounds.m_82376_();
			}
			default -> {
				return false;
			}
		}
		return first <= 0.875D && second <= 0.875D;
	}

	/**
	 * Matches one fixed block id by namespace and path; removed or missing block entities never
	 * match.
	 */
	public static boolean isEnderIOConduit(BlockEntity target) {
		if (target == null || target.m_58901_())
			return false;
		ResourceLocation id = ForgeRegistries.BLOCKS.getKey(target.m_58900_().m_60734_());
		return id != null && id.m_135827_().equals("enderio") && id.m_135815_().equals("conduit");
	}

	/**
	 * Matches four block ids in one namespace; those neighbours are excluded from isEnergyTarget
	 * and isEnergyHost and are not treated as stores in canUseForgeBridgeSide.
	 */
	private static boolean isMekanismUniversalCable(BlockEntity target) {
		if (target == null || target.m_58901_())
			return false;
		ResourceLocation id = ForgeRegistries.BLOCKS.getKey(target.m_58900_().m_60734_());
		return id != null && id.m_135827_().equals("mekanism") && switch (id.m_135815_()) {
			case "basic_universal_cable", "advanced_universal_cable", "elite_universal_cable", "ultimate_universal_cable" -> true;
			default -> false;
		};
	}

	/**
	 * The side is only checked for null; the decision rests on isEnergyAcceptor.
	 */
	public static boolean isEnergyTarget(BlockEntity target, Direction side) {
		return side != null && !isMekanismUniversalCable(target) && isEnergyAcceptor(target);
	}

	/**
	 * A block exposing exactly one energy side that only receives is rejected, as is any shape
	 * with a box reaching the outer 1/8 on all three axes. The side loop stops once a second side
	 * is found, so onlyStorage is only used when exactly one exists.
	 */
	public static boolean isEnergyHost(BlockEntity target) {
		if (isMekanismUniversalCable(target) || !isEnergyAcceptor(target))
			return false;
		int accessibleSides = 0;
		IEnergyStorage onlyStorage = null;
		for (Direction direction : DIRECTIONS) {
			IEnergyStorage storage = target.getCapability(ForgeCapabilities.ENERGY, direction).resolve().orElse(null);
			if (storage == null)
				continue;
			if (++accessibleSides > 1)
				break;
			onlyStorage = storage;
		}
		if (accessibleSides == 1 && onlyStorage.canReceive() && !onlyStorage.canExtract())
			return false;
		Level level = target.m_58904_();
		BlockPos pos = target.m_58899_();
		VoxelShape shape = resolveShape(level, pos, level.m_8055_(pos));
		for (AABB box : shape.m_83299_()) {
			boolean outerX = box.f_82288_ <= 0.125D || box.f_82291_ >= 0.875D;
			boolean outerY = box.f_82289_ <= 0.125D || box.f_82292_ >= 0.875D;
			boolean outerZ = box.f_82290_ <= 0.125D || box.f_82293_ >= 0.875D;
			if (outerX && outerY && outerZ)
				return false;
		}
		return true;
	}

	/**
	 * Net block entities never count. A foreign block entity must have energy, a compact shape,
	 * and either energy on two or more sides or a shape touching at least two block faces.
	 */
	public static boolean isEnergyAcceptor(BlockEntity target) {
		if (target == null || target.m_58901_() || target instanceof EnergyNetBE)
			return false;
		Level level = target.m_58904_();
		if (level == null || !hasAnyEnergyCapability(target))
			return false;
		BlockPos pos = target.m_58899_();
		VoxelShape shape = resolveShape(level, pos, level.m_8055_(pos));
		if (!isCompactShape(shape))
			return false;
		int energySides = countEnergyCaps(target);
		return energySides >= 2 || countBoundaryFaces(shape) >= 2;
	}

	/**
	 * Counts sided energy capabilities over all six directions; the unsided capability is not
	 * counted.
	 */
	public static int countEnergyCaps(BlockEntity target) {
		if (target == null || target.m_58901_())
			return 0;
		int count = 0;
		for (Direction direction : DIRECTIONS)
			count += target.getCapability(ForgeCapabilities.ENERGY, direction).isPresent() ? 1 : 0;
		return count;
	}

	/**
	 * The unsided query is tried first, then each direction; the same pattern is used for energy
	 * and fluids.
	 */
	public static boolean hasAnyItemHandler(BlockEntity target) {
		if (target == null || target.m_58901_())
			return false;
		if (target.getCapability(ForgeCapabilities.ITEM_HANDLER, null).isPresent())
			return true;
		for (Direction direction : DIRECTIONS)
			if (target.getCapability(ForgeCapabilities.ITEM_HANDLER, direction).isPresent())
				return true;
		return false;
	}

	public static boolean hasAnyEnergyCapability(BlockEntity target) {
		if (target == null || target.m_58901_())
			return false;
		if (target.getCapability(ForgeCapabilities.ENERGY, null).isPresent())
			return true;
		for (Direction direction : DIRECTIONS)
			if (target.getCapability(ForgeCapabilities.ENERGY, direction).isPresent())
				return true;
		return false;
	}

	/**
	 * Any near-full box (15/16 on every axis) rules the shape out. Otherwise a summed box volume
	 * of at most 0.7 is compact; above that the bounds must be at most 7/8 on two axes. A 1 by 0.5
	 * by 1 slab has volume 0.5 and is compact; overlapping boxes add their volume twice.
	 */
	public static boolean isCompactShape(VoxelShape shape) {
		if (shape == null || shape.m_83281_())
			return false;
		double volume = 0.0D;
		for (AABB box : shape.m_83299_()) {
			double x = Math.max(0.0D, box.m_82362_());
			double y = Math.max(0.0D, box.m_82376_());
			double z = Math.max(0.0D, box.m_82385_());
			if (x >= 0.9375D && y >= 0.9375D && z >= 0.9375D)
				return false;
			volume += x * y * z;
		}
		if (volume <= 0.7D)
			return true;
		AABB bounds = shape.m_83215_();
		int compactAxes = 0;
		if (bounds.m_82362_() <= 0.875D) ++compactAxes;
		if (bounds.m_82376_() <= 0.875D) ++compactAxes;
		if (bounds.m_82385_() <= 0.875D) ++compactAxes;
		return compactAxes >= 2;
	}

	/**
	 * A box within 1/64 of a block face marks that face; the count of distinct faces is returned,
	 * so a single box spanning the full width on one axis only gives 2.
	 */
	public static int countBoundaryFaces(VoxelShape shape) {
		if (shape == null || shape.m_83281_())
			return 0;
		int mask = 0;
		double edge = 0.015625D;
		for (AABB box : shape.m_83299_()) {
			if (box.f_82288_ <= edge) mask |= ConnectionMask.getBit(Direction.WEST);
			if (box.f_82291_ >= 1.0D - edge) mask |= ConnectionMask.getBit(Direction.EAST);
			if (box.f_82289_ <= edge) mask |= ConnectionMask.getBit(Direction.DOWN);
			if (box.f_82292_ >= 1.0D - edge) mask |= ConnectionMask.getBit(Direction.UP);
			if (box.f_82290_ <= edge) mask |= ConnectionMask.getBit(Direction.NORTH);
			if (box.f_82293_ >= 1.0D - edge) mask |= ConnectionMask.getBit(Direction.SOUTH);
		}
		return Integer.bitCount(mask);
	}

	protected FaceTarget resolveRenderTarget(ServerLevel level, BlockPos neighborPos, BlockState neighborState, Direction direction) {
		return this.resolveRenderTargetAt(level, neighborPos, neighborState, direction);
	}

	/**
	 * Non-conduit neighbours use computeFreeTarget. For conduits a multi-lane shape is chosen when
	 * the neighbour carries fluids or paired faces, then findConnectingBox looks for the energy
	 * lane. Without one, a compact multi-service neighbour also falls back to the free target,
	 * otherwise selectFaceBox picks a box; with no box at all the extension is the minimum 1/64.
	 */
	protected FaceTarget resolveRenderTargetAt(BlockGetter level, BlockPos neighborPos, BlockState neighborState, Direction direction) {
		VoxelShape shape = resolveShape(level, neighborPos, neighborState);
		BlockEntity neighbor = level.m_7702_(neighborPos);
		if (!isEnderIOConduit(neighbor))
			return computeFreeTarget(shape, direction);
		if (neighbor != null && (hasAnyFluidHandler(neighbor) || hasPairedFaces(shape, direction)))
			shape = pickBestShape(level, neighborPos, neighborState, direction);

		AABB contact = findConnectingBox(level, neighborPos, shape, direction);
		boolean hasContact = contact != null;
		if (contact == null) {
			BlockEntity adjacent = level.m_7702_(neighborPos);
			if (adjacent != null
					&& hasAnyEnergyCapability(adjacent)
					&& isCompactShape(shape)
					&& (hasAnyFluidHandler(adjacent) || hasPairedFaces(shape, direction)))
				return computeFreeTarget(shape, direction);
			contact = selectFaceBox(shape, direction);
		}
		if (contact == null)
			return new FaceTarget(0.015625D, 0.0D, 0.0D);
		double minA;
		double maxA;
		double minB;
		double maxB;
		double distance;
		switch (direction) {
			case WEST -> {
				minA = contact.f_82289_; maxA = contact.f_82292_; minB = contact.f_82290_; maxB = contact.f_82293_;
				distance = 1.0D - contact.f_82291_;
			}
			case EAST -> {
				minA = contact.f_82289_; maxA = contact.f_82292_; minB = contact.f_82290_; maxB = contact.f_82293_;
				distance = contact.f_82288_;
			}
			case DOWN -> {
				minA = contact.f_82288_; maxA = contact.f_82291_; minB = contact.f_82290_; maxB = contact.f_82293_;
				distance = 1.0D - contact.f_82292_;
			}
			case UP -> {
				minA = contact.f_82288_; maxA = contact.f_82291_; minB = contact.f_82290_; maxB = contact.f_82293_;
				distance = contact.f_82289_;
			}
			case NORTH -> {
				minA = contact.f_82288_; maxA = contact.f_82291_; minB = contact.f_82289_; maxB = contact.f_82292_;
				distance = 1.0D - contact.f_82293_;
			}
			case SOUTH -> {
				minA = contact.f_82288_; maxA = contact.f_82291_; minB = contact.f_82289_; maxB = contact.f_82292_;
				distance = contact.f_82290_;
			}
			default -> {
				return new FaceTarget(0.0D, 0.0D, 0.0D);
			}
		}
		// With a found lane the offset aims at the box centre; otherwise 0.5 is clamped into the
		// box span. A contact spanning 0.1 to 0.4 gives centre 0.25 and offset -0.25; a distance
		// of 0.3 gives extension 0.315625.
		double centerA = hasContact ? (minA + maxA) * 0.5D : Math.max(minA, Math.min(0.5D, maxA));
		double centerB = hasContact ? (minB + maxB) * 0.5D : Math.max(minB, Math.min(0.5D, maxB));
		double extension = Math.max(0.0D, Math.min(1.0D, distance + 0.015625D));
		return new FaceTarget(extension, centerA - 0.5D, centerB - 0.5D);
	}

	/**
	 * The cable's cross-section runs from centerMin to centerMax; thickness 0.25 gives 0.375 to
	 * 0.625. The box with the smallest squared lateral gap to that section wins. Among equal gaps
	 * the shallowest box wins when they overlap the section, otherwise the deepest. Extension is
	 * depth plus 1/64, kept between 1/64 and 33/64, and offsets are always 0.
	 */
	protected FaceTarget computeFreeTarget(VoxelShape shape, Direction direction) {
		double nearLat = Double.POSITIVE_INFINITY;
		double selDepth = Double.POSITIVE_INFINITY;
		double centerMin = (1.0D - this.getCableThickness()) * 0.5D, centerMax = 1.0D - centerMin;
		if (shape == null || shape.m_83281_())
			return new FaceTarget(0.015625D, 0.0D, 0.0D);

		for (AABB box : shape.m_83299_()) {
			if (getExtentOnAxis(box, direction.m_122434_()) <= 0.0D)
				continue;
			double gapA, gapB;
			switch (direction.m_122434_()) {
				case X -> {
					gapA = Math.max(0.0D, Math.max(box.f_82289_ - centerMax, centerMin - box.f_82292_));
					gapB = Math.max(0.0D, Math.max(box.f_82290_ - centerMax, centerMin - box.f_82293_));
				}
				case Y -> {
					gapA = Math.max(0.0D, Math.max(box.f_82288_ - centerMax, centerMin - box.f_82291_));
					gapB = Math.max(0.0D, Math.max(box.f_82290_ - centerMax, centerMin - box.f_82293_));
				}
				case Z -> {
					gapA = Math.max(0.0D, Math.max(box.f_82288_ - centerMax, centerMin - box.f_82291_));
					gapB = Math.max(0.0D, Math.max(box.f_82289_ - centerMax, centerMin - box.f_82292_));
				}
				default -> { return new FaceTarget(0.015625D, 0.0D, 0.0D); }
			}
			double lateral = gapA * gapA + gapB * gapB;
			double depth = getDepth(box, direction);
			if (lateral < nearLat - 1.0e-9D) {
				nearLat = lateral; selDepth = depth;
			} else if (Math.abs(lateral - nearLat) <= 1.0e-9D) {
				selDepth = lateral <= 1.0e-9D ? Math.min(selDepth, depth) : Math.max(selDepth, depth);
			}
		}

		if (!Double.isFinite(selDepth))
			selDepth = 0.0D;
		double extension = Math.max(0.015625D, Math.min(0.515625D, selDepth + 0.015625D));
		return new FaceTarget(extension, 0.0D, 0.0D);
	}

	protected static boolean hasAnyFluidHandler(BlockEntity target) {
		if (target == null || target.m_58901_())
			return false;
		if (target.getCapability(ForgeCapabilities.FLUID_HANDLER, null).isPresent())
			return true;
		for (Direction direction : DIRECTIONS)
			if (target.getCapability(ForgeCapabilities.FLUID_HANDLER, direction).isPresent())
				return true;
		return false;
	}

	/**
	 * Works out which of several side-by-side lanes in a multi-service neighbour carries energy,
	 * by tracing each lane outward through the blocks it connects to. The neighbour must have
	 * energy and either fluids or paired faces, and its shape must have 2 to 96 boxes.
	 */
	protected static AABB findConnectingBox(BlockGetter level, BlockPos neighborPos, VoxelShape shape, Direction direction) {
		if (shape == null || shape.m_83281_())
			return null;

		BlockEntity root = level.m_7702_(neighborPos);
		if (root == null || root.m_58901_() || !hasAnyEnergyCapability(root)
				|| !hasAnyFluidHandler(root) && !hasPairedFaces(shape, direction))
			return null;

		List<AABB> initBoxes = shape.m_83299_();
		if (initBoxes.size() < 2 || initBoxes.size() > 96)
			return null;

		// Candidate lanes are boxes at least 1/32 long on the axis and within 1/4 of the nearest
		// depth; boxes with centres within 1/16 across the axis (squared distance at most 1/256)
		// merge, keeping the shallower. Fewer than 2 or more than 10 lanes gives no answer.
		double nearestFace = Double.POSITIVE_INFINITY;
		for (AABB box : initBoxes)
			if (getExtentOnAxis(box, direction.m_122434_()) >= 0.03125D)
				nearestFace = Math.min(nearestFace, getDepth(box, direction));

		AABB[] candidates = new AABB[initBoxes.size()];
		int[] candIndices = new int[initBoxes.size()];
		int candCount = 0;
		for (int i = 0; i < initBoxes.size(); ++i) {
			AABB box = initBoxes.get(i);
			if (getExtentOnAxis(box, direction.m_122434_()) < 0.03125D
					|| getDepth(box, direction) > nearestFace + 0.25D)
				continue;
			int matching = -1;
			for (int k = 0; k < candCount; ++k)
				if (perpendicularDistSq(candidates[k], box, direction.m_122434_()) <= 0.00390625D) {
					matching = k;
					break;
				}
			if (matching < 0) {
				candidates[candCount] = box;
				candIndices[candCount++] = i;
			} else if (getDepth(box, direction) < getDepth(candidates[matching], direction)) {
				candidates[matching] = box;
				candIndices[matching] = i;
			}
		}
		if (candCount < 2 || candCount > 10)
			return null;

		Map<BlockPos, List<AABB>> geometry = new HashMap<>();
		geometry.put(neighborPos, initBoxes);
		Map<BlockPos, double[]> energyWitnesses = new HashMap<>();
		Map<BlockPos, double[]> fluidWitnesses = new HashMap<>();
		int laneCount = candCount;

		// Breadth-first search, one seed per lane, with origin recording the lane. It is limited
		// to 160 dequeued nodes and hop depth 8, and visited keys ignore depth, so each box is
		// entered once per lane.
		ArrayDeque<ProbeNode> pending = new ArrayDeque<>();
		HashSet<VisitKey> visited = new HashSet<>();
		for (int k = 0; k < candCount; ++k) {
			ProbeNode node = new ProbeNode(neighborPos, candIndices[k], k, 0);
			visited.add(new VisitKey(node.pos(), node.index(), node.origin()));
			pending.addLast(node);
		}

		int traversed = 0;
		while (!pending.isEmpty() && traversed++ < 160) {
			ProbeNode node = pending.removeFirst();
			if (node.depth() >= 8)
				continue;

			List<AABB> localBoxes = geometry.get(node.pos());
			if (localBoxes == null || node.index() >= localBoxes.size())
				continue;

			AABB currentBox = localBoxes.get(node.index());
			for (int otherIndex = 0; otherIndex < localBoxes.size(); ++otherIndex) {
				if (otherIndex == node.index() || !isTouching(currentBox, localBoxes.get(otherIndex)))
					continue;

				// Only follow boxes that stay closest to this probe's origin lane.
				if (!isNearestCandidate(localBoxes.get(otherIndex), candidates, node.origin(),
						laneCount, direction.m_122434_()))
					continue;

				ProbeNode nextNode = new ProbeNode(node.pos(), otherIndex, node.origin(), node.depth());
				if (visited.add(new VisitKey(nextNode.pos(), nextNode.index(), nextNode.origin())))
					pending.addLast(nextNode);
			}

			// Crossing into the next block needs a matching capability on both touching sides and
			// a box within 1/4 of that side. The cable's own position is never entered, unloaded
			// positions are skipped, and fluid links into net nodes are ignored.
			BlockEntity current = level.m_7702_(node.pos());
			if (current == null || current.m_58901_())
				continue;

			for (Direction side : Direction.values()) {
				if (!(hasEnergyCapability(current, side) || hasFluidCapability(current, side))
						|| getDepth(currentBox, side.m_122424_()) > 0.25D)
					continue;

				BlockPos nextPos = node.pos().m_121945_(side);
				if (nextPos.equals(neighborPos.m_121945_(direction.m_122424_())))
					continue;
				if (level instanceof Level currentLevel && !currentLevel.m_46805_(nextPos))
					continue;

				BlockEntity next = level.m_7702_(nextPos);
				if (next == null || next.m_58901_())
					continue;

				boolean energyNext = hasEnergyCapability(current, side) && hasEnergyCapability(next, side.m_122424_());
				boolean fluidNext = hasFluidCapability(current, side) && hasFluidCapability(next, side.m_122424_());
				if (!energyNext && !fluidNext)
					continue;
				if (next instanceof EnergyNetBE && fluidNext)
					continue;

				List<AABB> nextBoxes = geometry.get(nextPos);
				if (nextBoxes == null) {
					BlockState nextState = level.m_8055_(nextPos);
					// Shapes are loaded once per position into geometry; positions with energy and
					// fluid links use the multi-lane pick, others the plain shape.
					VoxelShape nextShape = energyNext && fluidNext
						? pickBestShape(level, nextPos, nextState, direction)
						: resolveShape(level, nextPos, nextState);
					if (nextShape.m_83281_())
						continue;
					nextBoxes = nextShape.m_83299_();
					if (nextBoxes.size() > 96)
						continue;
					geometry.put(nextPos, nextBoxes);
				}

				boolean mixed = energyNext && fluidNext;
				for (int nextIndex = 0; nextIndex < nextBoxes.size(); ++nextIndex) {
					AABB nextBox = nextBoxes.get(nextIndex);
					// A box in the next block must sit close to the shared face (combined depths
					// at most 3/8), overlap the current box by more than 1/64 across the face, and
					// still be nearest to this lane.
					if (getDepth(currentBox, side.m_122424_()) + getDepth(nextBox, side) > 0.375D)
						continue;
					if (!overlapsInPlane(currentBox, nextBox, side.m_122434_()))
						continue;
					if (!isNearestCandidate(nextBox, candidates, node.origin(),
							laneCount, direction.m_122434_()))
						continue;

					// A pure energy or pure fluid link ends the trace there and records a witness
					// score of 1/(depth+2) for this lane, so a link from the first block scores
					// 0.5. Only links carrying both continue the search one hop deeper.
					if (!mixed) {
						Map<BlockPos, double[]> witnessMap = energyNext ? energyWitnesses : fluidWitnesses;
						double[] scores = witnessMap.computeIfAbsent(nextPos, ignored -> new double[laneCount]);
						scores[node.origin()] = Math.max(scores[node.origin()], 1.0D / (node.depth() + 2.0D));
						continue;
					}

					ProbeNode nextNode = new ProbeNode(nextPos, nextIndex, node.origin(), node.depth() + 1);
					if (visited.add(new VisitKey(nextNode.pos(), nextNode.index(), nextNode.origin())))
						pending.addLast(nextNode);
				}
			}
		}

		// A witness position credits only its clearly strongest lane, one scoring more than 1.5
		// times the next: 0.5 against 0.25 credits 0.5, 0.5 against 0.4 credits nothing.
		double[] energyScores = new double[candCount];
		for (double[] witness : energyWitnesses.values()) {
			int closest = -1;
			double strongest = 0.0D, second = 0.0D;
			for (int i = 0; i < candCount; ++i) {
				if (witness[i] > strongest) {
					second = strongest; strongest = witness[i]; closest = i;
				} else if (witness[i] > second) {
					second = witness[i];
				}
			}
			if (closest >= 0 && strongest > second * 1.5D)
				energyScores[closest] += strongest;
		}
		double[] fluidScores = new double[candCount];
		for (double[] witness : fluidWitnesses.values()) {
			int closest = -1;
			double strongest = 0.0D, second = 0.0D;
			for (int i = 0; i < candCount; ++i) {
				if (witness[i] > strongest) {
					second = strongest; strongest = witness[i]; closest = i;
				} else if (witness[i] > second) {
					second = witness[i];
				}
			}
			if (closest >= 0 && strongest > second * 1.5D)
				fluidScores[closest] += strongest;
		}
		int selected = -1;
		double best = 0.0D;
		double runnerUp = 0.0D;
		for (int i = 0; i < candCount; ++i) {
			if (energyScores[i] > best) {
				runnerUp = best;
				best = energyScores[i];
				selected = i;
			} else if (energyScores[i] > runnerUp) {
				runnerUp = energyScores[i];
			}
		}
		// An energy lane wins only when it beats the runner-up by the same 1.5 factor and no fluid
		// witness reached it. With exactly two lanes and no energy evidence, the lane opposite the
		// only fluid lane is returned; otherwise there is no answer.
		if (selected >= 0 && best > 0.0D && best > runnerUp * 1.5D
				&& fluidScores[selected] == 0.0D)
			return candidates[selected];
		if (candCount == 2 && !(energyScores[0] > 0.0D) && !(energyScores[1] > 0.0D)) {
			if (fluidScores[0] > 0.0D && fluidScores[1] == 0.0D) return candidates[1];
			if (fluidScores[1] > 0.0D && fluidScores[0] == 0.0D) return candidates[0];
			return null;
		}
		return null;
	}

	/**
	 * Distances within 1e-9 count as equal, so ties keep the segment on its origin lane.
	 */
	protected static boolean isNearestCandidate(AABB segment, AABB[] candidates, int origin, int count, Direction.Axis axis) {
		double originDist = perpendicularDistSq(segment, candidates[origin], axis);
		for (int i = 0; i < count; ++i)
			if (i != origin && perpendicularDistSq(segment, candidates[i], axis) < originDist - 1.0e-9D)
				return false;
		return true;
	}

	protected static boolean hasFluidCapability(BlockEntity entity, Direction side) {
		return entity.getCapability(ForgeCapabilities.FLUID_HANDLER, side).isPresent();
	}

	/**
	 * True when the boxes overlap by more than 1/64 in both coordinates across the axis.
	 */
	protected static boolean overlapsInPlane(AABB first, AABB second, Direction.Axis axis) {
		return switch (axis) {
			case X -> Math.min(first.f_82292_, second.f_82292_) - Math.max(first.f_82289_, second.f_82289_) > 0.015625D
				&& Math.min(first.f_82293_, second.f_82293_) - Math.max(first.f_82290_, second.f_82290_) > 0.015625D;
			case Y -> Math.min(first.f_82291_, second.f_82291_) - Math.max(first.f_82288_, second.f_82288_) > 0.015625D
				&& Math.min(first.f_82293_, second.f_82293_) - Math.max(first.f_82290_, second.f_82290_) > 0.015625D;
			case Z -> Math.min(first.f_82291_, second.f_82291_) - Math.max(first.f_82288_, second.f_82288_) > 0.015625D
				&& Math.min(first.f_82292_, second.f_82292_) - Math.max(first.f_82289_, second.f_82289_) > 0.015625D;
		};
	}

	/**
	 * Boxes must be within 1e-3 on every axis and overlap by more than 1e-3 on at least two, so
	 * boxes meeting only at an edge or corner do not count as touching.
	 */
	protected static boolean isTouching(AABB first, AABB second) {
		double gapX = Math.max(0.0D, Math.max(first.f_82288_ - second.f_82291_, second.f_82288_ - first.f_82291_));
		double gapY = Math.max(0.0D, Math.max(first.f_82289_ - second.f_82292_, second.f_82289_ - first.f_82292_));
		double gapZ = Math.max(0.0D, Math.max(first.f_82290_ - second.f_82293_, second.f_82290_ - first.f_82293_));
		if (gapX > 1.0e-3D || gapY > 1.0e-3D || gapZ > 1.0e-3D)
			return false;
		int posOverlap = 0;
		if (Math.min(first.f_82291_, second.f_82291_) - Math.max(first.f_82288_, second.f_82288_) > 1.0e-3D) posOverlap++;
		if (Math.min(first.f_82292_, second.f_82292_) - Math.max(first.f_82289_, second.f_82289_) > 1.0e-3D) posOverlap++;
		if (Math.min(first.f_82293_, second.f_82293_) - Math.max(first.f_82290_, second.f_82290_) > 1.0e-3D) posOverlap++;
		return posOverlap >= 2;
	}

	/**
	 * True when two boxes, each at least 1/16 long on the axis, have centres at least 1/4 apart
	 * across it (squared distance 1/16 or more) and depths within 3/16 of each other, as two
	 * parallel pipes would.
	 */
	protected static boolean hasPairedFaces(VoxelShape shape, Direction direction) {
		if (shape == null || shape.m_83281_())
			return false;
		List<AABB> boxes = shape.m_83299_();
		if (boxes.size() < 2 || boxes.size() > 96)
			return false;
		for (int first = 0; first < boxes.size(); ++first) {
			AABB a = boxes.get(first);
			if (getExtentOnAxis(a, direction.m_122434_()) < 0.0625D)
				continue;
			for (int second = first + 1; second < boxes.size(); ++second) {
				AABB b = boxes.get(second);
				if (getExtentOnAxis(b, direction.m_122434_()) >= 0.0625D
					&& perpendicularDistSq(a, b, direction.m_122434_()) >= 0.0625D
					&& Math.abs(getDepth(a, direction) - getDepth(b, direction)) <= 0.1875D)
					return true;
			}
		}
		return false;
	}

	protected static boolean hasEnergyCapability(BlockEntity entity, Direction side) {
		return entity.getCapability(ForgeCapabilities.ENERGY, side).isPresent();
	}

	protected static boolean sameLine(BlockPos origin, BlockPos target, Direction.Axis axis) {
		return switch (axis) {
			case X -> origin.m_123342_() == target.m_123342_() && origin.m_123343_() == target.m_123343_();
			case Y -> origin.m_123341_() == target.m_123341_() && origin.m_123343_() == target.m_123343_();
			case Z -> origin.m_123341_() == target.m_123341_() && origin.m_123342_() == target.m_123342_();
		};
	}

	/**
	 * Length of the box along the given axis.
	 */
	protected static double getExtentOnAxis(AABB box, Direction.Axis axis) {
		return switch (axis) {
			case X -> box.m_82362_();
			case Y -> box.m_82376_();
			case Z -> box.m_82385_();
		};
	}

	protected static boolean isSlimOnAxis(AABB box, Direction.Axis axis) {
		boolean slim = switch (axis) {
			case X -> box.m_82376_() > 0.03125D && box.m_82385_() > 0.03125D && box.m_82376_() <= 0.5D && box.m_82385_() <= 0.5D;
			case Y -> box.m_82362_() > 0.03125D && box.m_82385_() > 0.03125D && box.m_82362_() <= 0.5D && box.m_82385_() <= 0.5D;
			case Z -> box.m_82362_() > 0.03125D && box.m_82376_() > 0.03125D && box.m_82362_() <= 0.5D && box.m_82376_() <= 0.5D;
		};
		return slim;
	}

	/**
	 * Squared distance between box centres with the component along the axis left out.
	 */
	protected static double perpendicularDistSq(AABB first, AABB second, Direction.Axis axis) {
		double dx = first.m_82399_().f_82479_ - second.m_82399_().f_82479_;
		double dy = first.m_82399_().f_82480_ - second.m_82399_().f_82480_;
		double dz = first.m_82399_().f_82481_ - second.m_82399_().f_82481_;
		return switch (axis) {
			case X -> dy * dy + dz * dz;
			case Y -> dx * dx + dz * dz;
			case Z -> dx * dx + dy * dy;
		};
	}

	/**
	 * origin indexes the candidate lane a probe belongs to and depth counts block-to-block hops;
	 * VisitKey leaves depth out so a box is not revisited by the same lane at a greater depth.
	 */
	protected record ProbeNode(BlockPos pos, int index, int origin, int depth) { }

	protected record VisitKey(BlockPos pos, int index, int origin) { }

	protected static boolean isAligned(AABB first, AABB second, Direction direction) {
		if (first == null || second == null)
			return false;
		return switch (direction.m_122434_()) {
			case X -> Math.abs(first.m_82399_().f_82480_ - second.m_82399_().f_82480_) < 0.015625D
				&& Math.abs(first.m_82399_().f_82481_ - second.m_82399_().f_82481_) < 0.015625D;
			case Y -> Math.abs(first.m_82399_().f_82479_ - second.m_82399_().f_82479_) < 0.015625D
				&& Math.abs(first.m_82399_().f_82481_ - second.m_82399_().f_82481_) < 0.015625D;
			case Z -> Math.abs(first.m_82399_().f_82479_ - second.m_82399_().f_82479_) < 0.015625D
				&& Math.abs(first.m_82399_().f_82480_ - second.m_82399_().f_82480_) < 0.015625D;
		};
	}

	/**
	 * Distance of the box from the face of the neighbour that looks toward the cable, clamped at
	 * zero; callers treat smaller values as nearer.
	 */
	protected static double getDepth(AABB box, Direction direction) {
		return switch (direction) {
			case WEST -> Math.max(0.0D, 1.0D - box.f_82291_);
			case EAST -> Math.max(0.0D, box.f_82288_);
			case DOWN -> Math.max(0.0D, 1.0D - box.f_82292_);
			case UP -> Math.max(0.0D, box.f_82289_);
			case NORTH -> Math.max(0.0D, 1.0D - box.f_82293_);
			case SOUTH -> Math.max(0.0D, box.f_82290_);
		};
	}

	protected static double alignmentCost(AABB candidate, AABB witness, Direction continuation, Direction incoming) {
		double dx = (candidate.f_82288_ + candidate.f_82291_ - witness.f_82288_ - witness.f_82291_) * 0.5D
			- continuation.m_122429_();
		double dy = (candidate.f_82289_ + candidate.f_82292_ - witness.f_82289_ - witness.f_82292_) * 0.5D
			- continuation.m_122430_();
		double dz = (candidate.f_82290_ + candidate.f_82293_ - witness.f_82290_ - witness.f_82293_) * 0.5D
			- continuation.m_122431_();
		return switch (incoming.m_122434_()) {
			case X -> dy * dy + dz * dz;
			case Y -> dx * dx + dz * dz;
			case Z -> dx * dx + dy * dy;
		};
	}

	/**
	 * Picks the box nearest the block centre across the face, then the shallowest, then the
	 * longest along the axis, then the smallest face area, each with 1e-9 tolerance. compareBoxes
	 * breaks remaining ties, so the result does not depend on box order.
	 */
	protected static AABB selectFaceBox(VoxelShape shape, Direction direction) {
		if (shape == null || shape.m_83281_())
			return null;
		AABB selected = null;
		double bestLat = Double.POSITIVE_INFINITY, bestDepth = Double.POSITIVE_INFINITY;
		double bestAxisLen = Double.NEGATIVE_INFINITY, bestArea = Double.POSITIVE_INFINITY;
		for (AABB box : shape.m_83299_()) {
			double minA, maxA, minB, maxB, depth, axisLen;
			switch (direction) {
				case WEST -> { minA = box.f_82289_; maxA = box.f_82292_; minB = box.f_82290_; maxB = box.f_82293_; depth = 1.0D - box.f_82291_; axisLen = box.m_82362_(); }
				case EAST -> { minA = box.f_82289_; maxA = box.f_82292_; minB = box.f_82290_; maxB = box.f_82293_; depth = box.f_82288_; axisLen = box.m_82362_(); }
				case DOWN -> { minA = box.f_82288_; maxA = box.f_82291_; minB = box.f_82290_; maxB = box.f_82293_; depth = 1.0D - box.f_82292_; axisLen = box.m_82376_(); }
				case UP -> { minA = box.f_82288_; maxA = box.f_82291_; minB = box.f_82290_; maxB = box.f_82293_; depth = box.f_82289_; axisLen = box.m_82376_(); }
				case NORTH -> { minA = box.f_82288_; maxA = box.f_82291_; minB = box.f_82289_; maxB = box.f_82292_; depth = 1.0D - box.f_82293_; axisLen = box.m_82385_(); }
				case SOUTH -> { minA = box.f_82288_; maxA = box.f_82291_; minB = box.f_82289_; maxB = box.f_82292_; depth = box.f_82290_; axisLen = box.m_82385_(); }
				default -> { return null; }
			}
			if (axisLen <= 0.0D || maxA <= minA || maxB <= minB)
				continue;
			double gapA = Math.max(0.0D, Math.max(minA - 0.5D, 0.5D - maxA));
			double gapB = Math.max(0.0D, Math.max(minB - 0.5D, 0.5D - maxB));
			double lateral = gapA * gapA + gapB * gapB;
			double clampedDepth = Math.max(0.0D, Math.min(1.0D, depth));
			double area = (maxA - minA) * (maxB - minB);
			boolean better = selected == null
				|| lateral < bestLat - 1.0e-9D
				|| Math.abs(lateral - bestLat) <= 1.0e-9D && (clampedDepth < bestDepth - 1.0e-9D
					|| Math.abs(clampedDepth - bestDepth) <= 1.0e-9D && (axisLen > bestAxisLen + 1.0e-9D
						|| Math.abs(axisLen - bestAxisLen) <= 1.0e-9D && (area < bestArea - 1.0e-9D
							|| Math.abs(area - bestArea) <= 1.0e-9D && compareBoxes(box, selected) < 0)));
			if (better) {
				selected = box; bestLat = lateral; bestDepth = clampedDepth; bestAxisLen = axisLen; bestArea = area;
			}
		}
		return selected;
	}

	/**
	 * Orders boxes by their six coordinate fields in turn, giving a fixed tie-break.
	 */
	protected static int compareBoxes(AABB first, AABB second) {
		int comparison = Double.compare(first.f_82288_, second.f_82288_);
		if (comparison != 0) return comparison;
		comparison = Double.compare(first.f_82289_, second.f_82289_);
		if (comparison != 0) return comparison;
		comparison = Double.compare(first.f_82290_, second.f_82290_);
		if (comparison != 0) return comparison;
		comparison = Double.compare(first.f_82291_, second.f_82291_);
		if (comparison != 0) return comparison;
		comparison = Double.compare(first.f_82292_, second.f_82292_);
		return comparison != 0 ? comparison : Double.compare(first.f_82293_, second.f_82293_);
	}

	protected static boolean isAtEdge(AABB box, Direction direction, double edge) {
		return switch (direction) {
			case WEST -> box.f_82291_ >= 1.0D - edge;
			case EAST -> box.f_82288_ <= edge;
			case DOWN -> box.f_82292_ >= 1.0D - edge;
			case UP -> box.f_82289_ <= edge;
			case NORTH -> box.f_82293_ >= 1.0D - edge;
			case SOUTH -> box.f_82290_ <= edge;
		};
	}

	protected double getExtensionAt(ServerLevel level, BlockPos neighborPos, BlockState neighborState, Direction direction) {
		return this.resolveRenderTarget(level, neighborPos, neighborState, direction).extension();
	}

	protected static double nearestFaceDistance(VoxelShape shape, Direction direction, double centerMin, double centerMax, boolean requireCenterOverlap) {
		double nearest = Double.POSITIVE_INFINITY;
		for (AABB box : shape.m_83299_()) {
			if (requireCenterOverlap && !overlapsCenter(box, direction, centerMin, centerMax))
				continue;
			double candidate = switch (direction) {
				case WEST -> 1.0D - box.f_82291_;
				case EAST -> box.f_82288_;
				case DOWN -> 1.0D - box.f_82292_;
				case UP -> box.f_82289_;
				case NORTH -> 1.0D - box.f_82293_;
				case SOUTH -> box.f_82290_;
			};
			candidate = Math.max(0.0D, Math.min(1.0D, candidate));
			if (candidate < nearest)
				nearest = candidate;
		}
		return nearest;
	}

	protected static boolean overlapsCenter(AABB box, Direction direction, double centerMin, double centerMax) {
		return switch (direction.m_122434_()) {
			case X -> box.f_82292_ > centerMin && box.f_82289_ < centerMax
				&& box.f_82293_ > centerMin && box.f_82290_ < centerMax;
			case Y -> box.f_82291_ > centerMin && box.f_82288_ < centerMax
				&& box.f_82293_ > centerMin && box.f_82290_ < centerMax;
			case Z -> box.f_82291_ > centerMin && box.f_82288_ < centerMax
				&& box.f_82292_ > centerMin && box.f_82289_ < centerMax;
		};
	}

	/**
	 * Extension into the neighbour plus two offsets of the cable's end from the face centre, as
	 * used by CableModelState encoding.
	 */
	protected record FaceTarget(double extension, double offsetA, double offsetB) { }

	/**
	 * Runs only where m_5776_ is true. It starts from the synced bytes so faces left alone keep
	 * them, and the result goes to the model arrays rather than the synced ones.
	 */
	protected boolean updateRenderGeometry() {
		Level level = this.m_58904_();
		if (level == null || !level.m_5776_())
			return false;

		byte[] newExtensions = this.visualExtensions.clone();
		byte[] newOffsetsA = this.visualOffsetsA.clone();
		byte[] newOffsetsB = this.visualOffsetsB.clone();
		int mask = this.getVisualMask();
		for (Direction direction : DIRECTIONS) {
			int index = direction.m_122411_();
			if (ConnectionMask.contains(mask, direction)) {
				BlockPos neighborPos = this.m_58899_().m_121945_(direction);
				BlockEntity neighbor = level.m_7702_(neighborPos);
				if (neighbor != null && !neighbor.m_58901_()) {
					BlockState neighborState = level.m_8055_(neighborPos);
					// Non-conduit neighbours take a free target with zero offsets and never use
					// the face cache or side links.
					if (!isEnderIOConduit(neighbor)) {
						this.cachedTargets[index] = null;
						this.cachedBlocks[index] = null;
						CableVisual.clearSideLink(this, direction);
						FaceTarget target = this.computeFreeTarget(resolveShape(level, neighborPos, neighborState), direction);
						newExtensions[index] = CableModelState.encodeExtension(target.extension());
						newOffsetsA[index] = 0;
						newOffsetsB[index] = 0;
						continue;
					}
					// A conduit without energy keeps its synced bytes and only drops cache and
					// side link.
					if (!hasAnyEnergyCapability(neighbor)) {
						this.cachedTargets[index] = null;
						this.cachedBlocks[index] = null;
						CableVisual.clearSideLink(this, direction);
						continue;
					}
					Block neighborBlock = neighborState.m_60734_();
					// A different block at this face invalidates the cached target and side link
					// before anything is reused.
					if (this.cachedBlocks[index] != neighborBlock) {
						this.cachedTargets[index] = null;
						this.cachedBlocks[index] = neighborBlock;
						CableVisual.clearSideLink(this, direction);
					}
					VoxelShape shape = pickBestShape(level, neighborPos, neighborState, direction);
					int neighborLanes = CableVisual.channelCount(level, neighborPos, direction);
					boolean fluidInterface = hasAnyFluidHandler(neighbor);
					boolean itemInterface = hasAnyItemHandler(neighbor);
					boolean competing = fluidInterface || itemInterface;
					// Paired means CableVisual sees more than one channel, or the shape has paired
					// faces and the neighbour also handles fluids or items; paired faces need a
					// real offset to be usable.
					boolean paired = neighborLanes > 1 || hasPairedFaces(shape, direction) && competing;
					FaceTarget target = this.resolveRenderTargetAt(level, neighborPos, neighborState, direction);
					boolean resolved = false;
					// Confirmed synced bytes are reused only when nothing is cached locally, the
					// confirmation is for this block, the extension is non-zero, the neighbour has
					// competing handlers or no channels, and paired faces have a non-zero offset.
					boolean cached = this.cachedTargets[index] == null
						&& ConnectionMask.contains(Byte.toUnsignedInt(this.confirmedMask), direction)
						&& isConfirmedBlock(index, neighborBlock)
						&& Byte.toUnsignedInt(this.visualExtensions[index]) > 0
						&& (competing || neighborLanes == 0)
						&& (!paired || this.visualOffsetsA[index] != 0 || this.visualOffsetsB[index] != 0);

					// Resolvers are tried in a fixed order: padded line for paired faces, then the
					// cached energy line for fluid neighbours, then the rendered line for uncached
					// paired faces. After that come the confirmed bytes, re-verified when paired,
					// then the direct target for unpaired faces, and last the paired fallback
					// chain.
					double[] paddedTarget = paired ? CableVisual.resolveCableLine(level, neighborPos, direction, this.getCableThickness()) : null;
					double[] fluidTarget = paddedTarget == null && fluidInterface
						? CableVisual.cachedEnergyLine(this, level, neighborPos, direction, this.getCableThickness()) : null;
					double[] edgeTarget = paddedTarget == null && fluidTarget == null && paired && !cached
						? CableVisual.resolveRenderedLine(level, neighborPos, direction, this.getCableThickness()) : null;
					if (paddedTarget != null) {
						target = new FaceTarget(paddedTarget[0], paddedTarget[1], paddedTarget[2]);
						resolved = true;
						this.cachedTargets[index] = target;
					} else if (fluidTarget != null) {
						target = new FaceTarget(fluidTarget[0], fluidTarget[1], fluidTarget[2]);
						resolved = true;
						this.cachedTargets[index] = target;
					} else if (edgeTarget != null) {
						target = new FaceTarget(edgeTarget[0], edgeTarget[1], edgeTarget[2]);
						resolved = true;
						this.cachedTargets[index] = target;
					} else if (cached) {
						target = new FaceTarget(CableModelState.decodeExtension(this.visualExtensions[index]),
							CableModelState.decodeOffset(this.visualOffsetsA[index]),
							CableModelState.decodeOffset(this.visualOffsetsB[index]));
						if (paired) {
							double[] verified = CableVisual.resolveEnergyLine(level, neighborPos, direction, this.getCableThickness());
							if (verified == null)
								verified = CableVisual.energyLineWithEnergy(level, neighborPos, direction, this.getCableThickness());
							if (verified != null) {
								target = new FaceTarget(verified[0], verified[1], verified[2]);
								resolved = true;
							}
						}
					} else if (!paired) {
						if (Double.isFinite(target.extension()) && Double.isFinite(target.offsetA())
								&& Double.isFinite(target.offsetB()) && target.extension() > 0.0D) {
							// Without fluid or item handlers the direct target is trusted; with
							// them it is trusted only for a single lane with a real offset.
							// Single-lane faces always record a side link, even when not trusted.
							boolean singleLane = neighborLanes == 1 && !hasPairedFaces(shape, direction);
							resolved = !competing || singleLane && (Math.abs(target.offsetA()) > 1.0e-7D
								|| Math.abs(target.offsetB()) > 1.0e-7D);
							if (resolved)
								this.cachedTargets[index] = target;
							if (singleLane) {
								CableVisual.recordSideLink(this, level, neighborPos, direction, this.getCableThickness(),
									target.offsetA(), target.offsetB());
							}
						}
					} else {
						// For paired faces without a resolver, the live energy line wins, then
						// confirmed synced bytes (not marked resolved, so never reported), then
						// the other line resolvers, and finally the previous cached target.
						FaceTarget previous = this.cachedTargets[index];
						double[] verified = CableVisual.resolveEnergyLine(level, neighborPos, direction, this.getCableThickness());
						if (verified != null) {
							target = new FaceTarget(verified[0], verified[1], verified[2]);
							resolved = true;
						} else if (previous == null
							&& ConnectionMask.contains(Byte.toUnsignedInt(this.confirmedMask), direction)
							&& isConfirmedBlock(index, neighborBlock)
							&& Byte.toUnsignedInt(this.visualExtensions[index]) > 0
							&& (this.visualOffsetsA[index] != 0 || this.visualOffsetsB[index] != 0)) {
							target = new FaceTarget(CableModelState.decodeExtension(this.visualExtensions[index]),
								CableModelState.decodeOffset(this.visualOffsetsA[index]),
								CableModelState.decodeOffset(this.visualOffsetsB[index]));
						} else {
							double[] visual = CableVisual.energyLine(this, level, neighborPos, direction, this.getCableThickness());
							if (visual == null)
								visual = CableVisual.simpleEnergyLine(level, neighborPos, direction, this.getCableThickness());
							if (visual != null) {
								target = new FaceTarget(visual[0], visual[1], visual[2]);
								resolved = true;
							} else if (previous != null && Double.isFinite(previous.extension())
									&& previous.extension() > 0.0D) {
								target = previous;
								resolved = true;
							}
						}
					}
					// Only resolved, finite, positive targets are reported, and only when the face
					// is unconfirmed or its encoded bytes differ, which avoids resending the same
					// geometry; confirmVisual also rejects a zero extension.
					if (resolved && Double.isFinite(target.extension()) && target.extension() > 0.0D
							&& Double.isFinite(target.offsetA()) && Double.isFinite(target.offsetB())) {
						byte encodedExtension = CableModelState.encodeExtension(target.extension());
						byte encodedOffsetA = CableModelState.encodeOffset(target.offsetA());
						byte encodedOffsetB = CableModelState.encodeOffset(target.offsetB());
						if ((Byte.toUnsignedInt(this.confirmedMask) & ConnectionMask.getBit(direction)) == 0
								|| encodedExtension != this.visualExtensions[index]
								|| encodedOffsetA != this.visualOffsetsA[index]
								|| encodedOffsetB != this.visualOffsetsB[index])
							IC2Network.sendCableSide(this.m_58899_(), direction, encodedExtension, encodedOffsetA, encodedOffsetB);
					}
					// Unresolved targets still go into the model arrays, so the face is drawn with
					// the best local guess.
					newExtensions[index] = CableModelState.encodeExtension(target.extension());
					newOffsetsA[index] = CableModelState.encodeOffset(target.offsetA());
					newOffsetsB[index] = CableModelState.encodeOffset(target.offsetB());
				} else {
					this.cachedTargets[index] = null;
					this.cachedBlocks[index] = null;
					CableVisual.clearSideLink(this, direction);
				}
			} else {
				this.cachedTargets[index] = null;
				this.cachedBlocks[index] = null;
				CableVisual.clearSideLink(this, direction);
			}
		}
		// On the first run the model arrays are null, so this reports a change and the caller
		// rebuilds the model.
		boolean changed = !Arrays.equals(this.modelExtensions, newExtensions)
			|| !Arrays.equals(this.modelOffsetsA, newOffsetsA)
			|| !Arrays.equals(this.modelOffsetsB, newOffsetsB);
		this.modelExtensions = newExtensions;
		this.modelOffsetsA = newOffsetsA;
		this.modelOffsetsB = newOffsetsB;
		return changed;
	}

	/**
	 * Copies every synced field and pushes the connectivity into the energy base class, but
	 * rebuilds the model only if one of the compared fields changed.
	 */
	protected void applySynchronizedState(CableSyncState state) {
		CableType previousType = this.cableType;
		int previousColor = this.color;
		int previousConnectivity = this.getConnectivityMask();
		int previousRenderSide = this.getRenderSideMask();
		boolean previousActive = this.active;
		int previousFoamState = this.getFoamState();
		int previousFoamColor = this.getFoamColor();
		this.cableType = state.getCableType();
		this.color = (short) state.getColor();
		this.active = state.isActive();
		this.foamState = (byte) state.getFoamState();
		this.foamColor = (byte) state.getFoamColor();
		this.updateEnergyConnectionMask(state.getConnectivityMask());
		this.renderSideMask = (byte) state.getRenderSideMask();

		if (previousType != this.cableType
				|| previousColor != this.color
				|| previousConnectivity != this.getConnectivityMask()
				|| previousRenderSide != this.getRenderSideMask()
				|| previousActive != this.active
				|| previousFoamState != this.getFoamState()
				|| previousFoamColor != this.getFoamColor())
			this.updateModelData(state);
	}

	/**
	 * Only switching between a redstone type (detector or splitter) and a plain cable triggers the
	 * neighbour updates.
	 */
	protected void notifyRedstoneConnectionChange(CableType previousType) {
		if (supportsRedstoneConnection(previousType) == supportsRedstoneConnection(this.cableType))
			return;
		if (this.m_58904_() instanceof ServerLevel level) {
			BlockState state = level.m_8055_(this.m_58899_());
			state.m_60701_(level, this.m_58899_(), 3);
			level.m_46672_(this.m_58899_(), state.m_60734_());
		}
	}

	/**
	 * Server-only and skipped once removed. The sound depends on IC2Config.ALL_SOUNDS; the
	 * particles are spawned above the block centre before m_7471_ is called on the position.
	 */
	public void vaporizeFromEnergyOverload() {
		if (!(this.m_58904_() instanceof ServerLevel level) || this.m_58901_())
			return;
		BlockPos pos = this.m_58899_();
		if (IC2Config.ALL_SOUNDS.get())
			level.m_5594_(null, pos, IC2Registries.MACHINE_OVERLOAD_SOUND.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
		level.m_8767_(ParticleTypes.f_123755_, pos.m_123341_() + 0.5D, pos.m_123342_() + 1.2D, pos.m_123343_() + 0.5D, 8, 0.5D, 0.0D, 0.5D, 0.0D);
		level.m_7471_(pos, false);
	}

	/**
	 * After the one-in-500 gate, light times six is compared with a roll of m_188503_(1000). For
	 * example light 15 gives 90, so rolls up to 90 harden, while at light 0 only a roll of 0 does.
	 */
	protected void tickFoamHardening(ServerLevel level) {
		if (level.m_213780_().m_188503_(FOAM_HARDENING_CHECK_RATE) != 0)
			return;

		int lightLevel = level.m_46803_(this.m_58899_());
		if (lightLevel * 6 >= level.m_213780_().m_188503_(1000))
			this.setFoamState(FOAM_STATE_HARDENED);
	}

	/**
	 * Waits 19 ticks after each check; active means the net reported energy flowing into this
	 * cable.
	 */
	protected void tickDetector(ServerLevel level) {
		if (this.detectorTicker > 0) {
			--this.detectorTicker;
			return;
		}

		this.detectorTicker = DETECTOR_TICK_RATE - 1;
		boolean nextActive = EnergyNetEvents.get(level).getNetwork().getEnergyIn(this) > 0.0D;
		this.setActiveState(nextActive);
	}

	/**
	 * Redstone power removes the splitter from the net and no power puts it back: when powered
	 * equals registered the registration is toggled. Powered and registered gives unregister and
	 * inactive; unpowered and unregistered gives register and active.
	 */
	protected void tickSplitter(ServerLevel level) {
		if (this.splitterTicker > 0) {
			--this.splitterTicker;
			return;
		}

		this.splitterTicker = SPLITTER_TICK_RATE - 1;
		EnergyNetwork network = EnergyNetEvents.get(level).getNetwork();
		boolean powered = level.m_276867_(this.m_58899_());
		boolean registered = network.isRegisteredOrQueued(this);
		if (powered == registered) {
			if (registered) network.unregister(this); else network.register(this);
			registered = !registered;
		}

		this.setActiveState(registered);
	}

	/**
	 * A splitter that tickSplitter took out of the net (inactive) stays out: a refresh would
	 * otherwise register it again before its next check.
	 */
	@Override
	protected void refreshEnergyNet() {
		if (this.cableType != CableType.SPLITTER || this.active)
			super.refreshEnergyNet();
	}

	/**
	 * Persists and syncs only on an actual change. A detector also notifies neighbours so redstone
	 * readers see the new output.
	 */
	protected void setActiveState(boolean active) {
		if (this.active == active)
			return;

		this.active = active;
		this.m_6596_();
		this.syncClientState();

		if (this.cableType == CableType.DETECTOR && this.m_58904_() instanceof ServerLevel level) {
			BlockState state = level.m_8055_(this.m_58899_());
			level.m_46672_(this.m_58899_(), state.m_60734_());
		}
	}

	protected static boolean supportsRedstoneConnection(CableType cableType) {
		return cableType == CableType.DETECTOR || cableType == CableType.SPLITTER;
	}

	/**
	 * Clears all sides first, so a side without a saved compound ends with no retexture; keys are
	 * the prefix plus the side's m_122411_ index.
	 */
	protected void loadRetextures(CompoundTag tag) {
		Arrays.fill(this.retextures, null);
		for (Direction side : DIRECTIONS) {
			String key = RETEXTURE_PREFIX + side.m_122411_();
			if (tag.m_128425_(key, Tag.TAG_COMPOUND))
				this.retextures[side.m_122411_()] = RetextureRef.load(tag.m_128469_(key));
		}
	}

	protected void saveRetextures(CompoundTag tag) {
		for (Direction side : DIRECTIONS) {
			RetextureRef reference = this.retextures[side.m_122411_()];
			if (reference != null)
				tag.m_128365_(RETEXTURE_PREFIX + side.m_122411_(), reference.save());
		}
	}

	/**
	 * Sends a block update without touching lastSyncedState, so retexture changes are not filtered
	 * by the sync hash.
	 */
	protected void syncRetextureState() {
		if (!(this.m_58904_() instanceof ServerLevel level) || this.m_58901_())
			return;
		BlockState state = level.m_8055_(this.m_58899_());
		level.m_7260_(this.m_58899_(), state, state, 2);
	}

	/**
	 * Shifts the packed sync state left six bits to hold the visual mask, then folds in the
	 * geometry and confirmation mask with a factor of 31. Equal values skip the block update, so
	 * repeated calls with unchanged state cost no traffic.
	 */
	protected void syncClientState() {
		if (!(this.m_58904_() instanceof ServerLevel level) || this.m_58901_())
			return;
		CableSyncState syncState = CableSyncState.capture(this);
		long packed = syncState.getPacked();
		packed = (packed << 6) | this.getVisualMask();
		packed = packed * 31L + CableModelState.packExtensions(this.visualExtensions);
		packed = packed * 31L + CableModelState.packOffsets(this.visualOffsetsA);
		packed = packed * 31L + CableModelState.packOffsets(this.visualOffsetsB);
		packed = packed * 31L + Byte.toUnsignedInt(this.confirmedMask);
		if (packed == this.lastSyncedState)
			return;
		this.lastSyncedState = packed;
		BlockState state = level.m_8055_(this.m_58899_());
		level.m_7260_(this.m_58899_(), state, state, 2);
	}

	/**
	 * Where m_5776_ is true, faces CableVisual reports as non-energy are dropped from both the
	 * connectivity and render masks; if none are dropped the same state is returned.
	 */
	protected CableSyncState visualState(CableSyncState state) {
		Level level = this.m_58904_();
		if (level == null || !level.m_5776_())
			return state;
		int connectivity = state.getConnectivityMask();
		int filtered = connectivity;
		for (Direction direction : DIRECTIONS) {
			int bit = ConnectionMask.getBit(direction);
			if ((connectivity & bit) == 0)
				continue;
			BlockPos pos = this.m_58899_().m_121945_(direction);
			if (CableVisual.isNonEnergyFace(level, pos, direction))
				filtered &= ~bit;
		}
		if (filtered == connectivity)
			return state;
		return new CableSyncState(state.getCableType(), state.getColor(), filtered,
			state.getRenderSideMask() & filtered, state.isActive(), state.getFoamState(), state.getFoamColor());
	}

	/**
	 * Where m_5776_ is true, geometry is recomputed and the shown mask recorded before the model
	 * is built, and a block update follows; on the server only the model data is replaced.
	 */
	protected void updateModelData(CableSyncState state) {
		if (this.m_58904_() != null && this.m_58904_().m_5776_())
			this.updateRenderGeometry();
		CableSyncState renderState = this.visualState(state);
		if (this.m_58904_() != null && this.m_58904_().m_5776_())
			this.lastVisualMask = renderState.getConnectivityMask();
		this.modelData = CableModelData.create(renderState, this.getVisualMask(),
			this.getModelExtensions(), this.getModelOffsetsA(), this.getModelOffsetsB());
		this.requestModelDataUpdate();

		if (this.m_58904_() != null && this.m_58904_().m_5776_() && !this.m_58901_()) {
			BlockState blockState = this.m_58904_().m_8055_(this.m_58899_());
			this.m_58904_().m_7260_(this.m_58899_(), blockState, blockState, 2);
		}
	}

	/**
	 * The node is a conductor and a source, never a sink, so energy only enters the net from
	 * bridgeFE.
	 */
	@Override
	protected int defineEnergyNodeMask() {
		return EnergyNodeType.CONDUCTOR.getMask() | EnergyNodeType.SOURCE.getMask();
	}

	/**
	 * The source tier follows the buffered amount, with at least 1 passed in; an empty buffer
	 * gives tier 0.
	 */
	@Override
	protected int defineEnergyNodeTier(EnergyNodeType type) {
		return switch (type) {
			case SOURCE -> this.bridgeFE > 0.0D ? EnergyTier.getTierFromPower(Math.max(1.0D, this.bridgeFE)) : 0;
			case CONDUCTOR, SINK -> 0;
		};
	}

	@Override
	protected double defineEnergyNodeInnerLoss(EnergyNodeType type) {
		return 0.0D;
	}

	@Override
	protected double defineEnergyNodeAmount(EnergyNodeType type) {
		return type == EnergyNodeType.SOURCE ? this.bridgeFE : 0.0D;
	}

	/**
	 * A positive amount is what the net drew, taken from the buffer down to 0; a negative amount
	 * adds energy up to capacity. With 100 buffered, 30 leaves 70; with capacity 128, -50 gives
	 * 128. Zero or non-finite amounts change nothing.
	 */
	@Override
	protected void changeEnergyFromEnergyNet(double amount) {
		if (!Double.isFinite(amount) || amount == 0.0D)
			return;
		double previous = this.bridgeFE;
		if (amount > 0.0D)
			this.bridgeFE = Math.max(0.0D, this.bridgeFE - amount);
		else
			this.bridgeFE = Math.min(this.getForgeBridgeCapacity(), this.bridgeFE - amount);
		if (this.bridgeFE != previous)
			this.m_6596_();
	}

	@Override
	protected ConductorProps defineEnergyConductorProperties() {
		return this.cableType.getConductorProperties();
	}

	public double getBridgeFE() {
		return this.bridgeFE;
	}

	/**
	 * At least 1 so a type with no transfer still has a valid capacity and CableFEStorage never
	 * reports a zero maximum.
	 */
	public int getForgeBridgeCapacity() {
		return Math.max(1, this.cableType.getMaximumTransfer());
	}

	/**
	 * NaN, infinite or negative values become 0; larger values are cut to capacity, so changing to
	 * a weaker type can discard energy.
	 */
	protected void clampBridgeFE() {
		if (!Double.isFinite(this.bridgeFE) || this.bridgeFE < 0.0D) {
			this.bridgeFE = 0.0D;
			return;
		}
		this.bridgeFE = Math.min(this.bridgeFE, this.getForgeBridgeCapacity());
	}

	/**
	 * Returns false without a level, for a null side, or once removed; otherwise asks whether the
	 * neighbour's face toward this cable is blocked.
	 */
	protected boolean isForbiddenEnergySide(Direction side) {
		Level currentLevel = this.m_58904_();
		if (currentLevel == null || side == null || this.m_58901_())
			return false;
		BlockPos targetPos = this.m_58899_().m_121945_(side);
		return isForeignEnergyFaceBlocked(currentLevel, targetPos, side);
	}

	// Inspects a foreign conduit bundle by reflection to find which horizontal face its energy slot sits behind.
	protected static boolean isForeignEnergyFaceBlocked(Level level, BlockPos pos, Direction direction) {
		// Vertical faces, unloaded positions, missing block entities and net nodes are never
		// blocked.
		if (level == null || direction == null || direction.m_122434_() == Direction.Axis.Y || !level.m_46805_(pos))
			return false;
		BlockEntity neighbor = level.m_7702_(pos);
		if (neighbor == null || neighbor.m_58901_() || neighbor instanceof EnergyNetBE)
			return false;
		try {
			// Bundles with fewer than two types are never blocked, since a single lane has nothing
			// to sit behind.
			Object bundle = neighbor.getClass().getMethod("getBundle").invoke(neighbor);
			if (bundle == null)
				return false;
			Object rawTypes = bundle.getClass().getMethod("getTypes").invoke(bundle);
			if (!(rawTypes instanceof List<?> types) || types.size() < 2)
				return false;
			Method getNode = null;
			for (Method candidate : bundle.getClass().getMethods())
				if (candidate.getName().equals("getNodeFor") && candidate.getParameterCount() == 1) {
					getNode = candidate;
					break;
				}
			if (getNode == null)
				return false;

			// The energy type is the first type whose six-parameter proxyCapability accepts the
			// energy capability and the node's data and returns a present Optional; without one
			// nothing is blocked.
			Object energyType = null;
			for (Object type : types) {
				if (type == null) continue;
				Object node = getNode.invoke(bundle, type);
				if (node == null) continue;
				Object data = node.getClass().getMethod("getConduitData").invoke(node);
				if (data == null) continue;
				for (Method candidate : type.getClass().getMethods()) {
					if (!candidate.getName().equals("proxyCapability")
							|| candidate.getParameterCount() != 6
							|| !candidate.getParameterTypes()[0].isInstance(ForgeCapabilities.ENERGY)
							|| !candidate.getParameterTypes()[1].isInstance(data))
						continue;
					Object result = candidate.invoke(type, ForgeCapabilities.ENERGY, data, level, pos, null, null);
					if (result instanceof Optional<?> offered && offered.isPresent()) {
						energyType = type;
						break;
					}
				}
				if (energyType != null) break;
			}
			if (energyType == null)
				return false;

			// Among faces whose connected list has the energy type and at least two entries, the
			// longest list wins; on equal length a vertical face replaces a horizontal one. Its
			// layout gives the energy lane's horizontal offset.
			Method getConnected = bundle.getClass().getMethod("getConnectedTypes", Direction.class);
			double energyX = 0.0D, energyZ = 0.0D;
			int bestCount = 1;
			int bestAxis = -1;
			List<?> selectedTypes = null;
			Direction.Axis selectedAxis = Direction.Axis.Y;
			int selectedIndex = -1;
			for (Direction side : DIRECTIONS) {
				Object rawConnected = getConnected.invoke(bundle, side);
				if (!(rawConnected instanceof List<?> connected))
					continue;
				int index = connected.indexOf(energyType);
				if (index < 0 || connected.size() < 2)
					continue;
				int axisRank = side.m_122434_() == Direction.Axis.Y ? 1 : 0;
				if (connected.size() < bestCount || connected.size() == bestCount && axisRank <= bestAxis)
					continue;
				double[] offset = foreignEnergyOffset(index, connected.size(), side.m_122434_());
				if (offset == null) continue;
				bestCount = connected.size();
				bestAxis = axisRank;
				selectedTypes = connected;
				selectedAxis = side.m_122434_();
				selectedIndex = index;
				energyX = offset[0];
				energyZ = offset[2];
			}
			// If no face list qualified and the offset is still near the centre, the full type
			// list is laid out along the axis of the last face with any connection, Z when none.
			if ((Math.max(Math.abs(energyX), Math.abs(energyZ)) < 0.0625D) && bestCount == 1) {
				int index = types.indexOf(energyType);
				Direction.Axis axis = Direction.Axis.Z;
				for (Direction connectedSide : Direction.values()) {
					Object rawSide = getConnected.invoke(bundle, connectedSide);
					if (rawSide instanceof List<?> sideTypes && !sideTypes.isEmpty())
						axis = connectedSide.m_122434_();
				}
				double[] offset = foreignEnergyOffset(index, types.size(), axis);
				if (offset != null) {
					selectedTypes = types;
					selectedAxis = axis;
					selectedIndex = index;
					energyX = offset[0];
					energyZ = offset[2];
				}
			}
			if (Math.max(Math.abs(energyX), Math.abs(energyZ)) < 0.0625D)
				return false;
			// The dominant horizontal offset names the excluded face on the opposite side: energyX
			// 0.1875 excludes WEST, energyZ -0.1875 excludes SOUTH.
			Direction excluded = Math.abs(energyX) >= Math.abs(energyZ)
				? (energyX > 0.0D ? Direction.WEST : Direction.EAST)
				: (energyZ > 0.0D ? Direction.NORTH : Direction.SOUTH);
			// Only the bundle face looking toward the cable can be blocked, and not when the
			// bundle already connects energy on that face.
			Direction face = direction.m_122424_();
			if (face != excluded)
				return false;
			Object rawFace = getConnected.invoke(bundle, face);
			if (rawFace instanceof List<?> faceTypes && faceTypes.contains(energyType))
				return false;
			if (selectedTypes == null || selectedIndex < 0)
				return true;
			int depthIndex = face.m_122434_() == Direction.Axis.X ? 0 : 2;
			int lateralIndex = depthIndex == 0 ? 2 : 0;
			int sign = depthIndex == 0 ? face.m_122429_() : face.m_122431_();
			double[] energyOffset = foreignEnergyOffset(selectedIndex, selectedTypes.size(), selectedAxis);
			if (energyOffset == null)
				return true;
			// Blocked when another lane sits further toward this face than the energy lane and
			// within about 3/16 of it sideways.
			for (int index = 0; index < selectedTypes.size(); ++index) {
				if (index == selectedIndex) continue;
				double[] otherOffset = foreignEnergyOffset(index, selectedTypes.size(), selectedAxis);
				if (otherOffset != null
						&& otherOffset[depthIndex] * sign > energyOffset[depthIndex] * sign + 1.0e-7D
						&& Math.abs(otherOffset[lateralIndex] - energyOffset[lateralIndex]) < 0.1874999D)
					return true;
			}
			return false;
		} catch (ReflectiveOperationException | SecurityException | IllegalArgumentException exception) {
			return false;
		}
	}

	/**
	 * Lays out up to nine lanes on a grid in steps of 3/16. Two lanes sit at -1 and +1 on one grid
	 * axis, three along a diagonal, four or more follow the positions table. Two lanes on the Y
	 * axis give index 1 {0, 0, 0.1875}; three on Z give index 0 {-0.1875, -0.1875, 0}.
	 * Out-of-range indices or more than nine lanes give null.
	 */
	protected static double[] foreignEnergyOffset(int index, int total, Direction.Axis axis) {
		if (index < 0 || index >= total || total > 9)
			return null;
		int x = 0, y = 0;
		if (total == 2)
			y = index == 0 ? -1 : 1;
		else if (total == 3) {
			x = index - 1;
			y = index - 1;
		} else if (total >= 4) {
			int[][] positions = {
				{0, -1}, {-1, 0}, {0, 1}, {1, 0},
				{1, -1}, {-1, -1}, {-1, 1}, {1, 1}, {0, 0}
			};
			x = positions[index][0];
			y = positions[index][1];
		}
		double unit = 0.5D - 5.0D / 16.0D;
		return switch (axis) {
			case X -> new double[]{0.0D, y * unit, x * unit};
			case Y -> new double[]{x * unit, 0.0D, y * unit};
			case Z -> new double[]{x * unit, y * unit, 0.0D};
		};
	}

	/**
	 * A side may feed the buffer only when it is not blocked and the neighbour is a foreign block
	 * entity without an energy store that receives or extracts (universal cables are exempt from
	 * that check). On the server the cable must also be registered or queued in an active net;
	 * elsewhere the answer is true.
	 */
	protected boolean canUseForgeBridgeSide(Direction side) {
		if (this.isForbiddenEnergySide(side))
			return false;
		Level currentLevel = this.m_58904_();
		if (currentLevel == null || side == null || this.m_58901_())
			return false;
		BlockEntity neighbor = currentLevel.m_7702_(this.m_58899_().m_121945_(side));
		if (neighbor == null || neighbor.m_58901_() || neighbor instanceof EnergyNetBE)
			return false;
		if (!isMekanismUniversalCable(neighbor)) {
			Direction neighborSide = side.m_122424_();
			IEnergyStorage neighborStore = neighbor.getCapability(ForgeCapabilities.ENERGY, neighborSide).resolve().orElse(null);
			if (neighborStore == null)
				neighborStore = neighbor.getCapability(ForgeCapabilities.ENERGY, null).resolve().orElse(null);
			if (neighborStore != null && (neighborStore.canReceive() || neighborStore.canExtract()))
				return false;
		}
		if (currentLevel instanceof ServerLevel serverLevel) {
			LevelEnergyNet runtime = EnergyNetEvents.find(serverLevel);
			return runtime != null
				&& runtime.isActive()
				&& runtime.getNetwork().isRegisteredOrQueued(this);
		}
		return true;
	}

	/**
	 * A LazyOptional cannot be used again after invalidate, so reviveCaps builds fresh storages
	 * and wrappers through this method.
	 */
	protected void createFECaps() {
		for (Direction direction : DIRECTIONS) {
			CableFEStorage storage = new CableFEStorage(direction);
			this.energyStores[direction.ordinal()] = storage;
			this.energyCaps[direction.ordinal()] = LazyOptional.of(() -> storage);
		}
	}

	/**
	 * Sided energy is refused on blocked faces and on faces whose neighbour isEnergyTarget
	 * accepts; a null side goes to the base class.
	 */
	@Override
	public <T> @NotNull LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
		if (capability == ForgeCapabilities.ENERGY && side != null) {
			if (this.isForbiddenEnergySide(side))
				return LazyOptional.empty();
			Level currentLevel = this.m_58904_();
			if (currentLevel != null) {
				BlockEntity neighbor = currentLevel.m_7702_(this.m_58899_().m_121945_(side));
				if (neighbor != null && isEnergyTarget(neighbor, side.m_122424_()))
					return LazyOptional.empty();
			}
			return this.energyCaps[side.ordinal()].cast();
		}
		return super.getCapability(capability, side);
	}

	@Override
	public void invalidateCaps() {
		super.invalidateCaps();
		for (LazyOptional<IEnergyStorage> capability : this.energyCaps)
			if (capability != null)
				capability.invalidate();
	}

	@Override
	public void reviveCaps() {
		super.reviveCaps();
		this.createFECaps();
	}

	/**
	 * Receive-only view of the shared buffer for one side; extraction always yields 0 and
	 * canExtract is false.
	 */
	protected class CableFEStorage implements IEnergyStorage {
		protected Direction side;

		protected CableFEStorage(Direction side) {
			this.side = side;
		}

		@Override
		public int receiveEnergy(int maxReceive, boolean simulate) {
			// Only whole units of free space are offered: with capacity 128 and 100.4 buffered,
			// free is 27, so a 50 offer takes 27. Simulation reports the same amount without
			// changing the buffer.
			if (maxReceive <= 0 || !this.canReceive())
				return 0;
			int free = (int) Math.floor(Math.max(0.0D,
				CableBE.this.getForgeBridgeCapacity() - CableBE.this.bridgeFE));
			int accepted = Math.min(maxReceive, free);
			if (!simulate && accepted > 0) {
				CableBE.this.bridgeFE += accepted;
				CableBE.this.m_6596_();
			}
			return accepted;
		}

		@Override
		public int extractEnergy(int maxExtract, boolean simulate) {
			return 0;
		}

		@Override
		public int getEnergyStored() {
			// Rounded down and capped at Integer.MAX_VALUE so the double buffer fits the int API.
			return (int) Math.floor(Math.max(0.0D, Math.min(
				(double) Integer.MAX_VALUE, CableBE.this.bridgeFE)));
		}

		@Override
		public int getMaxEnergyStored() {
			return CableBE.this.getForgeBridgeCapacity();
		}

		@Override
		public boolean canExtract() {
			return false;
		}

		@Override
		public boolean canReceive() {
			// Refuses while the buffer is full or the side may not be bridged, so neighbours stop
			// pushing before receiveEnergy would return 0.
			return CableBE.this.canUseForgeBridgeSide(this.side)
				&& CableBE.this.bridgeFE < CableBE.this.getForgeBridgeCapacity();
		}
	}

	protected static void requireConductor(EnergyNodeType type) {
		if (type != EnergyNodeType.CONDUCTOR) {
			throw new IllegalArgumentException("a cable is only a conductor, not " + type);
		}
	}

	/**
	 * Colours take 4 bits in CableSyncState, so only 0 to 15 exist.
	 */
	protected static void requireColor(int color) {
		if (color < MIN_COLOR || color > MAX_COLOR) {
			throw new IllegalArgumentException("cable colour out of range: " + color);
		}
	}

	/**
	 * Only 0, 1 and 2 are accepted; callers rely on this before narrowing to a byte.
	 */
	protected static void requireFoamState(int foamState) {
		if (foamState != FOAM_STATE_NONE && foamState != FOAM_STATE_WET && foamState != FOAM_STATE_HARDENED) {
			throw new IllegalArgumentException("cable foam state out of range: " + foamState);
		}
	}
}
