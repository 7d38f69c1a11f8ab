/*
 * Sets up the client cosmetic features once, around one shared snapshot store that the session
 * coordinator, renderer and menu controller are all built on. Network and tick events are then
 * routed into these parts. Other code reads the current snapshot or subscribes to changes through
 * the singleton.
 */
package nn.nexora.cosmetic.client;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;

import nn.nexora.cosmetic.client.asset.VerifiedAssetStore;
import nn.nexora.cosmetic.client.menu.CosmeticMenuController;
import nn.nexora.cosmetic.client.model.CosmeticSnapshot;
import nn.nexora.cosmetic.client.network.http.BackendApiClient;
import nn.nexora.cosmetic.client.network.protocol.AssetTransferClient;
import nn.nexora.cosmetic.client.network.protocol.FabricHandshakeBridge;
import nn.nexora.cosmetic.client.render.AppearanceRenderController;
import nn.nexora.cosmetic.client.session.SessionCoordinator;
import nn.nexora.cosmetic.client.state.SnapshotStore;

public final class CosmeticClient {
    private static final CosmeticClient INSTANCE = new CosmeticClient();
    /**
     * Set by the first install call so later calls return early instead of registering every
     * listener again.
     */
    private final AtomicBoolean installed = new AtomicBoolean();
    private final SnapshotStore snapshots = new SnapshotStore();

    private CosmeticClient() {
    }

    public static CosmeticClient getInstance() {
        return INSTANCE;
    }

    public void install() {
        // compareAndSet lets only one caller see false and proceed, even when install runs on
        // several threads at once.
        if (!installed.compareAndSet(false, true)) {
            return;
        }
        FabricLoader loader = FabricLoader.getInstance();
        // The bridge receives the mod version, a fixed game version string, and whether a mod with
        // id "cosmetica" is loaded.
        FabricHandshakeBridge handshake = new FabricHandshakeBridge(
                modVersion(),
                "1.21.11",
                loader.isModLoaded("cosmetica"));
        SessionCoordinator sessions = new SessionCoordinator(new BackendApiClient(), handshake, snapshots);
        AssetTransferClient assetTransfer = new AssetTransferClient();
        AppearanceRenderController renderer = new AppearanceRenderController(
                snapshots,
                new VerifiedAssetStore(assetTransfer));
        renderer.install();
        CosmeticMenuController menus = new CosmeticMenuController(snapshots, renderer);
        menus.install();
        // Handshake messages reach the menu controller before the session coordinator.
        // Invalidations go to the sessions, and incoming asset data goes to the transfer client.
        handshake.register((message, client) -> {
            menus.handshake(message, client);
            sessions.received(message, client);
        }, sessions::invalidated, assetTransfer::receive);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> sessions.joined(client));
        // On disconnect the menus, sessions and asset transfer state are cleared in that order.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            menus.disconnected(client);
            sessions.disconnected(client);
            assetTransfer.reset();
        });
        ClientTickEvents.END_CLIENT_TICK.register(sessions::tick);
    }

    public CosmeticSnapshot snapshot() {
        return snapshots.snapshot();
    }

    public SnapshotStore.Subscription observe(Consumer<CosmeticSnapshot> observer) {
        return snapshots.observe(observer);
    }

    private static String modVersion() {
        // Uses the friendly version string of the "nxcosmetic" mod container, or "0.2.0-dev" if
        // that container is not found.
        return FabricLoader.getInstance().getModContainer("nxcosmetic")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("0.2.0-dev");
    }
}
