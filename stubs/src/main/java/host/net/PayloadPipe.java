// Stand-in for the game connection between the client and the integrated server: custom
// payloads cross it as (channel id, body bytes) in both directions, in process.
package host.net;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiConsumer;

public final class PayloadPipe {
    /** Channels the connected server accepts (what the client may send). */
    private static final Set<String> serverChannels = new CopyOnWriteArraySet<>();
    private static volatile BiConsumer<String, byte[]> server;
    private static volatile BiConsumer<String, byte[]> client;

    private PayloadPipe() {
    }

    /** The integrated server connects: its C2S handler and the channels it accepts. */
    public static void connectServer(BiConsumer<String, byte[]> handler, Set<String> channels) {
        server = Objects.requireNonNull(handler);
        serverChannels.clear();
        serverChannels.addAll(channels);
    }

    public static void disconnectServer() {
        server = null;
        serverChannels.clear();
    }

    /** The client side's S2C handler (Fabric's client networking stand-in). */
    public static void connectClient(BiConsumer<String, byte[]> handler) {
        client = Objects.requireNonNull(handler);
    }

    public static boolean serverAccepts(String channel) {
        return server != null && serverChannels.contains(channel);
    }

    /** C2S: returns false when no server is connected or it does not accept the channel. */
    public static boolean toServer(String channel, byte[] body) {
        BiConsumer<String, byte[]> handler = server;
        if (handler == null || !serverChannels.contains(channel)) {
            return false;
        }
        handler.accept(channel, body.clone());
        return true;
    }

    /** S2C: delivered to the client's networking, which decodes and dispatches it. */
    public static void toClient(String channel, byte[] body) {
        BiConsumer<String, byte[]> handler = client;
        if (handler != null) {
            handler.accept(channel, body.clone());
        }
    }
}
