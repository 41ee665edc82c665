// Stand-in for the host's (Forge) class net.minecraftforge.network.simple.SimpleChannel: only what the mod calls.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Messages by class: each send encodes into real bytes with a leading id, then decodes and handles
 * them on the other side of the same process.
 */
public class SimpleChannel {
    /** Set by the host: the server-side player of the in-process client (sender of server-bound messages). */
    public static Supplier<ServerPlayer> localServerPlayer = () -> null;

    protected final ResourceLocation name;
    protected final Map<Class<?>, Message<?>> byClass = new HashMap<>();
    protected final Map<Integer, Message<?>> byId = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    protected record Message<M>(int id, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    public <M> void sendToServer(M message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER, localServerPlayer.get());
    }

    public <M> void sendTo(M message, Connection connection, NetworkDirection direction) {
        // The connection argument is never read. Server-bound messages get the in-process player
        // as sender, and client-bound ones get a null sender.
        deliver(message, direction, direction == NetworkDirection.PLAY_TO_SERVER ? localServerPlayer.get() : null);
    }

    /** The in-process client is the only one; it gets client-bound messages when the host runs a client. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        // The target's supplier is never read, so a client-bound message reaches the in-process
        // client whichever chunk it names.
        deliver(message, target.getDirection(), null);
    }

    @SuppressWarnings("unchecked")
    protected <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        Message<M> registered = (Message<M>) byClass.get(message.getClass());
        if (registered == null) throw new IllegalArgumentException("Unregistered message " + message.getClass() + " on " + name);
        if (direction == NetworkDirection.PLAY_TO_CLIENT && FMLEnvironment.dist != Dist.CLIENT) return;
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeByte(registered.id());
        registered.encoder().accept(message, buf);
        Message<M> decodedType = (Message<M>) byId.get((int) buf.readUnsignedByte());
        M decoded = decodedType.decoder().apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        // The handler runs at once on the calling thread. Forge's consumerMainThread would queue
        // it on the receiving side's main thread and mark the packet handled.
        decodedType.consumer().accept(decoded, () -> context);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the main thread, which is where the stand-in delivers. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            if (channel.byId.containsKey(id) || channel.byClass.containsKey(type))
                throw new IllegalStateException("Message " + type + " or id " + id + " registered twice");
            Message<M> message = new Message<>(id, type, direction, encoder, decoder, consumer);
            channel.byId.put(id, message);
            channel.byClass.put(type, message);
        }
    }
}
