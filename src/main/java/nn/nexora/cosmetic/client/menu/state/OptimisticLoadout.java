/*
 * Lets the menu show equip and unequip requests at once by overlaying them on the last loadout
 * from the server. Each slot holds at most one pending change, and a later request replaces the
 * earlier one. displayed first removes changes that have expired or been confirmed, then applies
 * the rest. A change lasts five seconds unless a snapshot with a higher revision shows the slot in
 * the requested state.
 */
package nn.nexora.cosmetic.client.menu.state;

import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import nn.nexora.cosmetic.client.model.CosmeticSlot;
import nn.nexora.cosmetic.client.model.PlayerAppearance;

/** Overlays requested loadout changes until a newer authoritative snapshot confirms them or they time out. */
public final class OptimisticLoadout {
    static final long TIMEOUT_NANOS = Duration.ofSeconds(5).toNanos();

    private final Map<CosmeticSlot, PendingChange> pending = new EnumMap<>(CosmeticSlot.class);

    public Map<CosmeticSlot, String> displayed(PlayerAppearance authoritative, long nowNanos) {
        Objects.requireNonNull(authoritative, "authoritative");
        expireOrConfirm(authoritative, nowNanos);
        Map<CosmeticSlot, String> result = new EnumMap<>(CosmeticSlot.class);
        result.putAll(authoritative.loadout());
        pending.forEach((slot, change) -> {
            // A pending change with no cosmetic id is an unequip, so the slot is removed from the
            // displayed map.
            if (change.cosmeticId() == null) {
                result.remove(slot);
            } else {
                result.put(slot, change.cosmeticId());
            }
        });
        // The caller receives an unmodifiable copy.
        return Map.copyOf(result);
    }

    public boolean pending(CosmeticSlot slot, long nowNanos) {
        PendingChange change = pending.get(Objects.requireNonNull(slot, "slot"));
        if (change == null) {
            return false;
        }
        // Expired changes are removed here too, without waiting for the next displayed call.
        if (nowNanos >= change.expiresAtNanos()) {
            pending.remove(slot);
            return false;
        }
        return true;
    }

    public void equip(
            CosmeticSlot slot,
            String cosmeticId,
            long authoritativeRevision,
            long nowNanos) {
        change(slot, Objects.requireNonNull(cosmeticId, "cosmeticId"), authoritativeRevision, nowNanos);
    }

    public void unequip(CosmeticSlot slot, long authoritativeRevision, long nowNanos) {
        change(slot, null, authoritativeRevision, nowNanos);
    }

    public void clear() {
        pending.clear();
    }

    private void change(
            CosmeticSlot slot,
            String cosmeticId,
            long authoritativeRevision,
            long nowNanos) {
        // A negative base revision is rejected before the slot's previous change is replaced.
        if (authoritativeRevision < 0) {
            throw new IllegalArgumentException("authoritativeRevision cannot be negative");
        }
        pending.put(Objects.requireNonNull(slot, "slot"), new PendingChange(
                cosmeticId, authoritativeRevision, expiresAt(nowNanos)));
    }

    private void expireOrConfirm(PlayerAppearance authoritative, long nowNanos) {
        // An equip made at revision 7 is not confirmed by a revision 7 snapshot. It is confirmed
        // by a revision 8 snapshot holding that cosmetic, and otherwise stays until its deadline.
        // An unequip is confirmed when the slot is absent, since both the lookup and the pending
        // id are then null.
        pending.entrySet().removeIf(entry -> {
            PendingChange change = entry.getValue();
            if (nowNanos >= change.expiresAtNanos()) {
                return true;
            }
            // Only a snapshot newer than the change's base revision can confirm it.
            return authoritative.revision() > change.baseRevision()
                    && Objects.equals(authoritative.loadout().get(entry.getKey()), change.cosmeticId());
        });
    }

    private static long expiresAt(long nowNanos) {
        try {
            // An overflowing deadline saturates at Long.MAX_VALUE, so it never wraps around to a
            // past value that would expire the change at once.
            return Math.addExact(nowNanos, TIMEOUT_NANOS);
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    private record PendingChange(String cosmeticId, long baseRevision, long expiresAtNanos) {
    }
}
