/*
 * The session life cycle is scripted through HostRun: a permanent or a retried rejection, reaching
 * ONLINE, updates to the player's own loadout, token renewal, and leaving. One test calls
 * CosmeticClient.install directly instead, and counts Fabric event listeners by reflection to show
 * that a repeated install registers nothing new. Server behaviour is set up with "server ..."
 * commands placed before or after the join.
 */
package nn.nexora.cosmetic.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.Event;
import nn.nexora.cosmetic.client.CosmeticClient;

/** Start, joining, rejection, own updates, renewal and leaving, through the stand-in host as a user drives it. */
class SessionJobsTest {
    @Test
    void startWiresTheModWithItsMixins() throws Exception {
        // Under rejection the render dump still shows the render state interface and the accessory
        // layer attached to the player. No cape or accessory is drawn, though, and the inventory
        // shows no Cosmetics menu button.
        String out = HostRun.run("server reject 1001", "join", "until REJECTED", "render", "inventory", "screen");
        assertTrue(out.contains("observed DISCONNECTED"), out);
        assertTrue(out.contains("Dev: class_10055 implements [LoadoutRenderState] layers [AccessoryRenderLayer"), out);
        assertFalse(out.contains("accessory on") || out.contains("cape: "), out);
        assertTrue(out.contains("button 229,98 20x18"), out);
        assertFalse(out.contains("Cosmetics menu"), out);
    }

    @Test
    void secondInstallAddsNoListener() throws Exception {
        // The property host.gameDir is pointed at a fresh temporary directory before install runs.
        System.setProperty("host.gameDir", Files.createTempDirectory("nxcosmetic-game").toString());
        CosmeticClient.getInstance().install();
        // The counts are read after the first install in this test. The check therefore holds
        // whether or not an earlier test has already installed the mod.
        int ticks = listeners(ClientTickEvents.END_CLIENT_TICK);
        int joins = listeners(ClientPlayConnectionEvents.JOIN);
        CosmeticClient.getInstance().install();
        assertEquals(ticks, listeners(ClientTickEvents.END_CLIENT_TICK));
        assertEquals(joins, listeners(ClientPlayConnectionEvents.JOIN));
    }

    /**
     * The private listeners list is read from the event by reflection. If the event class has no
     * such field, this throws a ReflectiveOperationException.
     */
    private static int listeners(Event<?> event) throws ReflectiveOperationException {
        Field field = Event.class.getDeclaredField("listeners");
        field.setAccessible(true);
        return ((List<?>) field.get(event)).size();
    }

    @Test
    void joinReachesOnlineWithCatalogAndOwnLoadout() throws Exception {
        String out = HostRun.run("join", "until ONLINE", "status");
        assertTrue(out.contains("observed AUTHENTICATING") && out.contains("observed ONLINE"), out);
        assertTrue(out.contains("catalog aurora_cape@1 ember_cape@1 frost_cape@1"), out);
        assertTrue(out.contains("player Dev loadout {CAPE=ember_cape, HEAD=gold_crown}"), out);
    }

    @Test
    void permanentRejectionStopsHellos() throws Exception {
        // Code 1001 leads to REJECTED with an error. During the following waits no second hello
        // goes out, so exactly one hello is counted.
        String out = HostRun.run("server reject 1001", "join", "until REJECTED", "wait 6", "status");
        assertTrue(out.contains("status REJECTED error:"), out);
        assertEquals(1, HostRun.count(out, "server: nxcosmetic:hello"), out);
    }

    @Test
    void transientRejectionIsRetried() throws Exception {
        // Code 1500 is retried: the session reaches ONLINE within the bound of 12, after exactly
        // two hellos.
        String out = HostRun.run("server reject 1500", "join", "until REJECTED", "until ONLINE 12");
        assertTrue(out.contains("status REJECTED\n") && out.contains("status ONLINE\n"), out);
        assertEquals(2, HostRun.count(out, "server: nxcosmetic:hello"), out);
    }

    @Test
    void ownEquipOnTheServerReachesTheSnapshot() throws Exception {
        String out = HostRun.run("join", "until ONLINE", "server equip Dev cape frost_cape", "wait 2", "status");
        assertTrue(out.contains("player Dev loadout {CAPE=frost_cape, HEAD=gold_crown}"), out);
    }

    @Test
    void tokenIsRenewedBeforeExpiry() throws Exception {
        // The JVM option cuts the backend's token lifetime to 93 (the backend reads
        // nxcosmetic.backend.tokenSeconds for expires_in). Renewal therefore falls within the six
        // waits, and a second hello shows that it happened.
        String out = HostRun.run(Files.createTempDirectory("nxcosmetic-game"),
            List.of("-Dnxcosmetic.backend.tokenSeconds=93"), "join", "until ONLINE", "wait 6", "status");
        assertTrue(HostRun.count(out, "server: nxcosmetic:hello") >= 2, out);
        assertTrue(out.contains("status ONLINE\ncatalog aurora_cape"), out);
    }

    @Test
    void failedRenewalWaitsBeforeTheNextHello() throws Exception {
        // The server starts rejecting only after the session is online. The renewal hello is
        // refused, the status stays ONLINE but carries the error, and only two hellos go out in
        // five waits, so the client does not retry at once.
        String out = HostRun.run(Files.createTempDirectory("nxcosmetic-game"),
            List.of("-Dnxcosmetic.backend.tokenSeconds=93"), "join", "until ONLINE", "server reject 1500", "wait 5", "status");
        assertEquals(2, HostRun.count(out, "server: nxcosmetic:hello"), out);
        assertTrue(out.contains("status ONLINE error: rejected by the server (code 1500)\ncatalog"), out);
    }

    @Test
    void leaveResetsTheSnapshot() throws Exception {
        // The test leaves while the menu is open. Afterwards the catalog line is empty, no loadout
        // remains, and no screen is shown.
        String out = HostRun.run("join", "until ONLINE", "key 75", "leave", "status", "screen");
        assertTrue(out.contains("status DISCONNECTED\ncatalog \n"), out);
        assertFalse(out.contains("player Dev loadout"), out);
        assertTrue(out.contains("screen none"), out);
    }
}
