/*
 * Provides the client side of the cosmetic menu. install wires up the network bridge, the
 * inventory shortcut, the open key and a per-tick handler. The controller keeps three pieces of
 * state: a MenuStore with the session and manifest, an OptimisticLoadout of pending equip changes,
 * and the id of the one confirmation request currently shown. view combines these with the
 * SnapshotStore into one View, which canOpen, action and the screens read. handshake, disconnected
 * and tick reset or close whatever that view no longer supports, and each inbound handler re-posts
 * itself through client.execute when client.method_18854() is false.
 */
package nn.nexora.cosmetic.client.menu;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_437;

import nn.nexora.cosmetic.client.menu.model.MenuManifest;
import nn.nexora.cosmetic.client.menu.network.ConfirmationProtocol;
import nn.nexora.cosmetic.client.menu.network.FabricMenuBridge;
import nn.nexora.cosmetic.client.menu.screen.CosmeticMenuScreen;
import nn.nexora.cosmetic.client.menu.screen.MenuConfirmationScreen;
import nn.nexora.cosmetic.client.menu.state.MenuStore;
import nn.nexora.cosmetic.client.menu.state.OptimisticLoadout;
import nn.nexora.cosmetic.client.model.CatalogItem;
import nn.nexora.cosmetic.client.model.CosmeticSlot;
import nn.nexora.cosmetic.client.model.CosmeticSnapshot;
import nn.nexora.cosmetic.client.model.PlayerAppearance;
import nn.nexora.cosmetic.client.network.protocol.HandshakeProtocol;
import nn.nexora.cosmetic.client.render.AppearanceRenderController;
import nn.nexora.cosmetic.client.state.SnapshotStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns cosmetic menu state, optimistic loadout changes, and the Fabric channel/screen wiring.
 */
public final class CosmeticMenuController {
    private static final Logger LOGGER = LoggerFactory.getLogger("NexoraCosmetic/Menu");
    private static final String EQUIP_ACTION = "nxcosmetic:equip";
    private static final String UNEQUIP_ACTION = "nxcosmetic:unequip";
    /**
     * Spacing for actions other than the built-in equip and unequip; action sets
     * nextCustomActionNanos to now plus this, so a second custom action within 350 ms is refused.
     */
    private static final long CUSTOM_ACTION_COOLDOWN_NANOS = Duration.ofMillis(350).toNanos();
    private static final class_304.class_11900 KEY_CATEGORY = class_304.class_11900.method_74698(class_2960.method_60655("nxcosmetic", "cosmetic"));

    private final SnapshotStore snapshots;
    private final AppearanceRenderController renderer;
    private final FabricMenuBridge network = new FabricMenuBridge();
    private final MenuStore store = new MenuStore();
    private final OptimisticLoadout optimisticLoadout = new OptimisticLoadout();
    private final InventoryMenuShortcut inventoryShortcut = new InventoryMenuShortcut(this);
    private class_304 openKey;
    /**
     * System.nanoTime deadline checked only for custom actions; disconnected resets it to 0.
     */
    private long nextCustomActionNanos;
    /**
     * Request id of the confirmation screen opened last, or null; confirmationResponse and tick
     * compare against it so a stale screen can neither answer nor stay open.
     */
    private UUID activeConfirmation;

    public CosmeticMenuController(SnapshotStore snapshots, AppearanceRenderController renderer) {
        this.snapshots = Objects.requireNonNull(snapshots, "snapshots");
        this.renderer = Objects.requireNonNull(renderer, "renderer");
    }

    public void install() {
        // Frame and confirmation payloads arrive through these two callbacks, which may run off
        // the client thread.
        network.register(this::receivedFrame, this::receivedConfirmation);
        inventoryShortcut.install();
        // openKey is assigned before tick is registered on the next line, so tick never reads it
        // as null.
        openKey = KeyBindingHelper.registerKeyBinding(new class_304("key.nxcosmetic.cosmetic_menu", 75, KEY_CATEGORY));
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
    }

    public void handshake(HandshakeProtocol.AdapterMessage message, class_310 client) {
        // Re-runs itself through client.execute so the store and confirmation state are only
        // changed from there.
        if (!client.method_18854()) { client.execute(() -> handshake(message, client)); return; }
        if (message instanceof HandshakeProtocol.BootstrapTicket ticket) {
            // A new ticket drops any confirmation and pending equip echoes from the previous
            // session before the new session id is stored.
            closeConfirmation(client);
            optimisticLoadout.clear();
            store.beginSession(ticket.sessionId());
        }
        else if (message instanceof HandshakeProtocol.AdapterError) {
            // After an adapter error the store is cleared, so view turns empty and the next tick
            // closes an open menu screen.
            closeConfirmation(client);
            optimisticLoadout.clear();
            store.clear();
        }
    }

