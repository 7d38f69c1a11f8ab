/*
 * Each test scripts a session of the cosmetics menu and checks what comes back. It prepends a
 * join-until-online prefix, then sends key presses, clicks at pixel coordinates and escapes, and
 * asserts on exact lines of the text that HostRun.run returns. Widget lines give position as x,y
 * and size as wxh, so each click coordinate in a test is chosen to land inside a button that an
 * assertion names.
 */
package nn.nexora.cosmetic.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The server-driven menu, its actions and confirmations, through the stand-in host. */
class MenuJobsTest {
    /**
     * The shared prefix joins and blocks until the status reads ONLINE, then adds one more wait,
     * so every test starts its own steps from an online session.
     */
    private static final String[] ONLINE = {"join", "until ONLINE", "wait 1"};

    /**
     * The prefix is copied first and the test's commands after it. For example, run("status") runs
     * {"join", "until ONLINE", "wait 1", "status"}.
     */
    private static String run(String... commands) throws Exception {
        String[] all = new String[ONLINE.length + commands.length];
        System.arraycopy(ONLINE, 0, all, 0, ONLINE.length);
        System.arraycopy(commands, 0, all, ONLINE.length, commands.length);
        return HostRun.run(all);
    }

    @Test
    void keyOpensTheMenuWithCategoriesAndCards() throws Exception {
        // Two screen dumps are taken, one before and one after the click, so the assertions below
        // can match lines from either state.
        String out = run("key 75", "wait 2", "screen", "click 265 45", "wait 0.5", "screen", "esc");
        assertTrue(out.contains("key 75: screen CosmeticMenuScreen \"Cosmetics\""), out);
        assertTrue(out.contains("button 99,4 112x20 inactive \"Capes & Elytra\""), out);
        assertTrue(out.contains("button 215,4 112x20 active \"Accessories\""), out);
        assertTrue(out.contains("text 183,42 \"Ember Cape\""), out);
        assertTrue(out.contains("button 152,179 122x19 active highlighted \"Unequip\""), out);
        assertTrue(out.contains("button 287,179 122x19 active \"Equip\""), out);
        // The first preview is matched exactly: its scale is pinned at 52.0, the player skin layer
        // comes first and the cape layer second.
        assertTrue(out.contains("entity class_10055 150,56-276,177 scale 52.0\n  player: entity_cutout_no_cull("
            + "minecraft:textures/entity/player/wide/steve.png)\n  cape: entity_translucent(nxcosmetic:dynamic/"), out);
        // This pattern accepts any scale and needs a cape layer directly under the entity line, so
        // it matches a preview with no player line before the cape.
        assertTrue(Pattern.compile("entity class_10055 150,56-276,177 scale [\\d.]+\n  cape: entity_translucent\\(")
            .matcher(out).find(), out);
    }

    @Test
    void inventoryShortcutOpensTheMenuOnceOnline() throws Exception {
        // The point 210,100 lies inside the 20x18 button at 205,98, which spans 205..225 by
        // 98..116.
        String out = run("inventory", "screen", "click 210 100");
        assertTrue(out.contains("button 205,98 20x18 active \"Cosmetics menu\""), out);
        assertTrue(out.contains("click 210.0,100.0: handled, screen CosmeticMenuScreen"), out);
    }

    @Test
    void equipShowsAtOnceAndTheServerFollows() throws Exception {
        // The click at 300,185 falls in the Equip button, which spans 287..409 by 179..198. After
        // only 0.2 the button already reads Unequip, and the server's loadout is checked later
        // through status.
        String out = run("key 75", "click 300 185", "wait 0.2", "screen", "wait 2", "status");
        assertTrue(out.contains("server: nxcosmetic:menu_action from Dev"), out);
        assertTrue(out.contains("button 287,179 122x19 active highlighted \"Unequip\""), out);
        assertTrue(out.contains("player Dev loadout {CAPE=frost_cape, HEAD=gold_crown}"), out);
    }

    @Test
    void confirmationIsAnsweredAndItsEffectShows() throws Exception {
        // The click at 220,10 hits the Accessories tab, which spans 215..327 by 4..24. The click
        // at 300,185 then hits the card's action button, and the click at 100,145 lands in the
        // Unlock button, which spans 47..209 by 137..157.
        String out = run("key 75", "click 220 10", "click 300 185", "wait 1", "screen", "click 100 145",
            "wait 2", "status", "screen");
        assertTrue(out.contains("screen MenuConfirmationScreen \"Unlock cosmetic\""), out);
        assertTrue(out.contains("button 47,137 162x20 active \"Unlock\""), out);
        assertTrue(out.contains("click 100.0,145.0: handled, screen CosmeticMenuScreen"), out);
        assertTrue(out.contains("leather_backpack, propeller_hat, starling_wings"), out);
    }

    @Test
    void escapeDismissesTheConfirmation() throws Exception {
        String out = run("key 75", "click 220 10", "click 300 185", "wait 1", "esc", "wait 1", "status");
        assertTrue(out.contains("esc: handled, screen CosmeticMenuScreen"), out);
        // Escape still sends exactly one confirmation response, yet the unlocked item never shows
        // up in the status output.
        assertEquals(1, HostRun.count(out, "server: nxcosmetic:confirm_response"), out);
        assertFalse(out.contains("propeller_hat, starling_wings"), out);
    }
}
