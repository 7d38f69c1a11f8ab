/*
 * Runs SessionCoordinator against a fresh Backend per test, with a client object whose execute
 * only queues tasks and whose method_18854 is true on the test thread. Backend answers therefore
 * wait in the queue until a test takes one with next and runs it, which lets a test change backend
 * state between a request and the handling of its answer. Tests feed a bootstrap ticket and
 * invalidation frames, read results from SnapshotStore, and use assertQuiet to check that no
 * further task was queued.
 */
package nn.nexora.cosmetic.client.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import host.backend.Backend;
import net.minecraft.class_310;
import net.minecraft.class_320;
import nn.nexora.cosmetic.client.model.ConnectionStatus;
import nn.nexora.cosmetic.client.model.CosmeticSlot;
import nn.nexora.cosmetic.client.model.CosmeticSnapshot;
import nn.nexora.cosmetic.client.network.http.BackendApiClient;
import nn.nexora.cosmetic.client.network.protocol.FabricHandshakeBridge;
import nn.nexora.cosmetic.client.network.protocol.HandshakeProtocol;
import nn.nexora.cosmetic.client.state.SnapshotStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The test thread is the client thread; work the coordinator queues with execute runs only when a test takes it. */
class SessionCoordinatorTest {
    private final Thread clientThread = Thread.currentThread();
    private final BlockingQueue<Runnable> queued = new LinkedBlockingQueue<>();
    /**
     * execute only queues; method_18854 compares with the thread that built the test instance, so
     * code run inline by a test counts as on the client thread.
     */
    private final class_310 client = new class_310(new class_320(UUID.randomUUID())) {
        @Override
        public void execute(Runnable task) {
            queued.add(task);
        }

        @Override
        public boolean method_18854() {
            return Thread.currentThread() == clientThread;
        }
    };
    /**
     * JUnit creates a new instance for each test method by default, so every test gets its own
     * store, coordinator and task queue.
     */
    private final SnapshotStore store = new SnapshotStore();
    private final SessionCoordinator coordinator = new SessionCoordinator(
            new BackendApiClient(), new FabricHandshakeBridge("1.0.0", "1.21.11", false), store);
    private final UUID session = UUID.randomUUID();
    private Backend backend;
    private UUID dev;

    @BeforeEach
    void start() throws Exception {
        backend = Backend.start(0);
        dev = backend.ensurePlayer("Dev");
    }

    @AfterEach
    void stop() {
        backend.stop();
    }

    @Test
    void invalidationWhileAuthenticatingIsReplayedOnceWhenOnline() throws Exception {
        // Three invalidations with flags 1, 2 and 3 arrive before the exchange answer is handled,
        // yet once online exactly two refresh answers follow and then the queue stays quiet.
        coordinator.joined(client);
        coordinator.received(ticket(true), client);
        coordinator.invalidated(frame(session, 1), client);
        coordinator.invalidated(frame(session, 2), client);
        coordinator.invalidated(frame(session, 3), client);
        Runnable established = next();
        // These changes happen after the exchange request but before its answer runs, so only the
        // replayed refresh can show them.
        backend.equip(dev, "cape", "frost_cape");
        backend.setCatalogEnabled("leather_backpack", false);
        established.run();
        assertEquals(ConnectionStatus.ONLINE, store.snapshot().status());
        // The disabled item is still present right after going online, so its absence afterwards
        // comes from the replayed refresh.
        assertTrue(store.snapshot().catalogItem("leather_backpack").isPresent());
        next().run();
        next().run();
        assertFalse(store.snapshot().catalogItem("leather_backpack").isPresent());
        assertEquals("frost_cape", store.snapshot().player(dev).orElseThrow().equipped(CosmeticSlot.CAPE).orElseThrow());
        assertQuiet();
    }

    @Test
    void badInvalidationFramesChangeNothing() throws Exception {
        online();
        backend.equip(dev, "cape", "frost_cape");
        CosmeticSnapshot before = store.snapshot();
        // Bad inputs: 22 and 24 bytes around the 23-byte frame, a magic with its last character
        // changed, and a well-formed frame for another session.
        byte[] good = frame(session, 3);
        byte[] magic = good.clone();
        magic[3] = '2';
        coordinator.invalidated(Arrays.copyOf(good, 22), client);
        coordinator.invalidated(Arrays.copyOf(good, 24), client);
        coordinator.invalidated(magic, client);
        coordinator.invalidated(frame(UUID.randomUUID(), 3), client);
        assertQuiet();
        // assertSame shows the store was not even republished.
        assertSame(before, store.snapshot());
    }

    @Test
    void failedExchangeGivesError() throws Exception {
        coordinator.joined(client);
        // The code is not registered, so the exchange fails and running its answer sets ERROR with
        // a message.
        coordinator.received(ticket(false), client);
        next().run();
        assertEquals(ConnectionStatus.ERROR, store.snapshot().status());
        assertNotNull(store.snapshot().lastError());
    }

    @Test
    void unauthorizedRefreshDropsTheSession() throws Exception {
        online();
        // Restarting on the same port keeps the origin but replaces the backend, and the refresh
        // triggered below is expected to be refused as unauthorized.
        int port = URI.create(backend.origin()).getPort();
        backend.stop();
        backend = Backend.start(port);
        coordinator.invalidated(frame(session, 2), client);
        next().run();
        assertEquals(ConnectionStatus.DISCOVERING_ADAPTER, store.snapshot().status());
        assertEquals("session is no longer authorized", store.snapshot().lastError());
        // After the session is dropped, the same frame must not start another request.
        coordinator.invalidated(frame(session, 2), client);
        assertQuiet();
    }

    /**
     * Joins, delivers a registered ticket and runs the exchange answer, leaving the coordinator
     * online.
     */
    private void online() throws InterruptedException {
        coordinator.joined(client);
        coordinator.received(ticket(true), client);
        next().run();
        assertEquals(ConnectionStatus.ONLINE, store.snapshot().status());
    }

    /**
     * A random code per call; when registered is false the backend is never told the code, so the
     * exchange fails.
     */
    private HandshakeProtocol.BootstrapTicket ticket(boolean registered) {
        String code = UUID.randomUUID().toString();
        if (registered) {
            backend.registerExchangeCode(code, session, dev, Instant.now().plusSeconds(60));
        }
        return new HandshakeProtocol.BootstrapTicket(session, code, backend.origin(), dev, Instant.now().plusSeconds(60));
    }

    /**
     * Takes the next queued task, waiting up to five seconds for the backend to answer.
     */
    private Runnable next() throws InterruptedException {
        Runnable task = queued.poll(5, TimeUnit.SECONDS);
        assertNotNull(task, "no answer from the backend");
        return task;
    }

    private void assertQuiet() throws InterruptedException {
        assertNull(queued.poll(300, TimeUnit.MILLISECONDS), "unexpected backend request");
    }

    /**
     * Same 23-byte layout as an invalidation frame: magic, version 1, session id as two longs,
     * flags.
     */
    private static byte[] frame(UUID session, int flags) {
        return ByteBuffer.allocate(23).put("NXI1".getBytes()).putShort((short) 1)
                .putLong(session.getMostSignificantBits()).putLong(session.getLeastSignificantBits())
                .put((byte) flags).array();
    }
}
