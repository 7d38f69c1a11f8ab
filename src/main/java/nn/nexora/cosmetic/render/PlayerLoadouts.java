package nn.nexora.cosmetic.render;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/// Static access point used by low-level Minecraft mixins.
///
/// A provider can be installed once, while previews can add a thread-local override without
/// touching the provider's state.
public final class PlayerLoadouts {
    private static final PlayerLoadoutProvider EMPTY_PROVIDER = ignored -> PlayerLoadout.EMPTY;
    private static final AtomicReference<PlayerLoadoutProvider> PROVIDER = new AtomicReference<>(EMPTY_PROVIDER);
    /**
     * Per-thread stack, so a preview on one thread never affects lookups on another.
     */
    private static final ThreadLocal<Deque<PreviewOverride>> PREVIEWS = ThreadLocal.withInitial(ArrayDeque::new);

    private PlayerLoadouts() {}

    public static void install(PlayerLoadoutProvider provider) {
        Objects.requireNonNull(provider, "provider");
        // Succeeds only while the empty placeholder is installed, so a second install throws.
        // Nothing uninstalls a provider.
        if (!PROVIDER.compareAndSet(EMPTY_PROVIDER, provider)) {
            throw new IllegalStateException("a player loadout provider is already installed");
        }
    }

    public static PlayerLoadout find(UUID playerId) {
        // A null id returns EMPTY before previews or the provider are consulted.
        if (playerId == null) {
            return PlayerLoadout.EMPTY;
        }
        // ArrayDeque iterates from the top, so the most recent preview for an id wins over outer
        // ones.
        for (PreviewOverride preview : PREVIEWS.get()) {
            if (preview.playerId.equals(playerId)) {
                return preview.loadout;
            }
        }
        return Objects.requireNonNullElse(PROVIDER.get().loadoutFor(playerId), PlayerLoadout.EMPTY);
    }

    /// Overrides one UUID only on the current thread.
    ///
    /// Preview scopes nest like a stack and must be closed in reverse order.
    public static PreviewScope preview(UUID playerId, PlayerLoadout loadout) {
        PreviewOverride entry = new PreviewOverride(Objects.requireNonNull(playerId, "playerId"),
                Objects.requireNonNull(loadout, "loadout"));
        Deque<PreviewOverride> stack = PREVIEWS.get();
        stack.push(entry);
        return new PreviewScope() {
            private boolean closed;

            @Override
            public void close() {
                // Closing twice is a no-op.
                if (closed) {
                    return;
                }
                // Marked closed before the order check, so a close that throws is not attempted
                // again.
                closed = true;
                Deque<PreviewOverride> current = PREVIEWS.get();
                if (current.peek() != entry) {
                    throw new IllegalStateException("preview scopes must close in reverse order");
                }
                current.pop();
                if (current.isEmpty()) {
                    // Drops the thread-local once the stack is empty, so an idle thread holds no
                    // deque.
                    PREVIEWS.remove();
                }
            }
        };
    }

    private record PreviewOverride(UUID playerId, PlayerLoadout loadout) {}

    /// Closes a preview's appearance override.
    public interface PreviewScope extends AutoCloseable {
        @Override
        void close();
    }
}
