/*
 * Tests OptimisticLoadout, which lays local equips and unequips over the server's
 * PlayerAppearance. Each change holds until a newer matching state confirms it or TIMEOUT_NANOS
 * passes. Times are plain nanosecond values passed in by the test.
 */
package nn.nexora.cosmetic.client.menu.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import nn.nexora.cosmetic.client.model.CosmeticSlot;
import nn.nexora.cosmetic.client.model.PlayerAppearance;

class OptimisticLoadoutTest {
    private static final long T = OptimisticLoadout.TIMEOUT_NANOS;

    private static PlayerAppearance state(long revision, Map<CosmeticSlot, String> loadout) {
        return new PlayerAppearance(new UUID(0, 1), "Dev", loadout, Set.of(), revision, Instant.EPOCH);
    }

    @Test
    void changesShowAtOnceUntilTheirTimeout() {
        OptimisticLoadout loadout = new OptimisticLoadout();
        PlayerAppearance before = state(1, Map.of(CosmeticSlot.HEAD, "crown"));
        // Both changes are made at revision 1 and time 100, so they lapse at 100 + T.
        loadout.equip(CosmeticSlot.CAPE, "aurora", 1, 100);
        loadout.unequip(CosmeticSlot.HEAD, 1, 100);
        assertEquals(Map.of(CosmeticSlot.CAPE, "aurora"), loadout.displayed(before, 100 + T - 1));
        assertTrue(loadout.pending(CosmeticSlot.CAPE, 100 + T - 1));
        // At exactly 100 + T the overlay is gone, so the deadline is exclusive.
        assertEquals(before.loadout(), loadout.displayed(before, 100 + T));
        assertFalse(loadout.pending(CosmeticSlot.CAPE, 100 + T));
    }

    @Test
    void onlyANewerMatchingStateConfirms() {
        OptimisticLoadout loadout = new OptimisticLoadout();
        loadout.equip(CosmeticSlot.CAPE, "aurora", 3, 0);
        assertEquals("aurora", loadout.displayed(state(3, Map.of(CosmeticSlot.CAPE, "aurora")), 1).get(CosmeticSlot.CAPE));
        // Revision 4 with a different cape leaves the change pending.
        assertEquals("aurora", loadout.displayed(state(4, Map.of(CosmeticSlot.CAPE, "ember")), 1).get(CosmeticSlot.CAPE));
        assertTrue(loadout.pending(CosmeticSlot.CAPE, 1));
        // Revision 4 is newer than the 3 the equip was made at and has the same cape, so it
        // confirms the change.
        loadout.displayed(state(4, Map.of(CosmeticSlot.CAPE, "aurora")), 1);
        assertFalse(loadout.pending(CosmeticSlot.CAPE, 1));
        // Once a change is confirmed, later server states show through unchanged.
        assertEquals(Map.of(CosmeticSlot.CAPE, "ember"), loadout.displayed(state(5, Map.of(CosmeticSlot.CAPE, "ember")), 2));
    }
}
