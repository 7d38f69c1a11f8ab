// Stand-in for Fabric API's client play networking over the in-process game connection; not Fabric's code.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import host.net.PayloadPipe;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientPlayNetworking {
    private static final Logger LOGGER = LoggerFactory.getLogger("ClientPlayNetworking");
    private static final Map<String, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** Returns false when the channel already has a receiver. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        // Fabric also throws here when no S2C payload type has been registered for the channel;
        // this stub stores the handler without that check.
        Objects.requireNonNull(handler, "handler");
        return RECEIVERS.putIfAbsent(type.comp_2242().toString(), handler) == null;
    }

    public static boolean canSend(class_8710.class_9154<?> type) {
        return PayloadPipe.serverAccepts(type.comp_2242().toString());
    }

    @SuppressWarnings("unchecked")
    public static void send(class_8710 payload) {
        String channel = payload.method_56479().comp_2242().toString();
        class_9139<class_9129, class_8710> codec = (class_9139<class_9129, class_8710>) PayloadTypeRegistry.playC2S().codec(channel);
        if (codec == null) throw new IllegalArgumentException("no C2S payload type registered for " + channel);
        class_9129 buf = new class_9129();
        codec.encode(buf, payload);
        if (!PayloadPipe.toServer(channel, buf.remaining())) throw new IllegalStateException("server does not accept " + channel);
    }

    /** Opens the in-process connection's client end (the host calls this when the client starts). */
    public static void connect() {
        PayloadPipe.connectClient(ClientPlayNetworking::received);
    }

    @SuppressWarnings("unchecked")
    private static void received(String channel, byte[] body) {
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(channel);
        class_9139<? super class_9129, ? extends class_8710> codec = PayloadTypeRegistry.playS2C().codec(channel);
        class_310 client = class_310.method_1551();
        if (handler == null || codec == null || client == null) return;
        class_8710 payload;
        try {
            payload = codec.decode(new class_9129(body));
        } catch (RuntimeException exception) {
            LOGGER.warn("Dropped undecodable payload on {}: {}", channel, exception.toString());
            return;
        }
        Context context = () -> client;
        client.execute(() -> handler.receive(payload, context));
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /**
     * Fabric's context also gives the player and a response sender; this one only gives the
     * client.
     */
    public interface Context {
        class_310 client();
    }
}
