/*
 * Defines one Forge SimpleChannel and the fifteen message types that travel on it between client
 * and server. A static send method builds a packet object, and the channel writes it with that
 * type's encoder. The receiving side rebuilds it with the matching decoder and runs its handler on
 * the main thread. Client-bound packets pass block entity events, meter readings and scan results
 * to client-only classes, while server-bound packets carry key states, item mode toggles and cable
 * visuals and act on the sending player. initialize must have run on both sides before any send,
 * because it gives each packet type its numeric id.
 */
package sviluppatore.ic2.core.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import sviluppatore.ic2.client.network.BlockEntityEventCt;
import sviluppatore.ic2.client.network.MeterCt;
import sviluppatore.ic2.client.network.ScanCt;
import sviluppatore.ic2.core.block.wiring.CableBE;
import sviluppatore.ic2.core.item.armor.ElectricJetpack;
import sviluppatore.ic2.core.item.armor.NanoArmor;
import sviluppatore.ic2.core.item.armor.NightGoggles;
import sviluppatore.ic2.core.item.armor.QuantumBoots;
import sviluppatore.ic2.core.item.armor.QuantumChest;
import sviluppatore.ic2.core.item.armor.QuantumHelmet;
import sviluppatore.ic2.core.item.armor.QuantumLegs;
import sviluppatore.ic2.core.item.tool.Chainsaw;
import sviluppatore.ic2.core.item.tool.Debug;
import sviluppatore.ic2.core.item.tool.ElectricWrench;
import sviluppatore.ic2.core.item.tool.IridiumDrill;
import sviluppatore.ic2.core.item.tool.MeterMu;
import sviluppatore.ic2.core.item.tool.MiningLaser;
import sviluppatore.ic2.core.item.tool.Painter;
import sviluppatore.ic2.core.item.tool.Sprayer;
import sviluppatore.ic2.core.item.tool.Wrench;
import sviluppatore.ic2.core.util.KeyboardState;
import sviluppatore.ic2.core.util.Tuple;

/**
 * Holds only static state: the channel and the initialized flag are shared by every sender and
 * handler in this class.
 */
public class IC2Network {
	/**
	 * Does nothing unless level is a ServerLevel and its m_46805_ check passes for pos. So calling
	 * it from client code, or for a position that fails that check, sends nothing and raises no
	 * error.
	 */
	public static void sendBlockEntityEvent(Level level, BlockPos pos, int event, int data) {
		if (!(level instanceof ServerLevel) || !((ServerLevel)level).m_46805_(pos))
			return;

		ServerLevel sl = (ServerLevel) level;
	    // TRACKING_CHUNK delivers the packet to the players tracking the chunk that m_46745_
	    // returns for pos, not to every player in the level.
	    CHANNEL.send(PacketDistributor.TRACKING_CHUNK.with(() -> sl.m_46745_(pos)), new BlockEntityEventPacket(pos, event, data));
	}
	
	/**
	 * Client to server. The server handler drops the request unless the sender passes the distance
	 * check, the position passes m_46805_, and a CableBE is found there.
	 */
	public static void sendCableSide(BlockPos pos, Direction side, byte extension, byte shiftU, byte shiftV) {
		CHANNEL.sendToServer(new CableSidePacket(pos, side, extension, shiftU, shiftV));
	}
	
	/**
	 * Only the hand is sent; the server reads whatever stack is in that hand when the packet
	 * arrives, and ignores it unless the item there is a Painter.
	 */
	public static void sendPainterModeSwitch(InteractionHand hand) {
		CHANNEL.sendToServer(new PainterModeSwitchPacket(hand));
	}
	
	/**
	 * The server checks the held item against Debug, ElectricWrench, Chainsaw, IridiumDrill and
	 * MiningLaser in that order, and acts on the first match only.
	 */
	public static void sendElectricToolModeSwitch(InteractionHand hand) {
		CHANNEL.sendToServer(new ElectricToolModeSwitchPacket(hand));
	}
	
	/**
	 * Handled on the server only if the stack in the given hand is a Sprayer.
	 */
	public static void sendSprayerModeSwitch(InteractionHand hand) {
		CHANNEL.sendToServer(new SprayerModeSwitchPacket(hand));
	}
	
	/**
	 * Sends the current state rather than a toggle, so the server keeps whatever value arrived
	 * last.
	 */
	public static void sendWrenchAltKeyState(boolean down) {
		CHANNEL.sendToServer(new WrenchAltKeyStatePacket(down));
	}
	
	/**
	 * One packet feeds three item classes on the server: NightGoggles gets alt and mode, and
	 * NanoArmor and QuantumHelmet also get next.
	 */
	public static void sendNightvisionKeyState(boolean alt, boolean mode, boolean next) {
		CHANNEL.sendToServer(new NightvisionKeyStatePacket(alt, mode, next));
	}
	