    public void disconnected(class_310 client) {
        if (!client.method_18854()) { client.execute(() -> disconnected(client)); return; }
        closeConfirmation(client);
        store.clear();
        optimisticLoadout.clear();
        nextCustomActionNanos = 0L;
    }

    /** Captures a coherent menu snapshot, or empty while the session, manifest or own appearance is missing. */
    public Optional<View> view(class_310 client) {
        // Any of these being unavailable yields empty, which canOpen and tick treat as "menu
        // cannot be shown".
        if (client.field_1724 == null || client.method_1562() == null || !network.canSendActions()) return Optional.empty();
        CosmeticSnapshot snapshot = snapshots.snapshot();
        if (!snapshot.online()) return Optional.empty();
        MenuManifest manifest = store.manifest().orElse(null);
        UUID sessionId = store.sessionId().orElse(null);
        PlayerAppearance self = snapshot.players().get(client.field_1724.method_5667());
        // The session id and manifest come from the store and the player's own appearance from the
        // snapshot; all three are required.
        if (manifest == null || sessionId == null) return Optional.empty();
        if (self == null) return Optional.empty();
        // The displayed loadout is taken from optimisticLoadout at this moment and copied by View,
        // so a View does not follow later changes.
        return Optional.of(new View(sessionId, manifest, snapshot, self,
                optimisticLoadout.displayed(self, System.nanoTime())));
    }

    /** Renderer used for menu previews. */
    public AppearanceRenderController renderer() { return renderer; }

    /** State check for entry points that show themselves only when the menu can open. */
    boolean canOpen(class_310 client) { return view(client).isPresent(); }

    /** Opens the menu screen if a view is available. */
    boolean open(class_310 client, class_437 returnTo) {
        if (!canOpen(client)) return false;
        client.method_1507(new CosmeticMenuScreen(this, returnTo));
        return true;
    }

    /** Sends a manifest-bound action, immediate equipment echo, and generic cooldown/lockout. */
    public boolean action(CatalogItem item, String actionId) {
        class_310 client = class_310.method_1551();
        View view = view(client).orElse(null);
        long now = System.nanoTime();
        if (view == null) return false;
        MenuManifest.Card card = view.manifest().card(item.id());
        MenuManifest.CardState state = view.state(item);
        MenuManifest.Button button = card.button(state);
        // The action must match the manifest button for the item's current state; for example, an
        // equip id on a LOCKED card is refused unless that card's locked button carries the same
        // id.
        if (!card.visible() || !button.interactive() || !button.actionId().orElse("").equals(actionId)) return false;
        // An equip or unequip id only counts as built-in when the state fits; equip on an EQUIPPED
        // card falls through as a custom action and gets the cooldown.
        boolean equip = EQUIP_ACTION.equals(actionId) && state == MenuManifest.CardState.OWNED;
        boolean unequip = UNEQUIP_ACTION.equals(actionId) && state == MenuManifest.CardState.EQUIPPED;
        boolean builtInLoadoutAction = equip || unequip;
        // Because && binds tighter than ||, these are two separate gates: built-in actions wait
        // while their slot has a pending change, custom actions wait for the cooldown deadline.
        if (builtInLoadoutAction && optimisticLoadout.pending(item.slot(), now)
                || !builtInLoadoutAction && now < nextCustomActionNanos) return false;
        try {
            // Sending comes first; if it throws, no optimistic change is recorded and no cooldown
            // starts.
            network.send(view.sessionId(), view.manifest().revision(), item.id(), actionId);
            // The pending change is recorded against the appearance revision seen when it was
            // sent.
            if (equip) optimisticLoadout.equip(item.slot(), item.id(), view.self().revision(), now);
            else if (unequip) optimisticLoadout.unequip(item.slot(), view.self().revision(), now);
            else nextCustomActionNanos = now + CUSTOM_ACTION_COOLDOWN_NANOS;
            return true;
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not send cosmetic menu action", exception);
            return false;
        }
    }

    /** Answers a confirmation; only the currently open request in the active session may answer. */
    public boolean confirmationResponse(UUID requestId, ConfirmationProtocol.Choice choice) {
        UUID sessionId = store.sessionId().orElse(null);
        // Only the request currently shown in a live session can be answered, and only while the
        // bridge allows confirmation responses.
        if (sessionId == null || !Objects.equals(activeConfirmation, requestId) || !network.canSendConfirmationResponses()) return false;
        try {
            network.sendConfirmation(sessionId, requestId, choice);
            // Cleared on success and on failure alike, so each request gets one answer attempt,
            // and tick then closes its screen because the ids no longer match.
            activeConfirmation = null;
            return true;
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not send cosmetic confirmation response", exception);
            activeConfirmation = null;
            return false;
        }
    }

