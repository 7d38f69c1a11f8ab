/*
 * Other players added on the server side are checked from the client: their loadouts are fetched,
 * realtime pushes are applied, cosmetics are rendered on each player, and assets are cached on
 * disk across two runs. Render dumps are split into one section per player with section, so each
 * assertion only sees the lines under that player's header.
 */
package nn.nexora.cosmetic.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Other players, realtime and rendering, through the stand-in host. */
class WorldJobsTest {
    @Test
    void otherPlayersLoadoutsAreFetched() throws Exception {
        // The "server player Alex" step adds a second player on the server before the join, so the
        // fetch covers someone other than the local player.
        String out = HostRun.run("server player Alex", "join", "until ONLINE", "wait 2", "status");
        assertTrue(out.contains("player Alex loadout {CAPE=tide_cape, ELYTRA=starling_wings, HEAD=propeller_hat}"), out);
    }

    @Test
    void realtimePushesArriveWithoutWaitingForRefreshes() throws Exception {
        // Two pushes happen after the first fetch: Alex's cape is removed and propeller_hat is
        // disabled. Disabling drops the hat from both the catalog and Alex's loadout.
        String out = HostRun.run("server player Alex", "join", "until ONLINE", "wait 2",
            "server equip Alex cape none", "server catalog propeller_hat disable", "wait 2", "status");
        // The trailing space makes sure ELYTRA is the only entry left in Alex's loadout.
        assertTrue(out.contains("player Alex loadout {ELYTRA=starling_wings} "), out);
        assertFalse(out.contains("propeller_hat@"), out);
    }

    @Test
    void equippedCosmeticsRenderOnEveryPlayer() throws Exception {
        // Two renders are taken with 0.5 between them, so an animated part can differ from the
        // first render to the second.
        String out = HostRun.run("server player Alex", "server player Kai", "join", "until ONLINE", "wait 3", "render",
            "wait 0.5", "render");
        String dev = section(out, "Dev: ");
        assertTrue(dev.contains("cape: entity_translucent(nxcosmetic:dynamic/"), dev);
        assertTrue(dev.contains("accessory on head: nxcosmetic:dynamic/"), dev);
        String alex = section(out, "Alex: ");
        assertTrue(alex.contains("elytra: armor_cutout_no_cull(nxcosmetic:dynamic/"), alex);
        List<String> propeller = alex.lines().filter(line -> line.startsWith("accessory on head: nxcosmetic:dynamic/")).toList();
        // The assertions expect two head lines per render for Alex. The first line is the same in
        // both renders, while the second one changes between them.
        assertEquals(4, propeller.size(), alex);
        assertEquals(propeller.get(0), propeller.get(2), alex);
        assertNotEquals(propeller.get(1), propeller.get(3), alex);
        String kai = section(out, "Kai: ");
        assertTrue(kai.contains("cape: entity_translucent(nxcosmetic:dynamic/"), kai);
        assertFalse(kai.contains("accessory on head"), kai);
    }

    /**
     * Both runs share one game directory. The second run sends no asset requests yet still renders
     * the accessory, so the verified files must come from disk.
     */
    @Test
    void verifiedAssetsAreCachedAcrossStarts() throws Exception {
        Path game = Files.createTempDirectory("nxcosmetic-game");
        String first = HostRun.run(game, List.of(), "join", "until ONLINE", "wait 3", "render");
        String second = HostRun.run(game, List.of(), "join", "until ONLINE", "wait 3", "render");
        assertTrue(HostRun.count(first, "server: nxcosmetic:asset_request") > 0, first);
        assertEquals(0, HostRun.count(second, "server: nxcosmetic:asset_request"), second);
        assertTrue(second.contains("  accessory on head: nxcosmetic:dynamic/"), second);
    }

    /**
     * A section is the line starting with the player prefix plus the two-space-indented lines that
     * follow it, each stripped. Because && binds tighter than ||, the first non-indented line ends
     * the section. For example, "Dev: x", "  cape: y", "Alex: z" yields "Dev: x\ncape: y\n".
     */
    private static String section(String out, String player) {
        StringBuilder lines = new StringBuilder();
        boolean inside = false;
        for (String line : out.split("\n")) {
            inside = line.startsWith(player) || inside && line.startsWith("  ");
            if (inside) lines.append(line.strip()).append('\n');
        }
        return lines.toString();
    }
}
