// Stand-in for the integrated game server with the Nexora server adapter: one player connection
// over host.net.PayloadPipe, run on one server thread; the adapter parts do the protocol work.
package host.server;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import host.backend.Backend;
import host.net.PayloadPipe;

public final class IntegratedServer implements ServerLink {
    private static final String INVALIDATE_CHANNEL = "nxcosmetic:invalidate";
    private static final int CATALOG = 1;
    private static final int SELF_PROFILE = 2;

    private final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
        Thread server = new Thread(runnable, "Server thread");
        server.setDaemon(true);
        return server;
    });
    private final String playerName;
    private final UUID playerId;
    private final HandshakeAdapter handshake;
    private final AssetAdapter assets;
    private final MenuAdapter menu;
    private volatile UUID session;
    private volatile boolean connected;

    public IntegratedServer(Backend backend, String playerName) {
        this.playerName = playerName;
        this.playerId = backend.ensurePlayer(playerName);
        this.menu = new MenuAdapter(backend, this);
        this.handshake = new HandshakeAdapter(backend, this, id -> {
            session = id;
            menu.sessionStarted(id);
        });
        this.assets = new AssetAdapter(backend, this);
        backend.onPlayerChanged(id -> {
            if (id.equals(playerId)) {
                thread.execute(() -> invalidate(SELF_PROFILE));
            }
        });
        backend.onCatalogChanged(() -> thread.execute(() -> invalidate(CATALOG)));
    }

    /** The local player connects: the server starts accepting the adapter's channels. */
    public void connect() {
        Set<String> channels = new HashSet<>(menu.channels());
        channels.add(HandshakeAdapter.HELLO_CHANNEL);
        channels.add(AssetAdapter.REQUEST_CHANNEL);
        connected = true;
        PayloadPipe.connectServer((channel, body) -> thread.execute(() -> receive(channel, body)), channels);
    }

    public void disconnect() {
        connected = false;
        session = null;
        PayloadPipe.disconnectServer();
    }

    /** Queues an AdapterError answer for the next hello. */
    public void reject(int code) {
        thread.execute(() -> handshake.reject(code));
    }

    private void receive(String channel, byte[] body) {
        System.out.println("server: " + channel + " from " + playerName);
        if (channel.equals(HandshakeAdapter.HELLO_CHANNEL)) {
            handshake.receive(body);
        } else if (channel.equals(AssetAdapter.REQUEST_CHANNEL)) {
            assets.receive(body);
        } else {
            menu.receive(channel, body);
        }
    }

    private void invalidate(int flags) {
        UUID current = session;
        if (current == null) {
            return;
        }
        send(INVALIDATE_CHANNEL, ByteBuffer.allocate(23).put("NXI1".getBytes(StandardCharsets.US_ASCII))
            .putShort((short) 1).putLong(current.getMostSignificantBits())
            .putLong(current.getLeastSignificantBits()).put((byte) flags).array());
    }

    @Override
    public void send(String channel, byte[] body) {
        if (connected) {
            PayloadPipe.toClient(channel, body);
        }
    }

    @Override
    public UUID playerId() {
        return playerId;
    }
}