	/**
	 * On the server, jump is also stored through KeyboardState before QuantumBoots sees it.
	 */
	public static void sendQuantumBootsKeyState(boolean jump, boolean next) {
		CHANNEL.sendToServer(new QuantumBootsKeyStatePacket(jump, next));
	}

	public static void sendQuantumLeggingsKeyState(boolean forward, boolean jump, boolean next, boolean sprint) {
		CHANNEL.sendToServer(new QuantumLeggingsKeyStatePacket(forward, jump, next, sprint));
	}

	/**
	 * The argument named next here is stored in the packet's mode field and reaches
	 * ElectricJetpack.setKeyState as its last argument.
	 */
	public static void sendElectricJetpackKeyState(boolean forward, boolean jump, boolean next) {
		CHANNEL.sendToServer(new ElectricJetpackKeyStatePacket(forward, jump, next));
	}

	public static void sendQuantumChestplateKeyState(boolean forward, boolean jump, boolean boost, boolean mode) {
		CHANNEL.sendToServer(new QuantumChestplateKeyStatePacket(forward, jump, boost, mode));
	}

	/**
	 * Server to one client, addressed through the player's f_8906_.f_9742_. The client handler
	 * passes windowId and the list on to ScanCt.handle.
	 */
	public static void sendScanResults(ServerPlayer player, int windowId, List<Tuple.T2<ItemStack, Integer>> results) {
		CHANNEL.sendTo(new ScanResultsPacket(windowId, results), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
	}

	/**
	 * Server to one client. The readings are written as full doubles and count as a fixed-width
	 * int, then passed unchanged to MeterCt.update.
	 */
	public static void sendMeterValues(ServerPlayer player, int windowId, double avg, double min, double max, int count) {
		CHANNEL.sendTo(new MeterPacket(windowId, avg, min, max, count), player.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
	}

	/**
	 * The server applies the mode only if the sender's f_36096_ is a MeterMu whose f_38840_ equals
	 * windowId.
	 */
	public static void sendMeterMode(int windowId, MeterMu.Mode mode) {
		CHANNEL.sendToServer(new MeterModePacket(windowId, mode));
	}

	/**
	 * Same window check as sendMeterMode; on a match the server calls reset on that MeterMu.
	 */
	public static void sendMeterReset(int windowId) {
		CHANNEL.sendToServer(new MeterResetPacket(windowId));
	}

	/**
	 * Both accept predicates compare the remote version string with the same literal the supplier
	 * returns. A peer reporting any other string fails the check in either direction.
	 */
	private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
    		new ResourceLocation("ic2", "main"),
    		() -> "16", version -> "16".equals(version), version -> "16".equals(version)
    );

	/**
	 * Protected rather than private, so subclasses remain possible even though every member here
	 * is static.
	 */
	protected IC2Network() {
    }

    /**
     * Synchronized together with the initialized flag, so concurrent or repeated calls register
     * each message type once. A second registration of the same class on the channel would
     * otherwise be attempted.
     */
    public static synchronized void initialize() {
        if (initialized) return;
        // Ids are handed out in call order, so client and server must run this same sequence.
        // Inserting or moving a registration shifts every later id.
        int id = 0;
        
        // Gets id 0. Counting down the list, ScanResultsPacket gets 1, MeterPacket 2, and so on,
        // up to BlockEntityEventPacket with 13 and CableSidePacket with 14.
        CHANNEL.messageBuilder(PainterModeSwitchPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
        	.encoder(PainterModeSwitchPacket::encode)
        	.decoder(PainterModeSwitchPacket::decode)
        	.consumerMainThread(PainterModeSwitchPacket::handle)
        	.add();
        
        CHANNEL.messageBuilder(ScanResultsPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
	    	.encoder(ScanResultsPacket::encode)
	    	.decoder(ScanResultsPacket::decode)
	    	.consumerMainThread(ScanResultsPacket::handle)
	    	.add();
        
        CHANNEL.messageBuilder(MeterPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
	    	.encoder(MeterPacket::encode)
	    	.decoder(MeterPacket::decode)
	    	.consumerMainThread(MeterPacket::handle)
	    	.add();

        CHANNEL.messageBuilder(MeterModePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
	    	.encoder(MeterModePacket::encode)
	    	.decoder(MeterModePacket::decode)
	    	.consumerMainThread(MeterModePacket::handle)
	    	.add();

        CHANNEL.messageBuilder(MeterResetPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
	    	.encoder(MeterResetPacket::encode)
	    	.decoder(MeterResetPacket::decode)
	    	.consumerMainThread(MeterResetPacket::handle)
	    	.add();
        
        CHANNEL.messageBuilder(ElectricToolModeSwitchPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
		    .encoder(ElectricToolModeSwitchPacket::encode)
		    .decoder(ElectricToolModeSwitchPacket::decode)
		    .consumerMainThread(ElectricToolModeSwitchPacket::handle)
		    .add();
        
        CHANNEL.messageBuilder(WrenchAltKeyStatePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
		    .encoder(WrenchAltKeyStatePacket::encode)
		    .decoder(WrenchAltKeyStatePacket::decode)
		    .consumerMainThread(WrenchAltKeyStatePacket::handle)
		    .add();
        
        CHANNEL.messageBuilder(NightvisionKeyStatePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
		    .encoder(NightvisionKeyStatePacket::encode)
		    .decoder(NightvisionKeyStatePacket::decode)
		    .consumerMainThread(NightvisionKeyStatePacket::handle)
		    .add();
        
        CHANNEL.messageBuilder(QuantumBootsKeyStatePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
	        .encoder(QuantumBootsKeyStatePacket::encode)
	        .decoder(QuantumBootsKeyStatePacket::decode)
	        .consumerMainThread(QuantumBootsKeyStatePacket::handle)
	        .add();
        
        CHANNEL.messageBuilder(QuantumLeggingsKeyStatePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
		    .encoder(QuantumLeggingsKeyStatePacket::encode)
		    .decoder(QuantumLeggingsKeyStatePacket::decode)
		    .consumerMainThread(QuantumLeggingsKeyStatePacket::handle)
		    .add();

        CHANNEL.messageBuilder(ElectricJetpackKeyStatePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
		    .encoder(ElectricJetpackKeyStatePacket::encode)
		    .decoder(ElectricJetpackKeyStatePacket::decode)
		    .consumerMainThread(ElectricJetpackKeyStatePacket::handle)
		    .add();

        CHANNEL.messageBuilder(QuantumChestplateKeyStatePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
		    .encoder(QuantumChestplateKeyStatePacket::encode)
		    .decoder(QuantumChestplateKeyStatePacket::decode)
		    .consumerMainThread(QuantumChestplateKeyStatePacket::handle)
		    .add();

        CHANNEL.messageBuilder(SprayerModeSwitchPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
		    .encoder(SprayerModeSwitchPacket::encode)
		    .decoder(SprayerModeSwitchPacket::decode)
		    .consumerMainThread(SprayerModeSwitchPacket::handle)
		    .add();
        
        // Client-bound, although its sender sits at the top of the class; registration order alone
        // fixes the id.
        CHANNEL.messageBuilder(BlockEntityEventPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
		    .encoder(BlockEntityEventPacket::encode)
		    .decoder(BlockEntityEventPacket::decode)
		    .consumerMainThread(BlockEntityEventPacket::handle)
		    .add();

        // Uses encode2, decode2 and handle2, which follow the same contracts as the other types'
        // encode, decode and handle.
        CHANNEL.messageBuilder(CableSidePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
		    .encoder(CableSidePacket::encode2).decoder(CableSidePacket::decode2).consumerMainThread(CableSidePacket::handle2).add();
        
        // Set only after every registration has returned. If one throws, the flag stays false and
        // a later call starts again from id 0.
        initialized = true;
    }

    /**
     * Declared after CHANNEL, so it is assigned during static initialisation before initialize can
     * be called.
     */
    protected static boolean initialized = false;

    /**
     * Client-bound notice that the block entity at pos should react to event with param. Both ints
     * are written as-is, and their meaning is left to BlockEntityEventCt.
     */
    protected static class BlockEntityEventPacket {
        protected BlockPos pos;
    	protected int event;
    	protected int param;

    	protected BlockEntityEventPacket(BlockPos pos, int event, int param) {
            // Keeps the result of m_7949_ instead of the caller's BlockPos instance.
            this.pos = pos.m_7949_();
    		this.event = event;
    		this.param = param;
    	}

    	/**
    	 * The field order here (pos, event, param) must match the argument order of decode's
    	 * constructor call exactly.
    	 */
    	protected static void encode(BlockEntityEventPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130064_(packet.pos);
    		buffer.m_130130_(packet.event);
    		buffer.m_130130_(packet.param);
    	}

    	/**
    	 * Java evaluates arguments left to right, so the first m_130242_ read fills event and the
    	 * second fills param, mirroring encode.
    	 */
    	protected static BlockEntityEventPacket decode(FriendlyByteBuf buffer) {
            return new BlockEntityEventPacket(buffer.m_130135_(), buffer.m_130242_(), buffer.m_130242_());
    	}

    	/**
    	 * Wrapping the call in DistExecutor for Dist.CLIENT means BlockEntityEventCt is only
    	 * touched when running on the client dist. Elsewhere the packet is dropped.
    	 */
    	protected static void handle(BlockEntityEventPacket packet, Supplier<NetworkEvent.Context> supplier) {
    		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> 
    			BlockEntityEventCt.handle(packet.pos, packet.event, packet.param)
    		);
    	}
    }

    /**
     * Server-bound; carries only the window id that the reset applies to.
     */
    protected static class MeterResetPacket {
    	protected int windowId;

    	protected MeterResetPacket(int windowId) {
    		this.windowId = windowId;
    	}

    	protected static void encode(MeterResetPacket packet, FriendlyByteBuf buffer) {
    		buffer.m_130130_(packet.windowId);
    	}

    	protected static MeterResetPacket decode(FriendlyByteBuf buffer) {
    		return new MeterResetPacket(buffer.m_130242_());
    	}

    	/**
    	 * getSender gives null when the packet did not come from a player connection, and the
    	 * handler then returns before touching any state.
    	 */
    	protected static void handle(MeterResetPacket packet, Supplier<NetworkEvent.Context> supplier) {
    		ServerPlayer player = supplier.get().getSender();

    		if (player == null) {
    			return;
    		}

    		// Covers the case where the player's f_36096_ is no longer a meter, for example after
    		// the window changed while the packet was in flight.
    		if (!(player.f_36096_ instanceof MeterMu)) {
    			return;
    		}

    		MeterMu container = (MeterMu)player.f_36096_;

    		// A MeterMu with a different f_38840_ belongs to another window, so a reset aimed at
    		// an older window is dropped.
    		if (container.f_38840_ != packet.windowId) {
    			return;
    		}

    		container.reset();
    	}
    }

    /**
     * Server-bound request to switch a meter window's mode. The mode is sent as one byte rather
     * than by name.
     */
    protected static class MeterModePacket {
    	protected int windowId;
    	protected MeterMu.Mode mode;

    	protected MeterModePacket(int windowId, MeterMu.Mode mode) {
    		this.windowId = windowId;
    		this.mode = mode;
    	}

    	/**
    	 * Writes windowId first, then a single mode byte. ENERGY_IN maps to 0, ENERGY_OUT to 1,
    	 * ENERGY_GAIN to 2 and VOLTAGE to 3.
    	 */
    	protected static void encode(MeterModePacket packet, FriendlyByteBuf buffer) {
    		buffer.m_130130_(packet.windowId);

    		int mode;
    		switch (packet.mode) {
    		case ENERGY_IN:
    			mode = 0;
    			break;
    		case ENERGY_OUT:
    			mode = 1;
    			break;
    		case ENERGY_GAIN:
    			mode = 2;
    			break;
    		case VOLTAGE:
    			mode = 3;
    			break;
    		default:
    			// Any constant outside the four listed throws here, on the sending side, before
    			// the byte is written.
    			throw new IncompatibleClassChangeError();
    		}
    		buffer.writeByte(mode);
    	}

    	/**
    	 * Reads windowId, then the mode byte as unsigned (0 to 255).
    	 */
    	protected static MeterModePacket decode(FriendlyByteBuf buffer) {
    		int windowId = buffer.m_130242_();

    		int mode = buffer.readUnsignedByte();
    		MeterMu.Mode[] modes = MeterMu.Mode.values();

    		// Indexes values() by the byte, so the round trip holds only while the four constants
    		// above are declared first and in the order 0 to 3. A byte of 3, for example, yields
    		// modes[3]. A byte beyond the last constant throws ArrayIndexOutOfBoundsException.
    		return new MeterModePacket(windowId, modes[mode]);
    	}

    	protected static void handle(MeterModePacket packet, Supplier<NetworkEvent.Context> supplier) {
    		ServerPlayer player = supplier.get().getSender();

    		if (player == null) {
    			return;
    		}

    		if (!(player.f_36096_ instanceof MeterMu)) {
    			return;
    		}

    		MeterMu container = (MeterMu)player.f_36096_;

    		if (container.f_38840_ != packet.windowId) {
    			return;
    		}

    		// Reached only for a player whose f_36096_ is a MeterMu with a matching f_38840_, as
    		// in MeterResetPacket.
    		container.setMode(packet.mode);
    	}
    }

    /**
     * Client-bound meter reading: average, minimum and maximum values plus a count, for one
     * window.
     */
    protected static class MeterPacket {
    	protected int windowId;
    	protected double avg;
    	protected double min;
    	protected double max;
    	protected int count;

    	protected MeterPacket(int windowId, double avg, double min, double max, int count) {
    		this.windowId = windowId;
    		this.avg = avg;
    		this.min = min;
    		this.max = max;
    		this.count = count;
    	}

    	/**
    	 * The payload after windowId is a fixed 28 bytes: three 8-byte doubles and one 4-byte int.
    	 */
    	protected static void encode(MeterPacket packet, FriendlyByteBuf buffer) {
    		buffer.m_130130_(packet.windowId);
    		buffer.writeDouble(packet.avg);
    		buffer.writeDouble(packet.min);
    		buffer.writeDouble(packet.max);
    		buffer.writeInt(packet.count);
    	}

    	protected static MeterPacket decode(FriendlyByteBuf buffer) {
    		return new MeterPacket(buffer.m_130242_(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readInt());
    	}

    	/**
    	 * MeterCt is referenced only inside the client-dist lambda, so the server never needs that
    	 * class.
    	 */
    	protected static void handle(MeterPacket packet, Supplier<NetworkEvent.Context> supplier) {
    		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MeterCt.update(
    			packet.windowId, packet.avg, packet.min, packet.max, packet.count
    		));
    	}
    }

    /**
     * Client-bound scan result list for one window. The list field is the one given to the
     * constructor, not a copy.
     */
    protected static class ScanResultsPacket {
    	protected int windowId;
    	protected List<Tuple.T2<ItemStack, Integer>> results;

    	protected ScanResultsPacket(int windowId, List<Tuple.T2<ItemStack, Integer>> results) {
    		this.windowId = windowId;
    		this.results = results;
    	}

    	/**
    	 * Layout: windowId, then the entry count, then each entry's a as an item stack and b as a
    	 * fixed 4-byte int. An empty list sends only windowId and a count of 0.
    	 */
    	protected static void encode(ScanResultsPacket packet, FriendlyByteBuf buffer) {
    		buffer.m_130130_(packet.windowId);
    		buffer.m_130130_(packet.results.size());

    		for (Tuple.T2<ItemStack, Integer> result : packet.results) {
    			// The false argument goes to FriendlyByteBuf.writeItemStack, and decode reads the
    			// entry back with m_130267_.
    			buffer.writeItemStack(result.a, false);
    			buffer.writeInt(result.b);
    		}
    	}

    	/**
    	 * Reads the count before the entries, so decode loops exactly as many times as encode
    	 * wrote.
    	 */
    	protected static ScanResultsPacket decode(FriendlyByteBuf buffer) {
    		int windowId = buffer.m_130242_();
    		int size = buffer.m_130242_();

    		// Sized up front from the count read off the wire.
    		List<Tuple.T2<ItemStack, Integer>> results = new ArrayList(size);

    		for (int i = 0; i < size; ++i) {
    			results.add(new Tuple.T2(buffer.m_130267_(), buffer.readInt()));
    		}

    		return new ScanResultsPacket(windowId, results);
    	}

    	protected static void handle(ScanResultsPacket packet, Supplier<NetworkEvent.Context> supplier) {
    		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ScanCt.handle(packet.windowId, packet.results));
    	}
    }

    /**
     * Server-bound jetpack key state. The third flag is the one the sender calls next.
     */
    protected static class ElectricJetpackKeyStatePacket {
    	protected boolean forward;
    	protected boolean jump;
    	protected boolean mode;

    	protected ElectricJetpackKeyStatePacket(boolean forward, boolean jump, boolean mode) {
    		this.forward = forward;
    		this.jump = jump;
    		this.mode = mode;
    	}

    	protected static void encode(ElectricJetpackKeyStatePacket packet, FriendlyByteBuf buffer) {
    		buffer.writeBoolean(packet.forward);
    		buffer.writeBoolean(packet.jump);
    		buffer.writeBoolean(packet.mode);
    	}

    	/**
    	 * Reads the three booleans in encode's order: forward, jump, mode.
    	 */
    	protected static ElectricJetpackKeyStatePacket decode(FriendlyByteBuf buffer) {
    		return new ElectricJetpackKeyStatePacket(buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean());
    	}

    	/**
    	 * Stores nothing in this class; ElectricJetpack.setKeyState keeps the state for the
    	 * player.
    	 */
    	protected static void handle(ElectricJetpackKeyStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
    		ServerPlayer player = supplier.get().getSender();

    		if (player == null) {
    			return;
    		}

    		ElectricJetpack.setKeyState(player, packet.forward, packet.jump, packet.mode);
    	}
    }

    /**
     * Server-bound leggings key state: four booleans, written and read in the order forward, jump,
     * next, sprint.
     */
    protected static class QuantumLeggingsKeyStatePacket {
    	protected boolean forward;
    	protected boolean jump;
    	protected boolean next;
    	protected boolean sprint;

    	protected QuantumLeggingsKeyStatePacket(boolean forward, boolean jump, boolean next, boolean sprint) {
    		this.forward = forward;
    		this.jump = jump;
    		this.next = next;
    		this.sprint = sprint;
    	}

    	protected static void encode(QuantumLeggingsKeyStatePacket packet, FriendlyByteBuf buffer) {
    		buffer.writeBoolean(packet.forward);
    		buffer.writeBoolean(packet.jump);
    		buffer.writeBoolean(packet.next);
    		buffer.writeBoolean(packet.sprint);
    	}

    	protected static QuantumLeggingsKeyStatePacket decode(FriendlyByteBuf buffer) {
    		return new QuantumLeggingsKeyStatePacket(buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean());
    	}

    	/**
    	 * Passes all four flags on to QuantumLegs.setKeyState in the order they arrived.
    	 */
    	protected static void handle(QuantumLeggingsKeyStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
    		ServerPlayer player = supplier.get().getSender();

    		if (player == null) {
    			return;
    		}

    		QuantumLegs.setKeyState(player, packet.forward, packet.jump, packet.next, packet.sprint);
    	}
    }

    /**
     * Server-bound chestplate key state: four booleans, written and read in the order forward,
     * jump, boost, mode.
     */
    protected static class QuantumChestplateKeyStatePacket {
    	protected boolean forward;
    	protected boolean jump;
    	protected boolean boost;
    	protected boolean mode;

    	protected QuantumChestplateKeyStatePacket(boolean forward, boolean jump, boolean boost, boolean mode) {
    		this.forward = forward;
    		this.jump = jump;
    		this.boost = boost;
    		this.mode = mode;
    	}

    	protected static void encode(QuantumChestplateKeyStatePacket packet, FriendlyByteBuf buffer) {
    		buffer.writeBoolean(packet.forward);
    		buffer.writeBoolean(packet.jump);
    		buffer.writeBoolean(packet.boost);
    		buffer.writeBoolean(packet.mode);
    	}

    	protected static QuantumChestplateKeyStatePacket decode(FriendlyByteBuf buffer) {
    		return new QuantumChestplateKeyStatePacket(buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean());
    	}

    	/**
    	 * Passes all four flags on to QuantumChest.setKeyState unchanged.
    	 */
    	protected static void handle(QuantumChestplateKeyStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
    		ServerPlayer player = supplier.get().getSender();

    		if (player == null) {
    			return;
    		}

    		QuantumChest.setKeyState(player, packet.forward, packet.jump, packet.boost, packet.mode);
    	}
    }

    /**
     * Server-bound request to toggle the mode of whatever electric tool is in the given hand.
     */
    protected static class ElectricToolModeSwitchPacket {
        protected InteractionHand hand;
        
        protected ElectricToolModeSwitchPacket(InteractionHand hand) {
            this.hand = hand;
        }

        protected static void encode(ElectricToolModeSwitchPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130068_(packet.hand);
        }

        protected static ElectricToolModeSwitchPacket decode(FriendlyByteBuf buffer) {
            return new ElectricToolModeSwitchPacket(buffer.m_130066_(InteractionHand.class));
        }

        /**
         * The hand is read from the packet, but the stack comes from the server's own copy of that
         * hand. A stale request therefore acts on the current item.
         */
        protected static void handle(ElectricToolModeSwitchPacket packet, Supplier<NetworkEvent.Context> supplier) {
            ServerPlayer player = supplier.get().getSender();

            if (player == null) {
                return;
            }

            // The stack is passed to each toggle method, which changes the mode on that same
            // stack.
            ItemStack stack = player.m_21120_(packet.hand);
            Item item = stack.m_41720_();

            // Debug and ElectricWrench send their own literal chat text and return early, skipping
            // the shared message at the end.
            if (item instanceof Debug) {
            	Debug tool = (Debug)item;

            	String mode = tool.cycleMode(stack);
            	player.m_213846_(Component.m_237113_("Debug Item Mode: " + mode));
                player.f_36095_.m_38946_();
                
                return;
            }
            
            // toggleLosslessMode returns the new state, and the message picks its wording from it.
            if (item instanceof ElectricWrench) {
            	ElectricWrench wrench = (ElectricWrench)item;

            	boolean lossless = wrench.toggleLosslessMode(stack);
            	player.m_213846_(Component.m_237113_(lossless ? "Lossless wrench mode enabled" : "Lossless wrench mode disabled"));
                player.f_36095_.m_38946_();
                
                return;
            }
            

            // Filled by exactly one of the three branches below; any other item returns before it
            // is used.
            Component mode;

            // A true result from toggleShearing is reported as the normal mode, and false as the
            // no-shear mode.
            if (item instanceof Chainsaw) {
                Chainsaw chainsaw = (Chainsaw)item;

                boolean shear = chainsaw.toggleShearing(stack);
                mode = Component.m_237115_(shear ? "ic2.tooltip.mode.normal" : "ic2.tooltip.mode.noShear");
            } else if (item instanceof IridiumDrill) {
                IridiumDrill drill = (IridiumDrill)item;

                boolean silk = drill.toggleSilkTouch(stack);
                mode = Component.m_237115_(silk ? "ic2.tooltip.mode.silkTouch" : "ic2.tooltip.mode.normal");
            } else if (item instanceof MiningLaser) {
                MiningLaser laser = (MiningLaser)item;

                mode = laser.toggleMode(stack).getDisplayName();
            } else {
                return;
            }

            // Wraps the chosen mode in the shared "ic2.tooltip.mode" translation, then calls
            // m_38946_ on f_36095_ as the other branches do.
            player.m_213846_(Component.m_237110_("ic2.tooltip.mode", mode));
            player.f_36095_.m_38946_();
        }
    }

    /**
     * Server-bound request to toggle a Painter's auto-refill setting on the stack in the given
     * hand.
     */
    protected static class PainterModeSwitchPacket {
        protected InteractionHand hand;
        
        protected PainterModeSwitchPacket(InteractionHand hand) {
            this.hand = hand;
        }

        protected static void encode(PainterModeSwitchPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130068_(packet.hand);
        }

        protected static PainterModeSwitchPacket decode(FriendlyByteBuf buffer) {
            return new PainterModeSwitchPacket(buffer.m_130066_(InteractionHand.class));
        }

        /**
         * Any item other than a Painter falls through with no reply and no call to m_38946_.
         */
        protected static void handle(PainterModeSwitchPacket packet, Supplier<NetworkEvent.Context> supplier) {
            ServerPlayer player = supplier.get().getSender();

            if (player == null) {
                return;
            }

            ItemStack stack = player.m_21120_(packet.hand);
            Item item = stack.m_41720_();

            // The message key is picked from the new state that toggleAutoRefill returns.
            if (item instanceof Painter) {
            	Painter painter = (Painter)item;

            	boolean autoRefill = painter.toggleAutoRefill(stack);
            	player.m_213846_(Component.m_237115_(autoRefill ? "message.ic2.painter.auto_refill.enabled" : "message.ic2.painter.auto_refill.disabled"));
                player.f_36095_.m_38946_();
                return;
            }
        }
    }

    /**
     * Server-bound request to toggle a Sprayer's mode on the stack in the given hand.
     */
    protected static class SprayerModeSwitchPacket {
        protected InteractionHand hand;

        protected SprayerModeSwitchPacket(InteractionHand hand) {
            this.hand = hand;
        }

        protected static void encode(SprayerModeSwitchPacket packet, FriendlyByteBuf buffer) {
            buffer.m_130068_(packet.hand);
        }

        protected static SprayerModeSwitchPacket decode(FriendlyByteBuf buffer) {
            return new SprayerModeSwitchPacket(buffer.m_130066_(InteractionHand.class));
        }

        protected static void handle(SprayerModeSwitchPacket packet, Supplier<NetworkEvent.Context> supplier) {
            ServerPlayer player = supplier.get().getSender();

            if (player == null) {
                return;
            }

            ItemStack stack = player.m_21120_(packet.hand);
            Item item = stack.m_41720_();

            // Any item other than a Sprayer is ignored silently.
            if (item instanceof Sprayer) {
            	Sprayer sprayer = (Sprayer)item;

            	// True from toggleMode is reported as single mode and false as normal, inside the
            	// same "ic2.tooltip.mode" wrapper the electric tools use.
            	boolean mode = sprayer.toggleMode(stack);
            	Component mode_name = Component.m_237115_(mode ? "ic2.tooltip.mode.single" : "ic2.tooltip.mode.normal");
            	player.m_213846_(Component.m_237110_("ic2.tooltip.mode", mode_name));
                player.f_36095_.m_38946_();
                return;
            }
        }
    }

    /**
     * Server-bound held-or-released state of the wrench's alternate key, sent as one boolean.
     */
    protected static class WrenchAltKeyStatePacket {
    	protected boolean down;

    	protected WrenchAltKeyStatePacket(boolean down) {
    		this.down = down;
    	}

    	protected static void encode(WrenchAltKeyStatePacket packet, FriendlyByteBuf buffer) {
    		buffer.writeBoolean(packet.down);
    	}

    	protected static WrenchAltKeyStatePacket decode(FriendlyByteBuf buffer) {
    		return new WrenchAltKeyStatePacket(buffer.readBoolean());
    	}

    	/**
    	 * Wrench.setAltKeyDown records the flag for this player, and it stays until another packet
    	 * changes it.
    	 */
    	protected static void handle(WrenchAltKeyStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
    		ServerPlayer player = supplier.get().getSender();

    		if (player == null) {
    			return;
    		}

    		Wrench.setAltKeyDown(player, packet.down);
    	}
    }

    /**
     * Server-bound helmet key state, shared by three helmet item classes.
     */
    protected static class NightvisionKeyStatePacket {
    	protected boolean alt;
    	protected boolean mode;
    	protected boolean next;

    	protected NightvisionKeyStatePacket(boolean alt, boolean mode, boolean next) {
    		this.alt = alt;
    		this.mode = mode;
    		this.next = next;
    	}

    	protected static void encode(NightvisionKeyStatePacket packet, FriendlyByteBuf buffer) {
    		buffer.writeBoolean(packet.alt);
    		buffer.writeBoolean(packet.mode);
    		buffer.writeBoolean(packet.next);
    	}

    	protected static NightvisionKeyStatePacket decode(FriendlyByteBuf buffer) {
    		return new NightvisionKeyStatePacket(buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean());
    	}

    	/**
    	 * The three calls below run in sequence for each packet, whichever helmet the player
    	 * wears.
    	 */
    	protected static void handle(NightvisionKeyStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
    		ServerPlayer player = supplier.get().getSender();

    		if (player == null) {
    			return;
    		}

    		// NightGoggles gets no next flag; NanoArmor and QuantumHelmet receive all three.
    		NightGoggles.setKeyState(player, packet.alt, packet.mode);
    		NanoArmor.setKeyState(player, packet.alt, packet.mode, packet.next);
    		QuantumHelmet.setKeyState(player, packet.alt, packet.mode, packet.next);
    	}
    }

    /**
     * Server-bound boots key state: jump and next, written and read in that order.
     */
    protected static class QuantumBootsKeyStatePacket {
    	protected boolean jump;
    	protected boolean next;

    	protected QuantumBootsKeyStatePacket(boolean jump, boolean next) {
    		this.jump = jump;
    		this.next = next;
    	}

    	protected static void encode(QuantumBootsKeyStatePacket packet, FriendlyByteBuf buffer) {
    		buffer.writeBoolean(packet.jump);
    		buffer.writeBoolean(packet.next);
    	}

    	protected static QuantumBootsKeyStatePacket decode(FriendlyByteBuf buffer) {
    		return new QuantumBootsKeyStatePacket(buffer.readBoolean(), buffer.readBoolean());
    	}

    	/**
    	 * Both calls get the same jump value, so KeyboardState and QuantumBoots agree for this
    	 * player.
    	 */
    	protected static void handle(QuantumBootsKeyStatePacket packet, Supplier<NetworkEvent.Context> supplier) {
    		ServerPlayer player = supplier.get().getSender();

    		if (player == null) {
    			return;
    		}

    		// Updated before QuantumBoots.setKeyState runs, so anything that call reads from
    		// KeyboardState already sees this packet's jump.
    		KeyboardState.setJumpKeyDown(player, packet.jump);
    		QuantumBoots.setKeyState(player, packet.jump, packet.next);
    	}
    }

    /**
     * Server-bound visual settings for one side of a cable: an extension byte and two shift bytes.
     */
    protected static class CableSidePacket {
        protected BlockPos pos;
        protected Direction side;
        protected byte extension;
        protected byte shiftU;
        protected byte shiftV;

        /**
         * Like BlockEntityEventPacket, keeps the result of m_7949_ rather than the caller's
         * instance.
         */
        protected CableSidePacket(BlockPos pos, Direction side, byte extension, byte shiftU, byte shiftV) {
            this.pos = pos.m_7949_();
            this.side = side;
            this.extension = extension;
            this.shiftU = shiftU;
            this.shiftV = shiftV;
        }

        /**
         * Layout: the position, then the side's m_122411_ value as one byte, then extension,
         * shiftU and shiftV as one byte each.
         */
        protected static void encode2(CableSidePacket packet, FriendlyByteBuf buffer) {
            buffer.m_130064_(packet.pos);
            buffer.writeByte(packet.side.m_122411_());
            buffer.writeByte(packet.extension);
            buffer.writeByte(packet.shiftU);
            buffer.writeByte(packet.shiftV);
        }

        /**
         * The position is read into a local first so the side byte is read next, matching encode's
         * order.
         */
        protected static CableSidePacket decode2(FriendlyByteBuf buffer) {
            BlockPos pos = buffer.m_130135_();
            // The side byte is read unsigned and turned back into a Direction through
            // Direction.m_122376_.
            Direction side = Direction.m_122376_(buffer.readUnsignedByte());
            // The three remaining bytes are read signed, so a value written as -1 comes back as
            // -1.
            return new CableSidePacket(pos, side, buffer.readByte(), buffer.readByte(), buffer.readByte());
        }

        /**
         * Every check below returns silently on failure, so the client gets no feedback when a
         * request is dropped.
         */
        protected static void handle2(CableSidePacket packet, Supplier<NetworkEvent.Context> supplier) {
            ServerPlayer player = supplier.get().getSender();
            
            if (player == null) {
                return;
            }
            
            Level world = player.m_9236_();

            if (!(world instanceof ServerLevel)) {
                return;
            }

            // The distance test compares m_123331_ against 64 * 64 = 4096. A result of exactly
            // 4096 is accepted, while 4097 is rejected.
            ServerLevel level = (ServerLevel)world;
            
            // ignore requests farther than 64 blocks away or in unloaded chunks
            if (player.m_20183_().m_123331_(packet.pos) > 64 * 64 || !level.m_46805_(packet.pos)) {
				return;
			}

			// Looked up only after the m_46805_ check on packet.pos has passed.
			BlockEntity tile = level.m_7702_(packet.pos);

			// A position holding any other block entity, or none, is ignored.
			if (!(tile instanceof CableBE)) {
				return;
			}
			
			CableBE cable = (CableBE)tile;
            // Passes the side and the three bytes unchanged; CableBE.confirmVisual decides what
            // they mean.
            cable.confirmVisual(packet.side, packet.extension, packet.shiftU, packet.shiftV);
        }
    }

}