    /** Hands a manifest frame to the store on the client thread. */
    private void receivedFrame(byte[] payload, class_310 client) {
        // The deferred call gets its own copy of the array, so later changes to the caller's
        // buffer cannot reach the parse.
        if (!client.method_18854()) { byte[] copy = payload.clone(); client.execute(() -> receivedFrame(copy, client)); return; }
        // A bad frame is dropped and logged on one line.
        try { store.receive(payload); }
        catch (IOException | RuntimeException exception) { LOGGER.warn("Rejected cosmetic menu manifest: {}", safeMessage(exception)); }
    }

    private void receivedConfirmation(byte[] payload, class_310 client) {
        if (!client.method_18854()) { byte[] copy = payload.clone(); client.execute(() -> receivedConfirmation(copy, client)); return; }
        try {
            ConfirmationProtocol.Frame frame = ConfirmationProtocol.frame(payload);
            UUID sessionId = store.sessionId().orElse(null);
            // Frames for another session, or arriving while responses cannot be sent, are ignored.
            if (sessionId == null || !sessionId.equals(frame.sessionId()) || !network.canSendConfirmationResponses()) return;
            if (frame instanceof ConfirmationProtocol.Close close) {
                // A Close acts only on the active request, and closes the screen only if that
                // screen shows the same request.
                if (Objects.equals(activeConfirmation, close.requestId())) {
                    activeConfirmation = null;
                    if (client.field_1755 instanceof MenuConfirmationScreen screen
                            && screen.requestId().equals(close.requestId())) screen.closeFromServer();
                }
                return;
            }
            // Any frame that is not a Close is cast to Open; another subtype throws
            // ClassCastException, which the catch below logs.
            ConfirmationProtocol.Open open = (ConfirmationProtocol.Open) frame;
            class_437 parent = client.field_1755;
            // A new request replaces a shown confirmation rather than stacking on it, and the new
            // screen returns to the previous one's parent.
            if (parent instanceof MenuConfirmationScreen previous) {
                parent = previous.returnToScreen();
                previous.replaced();
            }
            activeConfirmation = open.requestId();
            client.method_1507(new MenuConfirmationScreen(this, open, parent));
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Rejected cosmetic confirmation: {}", safeMessage(exception));
        }
    }

    /**
     * Per-tick upkeep: handles the open key and closes menu or confirmation screens whose view,
     * session or request is no longer valid.
     */
    private void tick(class_310 client) {
        inventoryShortcut.tick(client);
        while (openKey.method_1436()) if (client.field_1755 == null) open(client, null);
        // Closes the menu screen as soon as view becomes empty, for example after disconnect or a
        // missing manifest.
        if (client.field_1755 instanceof CosmeticMenuScreen && view(client).isEmpty()) client.method_1507(null);
        // Closes a confirmation screen whose request is no longer the active one or whose session
        // has ended.
        if (client.field_1755 instanceof MenuConfirmationScreen screen
                && (!Objects.equals(activeConfirmation, screen.requestId()) || store.sessionId().isEmpty())) screen.closeFromServer();
    }

    private void closeConfirmation(class_310 client) {
        activeConfirmation = null;
        if (client.field_1755 instanceof MenuConfirmationScreen screen) screen.closeFromServer();
    }

    /** Flattens and truncates exception messages for single-line log output. */
    private static String safeMessage(Throwable failure) {
        String message = failure.getMessage();
        // For example "bad\nframe" becomes "bad frame", and a 300-character message is cut to its
        // first 200 characters.
        if (message == null || message.isBlank()) return "invalid message";
        message = message.replaceAll("[\\r\\n\\t]", " ");
        return message.length() > 200 ? message.substring(0, 200) : message;
    }

    /** Menu facts captured together at one moment. */
    public record View(
            UUID sessionId,
            MenuManifest manifest,
            CosmeticSnapshot snapshot,
            PlayerAppearance self,
            Map<CosmeticSlot, String> displayedLoadout
    ) {
        /**
         * Map.copyOf makes the loadout unmodifiable and rejects null keys and values.
         */
        public View { displayedLoadout = Map.copyOf(displayedLoadout); }
        public MenuManifest.CardState state(CatalogItem item) {
            // The state is read from the displayed loadout, so an equip that was just sent already
            // shows as EQUIPPED; otherwise the entitlements decide between OWNED and LOCKED.
            if (item.id().equals(displayedLoadout.get(item.slot()))) return MenuManifest.CardState.EQUIPPED;
            return self.entitlements().contains(item.id()) ? MenuManifest.CardState.OWNED : MenuManifest.CardState.LOCKED;
        }
    }
}
