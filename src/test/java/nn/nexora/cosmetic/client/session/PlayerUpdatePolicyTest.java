/*
 * Checks shouldReplace, which decides whether an incoming PlayerAppearance replaces the current
 * one, given the current state, the incoming one and a boolean flag. States differ only in
 * revision and cape, sharing the same id, name and timestamp.
 */
package nn.nexora.cosmetic.client.session;

import static nn.nexora.cosmetic.client.session.PlayerUpdatePolicy.shouldReplace;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nn.nexora.cosmetic.client.model.CosmeticSlot;
import nn.nexora.cosmetic.client.model.PlayerAppearance;
import org.junit.jupiter.api.Test;

class PlayerUpdatePolicyTest {
    private static final UUID ID = UUID.randomUUID();
    private static final Instant AT = Instant.EPOCH;

    /**
     * Puts the cape both in the CAPE slot and in the one-element set.
     */
    private static PlayerAppearance state(long revision, String cape) {
        return new PlayerAppearance(ID, "Dev", Map.of(CosmeticSlot.CAPE, cape), Set.of(cape), revision, AT);
    }

    @Test
    void newerRevisionsWinAndEqualOnesOnlyWhenCompleteAndDifferent() {
        PlayerAppearance current = state(5, "ember_cape");
        // With no current state, any incoming one is taken, even at revision 0.
        assertTrue(shouldReplace(null, state(0, "ember_cape"), false));
        assertTrue(shouldReplace(current, state(6, "ember_cape"), false));
        // An older revision loses even with the flag set.
        assertFalse(shouldReplace(current, state(4, "frost_cape"), true));
        // At the same revision 5, replacement needs the flag true and a different cape; flag false
        // or an identical cape keeps the current state.
        assertFalse(shouldReplace(current, state(5, "frost_cape"), false));
        assertTrue(shouldReplace(current, state(5, "frost_cape"), true));
        assertFalse(shouldReplace(current, state(5, "ember_cape"), true));
    }
}
