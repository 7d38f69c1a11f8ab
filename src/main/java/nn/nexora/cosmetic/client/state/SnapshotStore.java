/*
 * Holds one CosmeticSnapshot in an atomic reference and passes changes to a copy-on-write list of
 * observers. observe registers an observer and hands it the current value at once; publish swaps
 * in the new value and notifies the registered observers only when it is not equal to the value it
 * replaced. Every delivery goes through notifyObserver, so a RuntimeException thrown by one
 * observer is logged and the remaining observers are still called. Closing the returned
 * Subscription removes the observer.
 */
package nn.nexora.cosmetic.client.state;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import nn.nexora.cosmetic.client.model.CosmeticSnapshot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Atomic immutable-snapshot cell.
///
/// Observers receive the current value on subscription, and every subsequent publication that
/// changes the value is delivered to them. Observer failures are logged and do not stop delivery.
public final class SnapshotStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("NexoraCosmetic/State");

    /**
     * Starts at CosmeticSnapshot.disconnected(), and publish rejects null, so the cell is never
     * set to null by this class.
     */
    private final AtomicReference<CosmeticSnapshot> current = new AtomicReference<>(CosmeticSnapshot.disconnected());
    private final CopyOnWriteArrayList<Consumer<CosmeticSnapshot>> observers = new CopyOnWriteArrayList<>();

    public CosmeticSnapshot snapshot() {
        return current.get();
    }

    public Subscription observe(Consumer<CosmeticSnapshot> observer) {
        Objects.requireNonNull(observer, "observer");
        observers.add(observer);
        notifyObserver(observer, current.get());
        // Removal goes by equals and takes out only the first matching entry, so an observer
        // registered twice stays registered once after one close.
        return () -> observers.remove(observer);
    }

    public void publish(CosmeticSnapshot next) {
        Objects.requireNonNull(next, "next");
        // getAndSet swaps and reads in one step, so each of two concurrent publishers compares
        // against the value it actually replaced.
        CosmeticSnapshot previous = current.getAndSet(next);
        if (previous.equals(next)) {
            return;
        }
        for (Consumer<CosmeticSnapshot> observer : observers) {
            notifyObserver(observer, next);
        }
    }

    private static void notifyObserver(Consumer<CosmeticSnapshot> observer, CosmeticSnapshot snapshot) {
        try {
            observer.accept(snapshot);
        } catch (RuntimeException exception) {
            LOGGER.warn("Cosmetic state observer failed", exception);
        }
    }

    @FunctionalInterface
    public interface Subscription extends AutoCloseable {
        @Override
        void close();
    }
}
