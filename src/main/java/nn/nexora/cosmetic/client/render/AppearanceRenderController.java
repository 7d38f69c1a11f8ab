/*
 * Keeps each player's rendered cosmetic loadout, and single-item previews, in step with the latest
 * snapshot. Asset preparation runs asynchronously, and every result is published on the client
 * thread. A snapshot change triggers reconcile, which compares each player's desired slot map with
 * the stored entry's build key. It starts a build when they differ, or when a failed entry's retry
 * time has passed. Builds fetch texture and model files through the asset store and then
 * materialize them into RenderAssetRegistry resources. Each request draws a number from one shared
 * counter, and a completion whose number no longer matches the stored entry is discarded; a tick
 * hook demotes entries whose GPU resources failed and re-runs reconcile once a failed entry's wait
 * is over.
 */
package nn.nexora.cosmetic.client.render;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import nn.nexora.cosmetic.client.asset.VerifiedAssetStore;
import nn.nexora.cosmetic.client.model.AssetDescriptor;
import nn.nexora.cosmetic.client.model.AssetRole;
import nn.nexora.cosmetic.client.model.CatalogItem;
import nn.nexora.cosmetic.client.model.CosmeticKind;
import nn.nexora.cosmetic.client.model.CosmeticOptions;
import nn.nexora.cosmetic.client.model.CosmeticSlot;
import nn.nexora.cosmetic.client.model.CosmeticSnapshot;
import nn.nexora.cosmetic.client.model.PlayerAppearance;
import nn.nexora.cosmetic.client.network.http.NetworkException;
import nn.nexora.cosmetic.client.state.SnapshotStore;
import nn.nexora.cosmetic.render.AccessoryInstance;
import nn.nexora.cosmetic.render.BodyAnchor;
import nn.nexora.cosmetic.render.PlayerLoadout;
import nn.nexora.cosmetic.render.PlayerLoadouts;
import nn.nexora.cosmetic.render.RenderAssetRegistry;
import nn.nexora.cosmetic.render.RenderAssetState;
import nn.nexora.cosmetic.render.VisibilityRule;
import nn.nexora.cosmetic.render.model.AccessoryModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppearanceRenderController {
    private static final Logger LOGGER = LoggerFactory.getLogger("NexoraCosmetic/Renderer");
    /**
     * Failed builds and previews wait this long before another attempt. Retry times are absolute
     * System.nanoTime values, compared with the current nanoTime.
     */
    private static final long RETRY_NANOS = Duration.ofSeconds(5).toNanos();

    private final SnapshotStore snapshots;
    private final VerifiedAssetStore assets;
    /**
     * Maps a player id to that player's latest build entry. Reconcile, the tick hook and build
     * completions write it from the client thread, and loadoutFor reads it.
     */
    private final Map<UUID, RenderEntry> rendered = new HashMap<>();
    /**
     * Maps a catalog item id to its preview entry. Reconcile removes entries whose id is no longer
     * in the catalog.
     */
    private final Map<String, PreviewEntry> previews = new HashMap<>();
    /**
     * Player builds and previews share this counter, so every started request gets a distinct
     * increasing number. Completion handlers compare that number with the stored entry.
     */
    private final AtomicLong buildSequence = new AtomicLong();

    public AppearanceRenderController(SnapshotStore snapshots) {
        this(snapshots, new VerifiedAssetStore());
    }

    public AppearanceRenderController(SnapshotStore snapshots, VerifiedAssetStore assets) {
        this.snapshots = snapshots;
        this.assets = assets;
    }

    /**
     * Hooks the controller into three places: the loadout provider, the snapshot observer and the
     * end-of-tick retry check.
     */
    public void install() {
        PlayerLoadouts.install(this::loadoutFor);
        snapshots.observe(this::scheduleReconcile);
        ClientTickEvents.END_CLIENT_TICK.register(ignored -> retryFailedBuilds());
    }

    /**
     * Returns a ready loadout, loading or failed, and never blocks. An existing entry is reused
     * only when its item equals the requested one. Otherwise a new build starts and loading is
     * returned; a build also starts once a failed entry's retry time has passed. The thread check
     * exists because previews is a plain HashMap that is mutated here.
     */
    public Preview preview(CatalogItem item) {
        class_310 client = class_310.method_1551();
        if (!client.method_18854()) {
            throw new IllegalStateException("cosmetic previews must be requested on the client thread");
        }
        CatalogItem checked = Objects.requireNonNull(item, "item");
        PreviewEntry current = previews.get(checked.id());
        long now = System.nanoTime();
        if (current != null && current.item().equals(checked)) {
            // A READY preview still depends on GPU state. Any registry state other than READY or
            // LOADING turns the entry into a failed one with a fresh five-second wait.
            if (current.phase() == Phase.READY) {
                RenderAssetState state = RenderAssetRegistry.state(current.loadout());
                if (state == RenderAssetState.READY) return Preview.ready(current.loadout());
                if (state == RenderAssetState.LOADING) return Preview.loading();
                previews.put(checked.id(), PreviewEntry.failed(checked, current.sequence(), now + RETRY_NANOS));
                return Preview.failed();
            }
            // Pending entries keep reporting loading, and failed entries report failed until
            // retryAtNanos. After that time, control falls through to a rebuild.
            if (current.phase() == Phase.PENDING || now < current.retryAtNanos()) {
                return current.phase() == Phase.PENDING ? Preview.loading() : Preview.failed();
            }
        }

        // Reaching here with an unequal item under the same id also supersedes the older request,
        // because its sequence no longer matches.
        long sequence = buildSequence.incrementAndGet();
        previews.put(checked.id(), PreviewEntry.pending(checked, sequence));
        // The completion is handed back to the client thread, so finishPreview mutates previews
        // there and may call RenderAssetRegistry.
        prepareItem(checked).whenComplete((prepared, exception) -> client.execute(() ->
                finishPreview(checked, sequence, prepared, exception)));
        return Preview.loading();
    }

    /**
     * Players with no entry get the empty loadout. Pending entries also carry EMPTY, and failed
     * entries carry whatever partial loadout was stored.
     */
    private PlayerLoadout loadoutFor(UUID playerId) {
        RenderEntry entry = rendered.get(playerId);
        return entry == null ? PlayerLoadout.EMPTY : entry.loadout();
    }

    /**
     * The callback's argument is ignored and the store is re-read inside reconcile. A deferred run
     * therefore uses the newest snapshot, not the one that triggered it.
     */
    private void scheduleReconcile(CosmeticSnapshot ignored) {
        class_310 client = class_310.method_1551();
        if (client.method_18854()) {
            reconcile(snapshots.snapshot());
        } else {
            client.execute(() -> reconcile(snapshots.snapshot()));
        }
    }

    private void retryFailedBuilds() {
        long now = System.nanoTime();
        // Example: a READY entry whose registry state has become FAILED is replaced by a FAILED
        // entry. That entry holds the empty loadout and a retry time five seconds from now.
        rendered.replaceAll((playerId, entry) -> {
            if (entry.phase() == Phase.READY && RenderAssetRegistry.state(entry.loadout()) == RenderAssetState.FAILED) {
                LOGGER.warn("Cosmetic GPU resources failed for {}; rebuilding in 5 seconds", playerId);
                return RenderEntry.failed(entry.key(), entry.sequence(), PlayerLoadout.EMPTY, now + RETRY_NANOS);
            }
            return entry;
        });
        // Reconcile runs at most once per tick. It only rebuilds entries whose key changed or
        // whose retry is due, so other players are untouched.
        if (rendered.values().stream().anyMatch(entry ->
                entry.phase() == Phase.FAILED && now >= entry.retryAtNanos())) {
            reconcile(snapshots.snapshot());
        }
    }

    private void reconcile(CosmeticSnapshot snapshot) {
        // Players and previews missing from the new snapshot are dropped. A build still in flight
        // for them then finds no entry and is discarded.
        rendered.keySet().removeIf(playerId -> !snapshot.players().containsKey(playerId));
        previews.keySet().removeIf(id -> !snapshot.catalog().containsKey(id));
        long now = System.nanoTime();
        for (PlayerAppearance player : snapshot.players().values()) {
            DesiredPlayer desired = desiredPlayer(player, snapshot.catalog());
            RenderEntry current = rendered.get(player.playerId());
            // An unchanged key is skipped while the entry is pending, ready or still waiting to
            // retry. A changed key, or a failed entry past its retry time, starts a new build.
            if (current != null && current.key().equals(desired.key())
                    && (current.phase() != Phase.FAILED || now < current.retryAtNanos())) {
                continue;
            }
            long sequence = buildSequence.incrementAndGet();
            // An empty slot map needs no assets, so it becomes READY immediately without any
            // asynchronous work.
            if (desired.loadout().isEmpty()) {
                rendered.put(player.playerId(), RenderEntry.ready(desired.key(), sequence, PlayerLoadout.EMPTY));
                continue;
            }
            // The pending entry holds EMPTY, so the player shows no cosmetics until this build
            // finishes, even if an older loadout was ready.
            rendered.put(player.playerId(), RenderEntry.pending(desired.key(), sequence));
            prepare(desired).whenComplete((prepared, exception) -> class_310.method_1551().execute(() ->
                    finishBuild(player.playerId(), desired.key(), sequence, prepared, exception)));
        }
    }

    private void finishPreview(CatalogItem item, long sequence, PreparedItem prepared, Throwable failure) {
        PreviewEntry current = previews.get(item.id());
        // Results of a superseded request are dropped.
        if (current == null || current.sequence() != sequence || !current.item().equals(item)) return;
        if (failure == null) {
            try {
                // A preview is materialized as a one-item player with no earlier failures. If it
                // fails, only the first failure is kept as the cause.
                MaterializedPlayer materialized = materialize(new PreparedPlayer(List.of(prepared), List.of()));
                if (materialized.failures().isEmpty()) {
                    previews.put(item.id(), PreviewEntry.ready(item, sequence, materialized.loadout()));
                    return;
                }
                failure = materialized.failures().getFirst().cause();
            } catch (RuntimeException exception) {
                failure = exception;
            }
        }
        // Failures from fetching and from materializing end up here. The entry becomes failed, and
        // preview() starts a rebuild once five seconds have passed.
        Throwable cause = NetworkException.unwrap(failure);
        previews.put(item.id(), PreviewEntry.failed(item, sequence, System.nanoTime() + RETRY_NANOS));
        LOGGER.warn("Could not prepare cosmetic preview {}: {}", item.id(), safeMessage(cause));
    }

    /**
     * Partial success keeps the items that did materialize. The entry is FAILED and holds that
     * partial loadout, so the player shows those items while the whole build is retried after the
     * wait.
     */
    private void finishBuild(UUID playerId, BuildKey key, long sequence, PreparedPlayer prepared, Throwable failure) {
        RenderEntry current = rendered.get(playerId);
        // Results of a superseded build are dropped.
        if (current == null || current.sequence() != sequence || !current.key().equals(key)) return;
        if (failure == null) {
            try {
                MaterializedPlayer materialized = materialize(prepared);
                if (materialized.failures().isEmpty()) {
                    rendered.put(playerId, RenderEntry.ready(key, sequence, materialized.loadout()));
                } else {
                    long retryAt = System.nanoTime() + RETRY_NANOS;
                    rendered.put(playerId, RenderEntry.failed(key, sequence, materialized.loadout(), retryAt));
                    for (ItemFailure itemFailure : materialized.failures()) {
                        LOGGER.warn("Skipping cosmetic {} for {}: {}",
                                itemFailure.cosmeticId(), playerId, safeMessage(itemFailure.cause()));
                    }
                }
                return;
            } catch (RuntimeException exception) {
                failure = exception;
            }
        }
        Throwable cause = NetworkException.unwrap(failure);
        rendered.put(playerId, RenderEntry.failed(key, sequence, PlayerLoadout.EMPTY, System.nanoTime() + RETRY_NANOS));
        LOGGER.warn("Could not prepare server cosmetics for {}: {}", playerId, safeMessage(cause));
    }

    /**
     * Starts one preparation per equipped slot, in slot order, and waits for all of them. Each
     * outcome is turned into a PreparedAttempt, so one bad item does not fail the combined future.
     * Example: CAPE and ACCESSORY slots whose accessory model fetch fails give a PreparedPlayer
     * holding the cape and one ItemFailure.
     */
    private CompletableFuture<PreparedPlayer> prepare(DesiredPlayer desired) {
        List<CompletableFuture<PreparedAttempt>> pending = new ArrayList<>();
        desired.loadout().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    // A slot whose id is missing from the catalog has no selected item. A selected
                    // item must also match both its slot and its id. Either mismatch becomes an
                    // already failed future.
                    CatalogItem item = desired.selected().get(entry.getKey());
                    CompletableFuture<PreparedItem> preparation = item == null
                            ? CompletableFuture.failedFuture(new IllegalStateException(
                            "loadout references a cosmetic missing from the catalog"))
                            : item.slot() != entry.getKey() || !item.id().equals(entry.getValue())
                                    ? CompletableFuture.failedFuture(new IllegalStateException(
                                    "loadout cosmetic does not match its catalog slot"))
                                    : prepareItem(item);
                    String cosmeticId = entry.getValue();
                    pending.add(preparation.handle((prepared, failure) -> failure == null
                            ? PreparedAttempt.success(prepared)
                            : PreparedAttempt.failed(cosmeticId, NetworkException.unwrap(failure))));
                });
        // Every handle stage is done before thenApply runs, so join returns at once, in the same
        // order the preparations were started.
        return CompletableFuture.allOf(pending.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> {
                    List<PreparedItem> items = new ArrayList<>();
                    List<ItemFailure> failures = new ArrayList<>();
                    for (CompletableFuture<PreparedAttempt> future : pending) {
                        PreparedAttempt attempt = future.join();
                        if (attempt.prepared() != null) items.add(attempt.prepared());
                        else failures.add(attempt.failure());
                    }
                    return new PreparedPlayer(items, failures);
                });
    }

    /**
     * Every kind needs a texture, and only accessories also need a model. For an accessory, the
     * texture and model are fetched together and combined. Exceptions thrown synchronously become
     * a failed future, so callers handle one failure path.
     */
    private CompletableFuture<PreparedItem> prepareItem(CatalogItem item) {
        try {
            AssetDescriptor texture = item.assets().get(AssetRole.TEXTURE);
            AssetDescriptor model = item.assets().get(AssetRole.MODEL);
            if (texture == null) {
                return CompletableFuture.failedFuture(
                        new IllegalStateException("renderable cosmetic has no texture"));
            }
            CompletableFuture<Path> preparedTexture =
                    assets.texture(texture, item.options().frames());
            if (item.kind() != CosmeticKind.ACCESSORY) {
                return preparedTexture.thenApply(path -> new PreparedItem(item, path, null));
            }
            if (model == null) {
                return CompletableFuture.failedFuture(
                        new IllegalStateException("accessory has no model"));
            }
            return preparedTexture.thenCombine(assets.model(model),
                    (path, modelSource) -> new PreparedItem(item, path, modelSource));
        } catch (RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }
    }

    /**
     * Calls RenderAssetRegistry, and both callers run it on the client thread. A later cape or
     * elytra item overwrites an earlier one, and other kinds are ignored. Exceptions for one item
     * become failures added after the ones carried in from preparation.
     */
    private MaterializedPlayer materialize(PreparedPlayer player) {
        class_2960 cape = null;
        class_2960 elytra = null;
        List<AccessoryInstance> accessories = new ArrayList<>();
        List<ItemFailure> failures = new ArrayList<>(player.failures());
        for (PreparedItem prepared : player.items()) {
            try {
                switch (prepared.item().kind()) {
                    case CAPE -> cape = texture(prepared);
                    case ELYTRA -> elytra = texture(prepared);
                    case ACCESSORY -> accessories.add(accessory(prepared));
                    default -> {
                    }
                }
            } catch (RuntimeException exception) {
                failures.add(new ItemFailure(prepared.item().id(), exception));
            }
        }
        return new MaterializedPlayer(PlayerLoadout.of(cape, elytra, accessories), failures);
    }

    /**
     * The registration key is built from the texture hash, the frame count and the ticks per
     * frame. The same file with different animation settings is therefore registered separately.
     */
    private class_2960 texture(PreparedItem prepared) {
        CosmeticOptions options = prepared.item().options();
        return RenderAssetRegistry.texture(
                textureKey(prepared.item()), prepared.textureFile(),
                options.frames(), options.ticksPerFrame());
    }

    private AccessoryInstance accessory(PreparedItem prepared) {
        CatalogItem item = prepared.item();
        CosmeticOptions options = item.options();
        AssetDescriptor textureAsset = item.requireAsset(AssetRole.TEXTURE);
        AssetDescriptor modelAsset = item.requireAsset(AssetRole.MODEL);
        class_2960 texture = texture(prepared);
        // The model key includes the texture hash and animation settings as well as the model
        // hash, because the registered model is given this texture's id. Example: four frames at
        // two ticks ends in "-f4-t2".
        String modelKey = "models/" + modelAsset.sha256() + '-' + textureAsset.sha256()
                + "-f" + options.frames() + "-t" + options.ticksPerFrame();
        AccessoryModel model = RenderAssetRegistry.model(
                modelKey, texture, prepared.modelSource());
        // valueOf throws IllegalArgumentException when BodyAnchor has no constant with the
        // attachment's name. materialize records that as this item's failure.
        BodyAnchor anchor = BodyAnchor.valueOf(options.attachment().name());
        CosmeticOptions.Offset offset = options.offset();
        return new AccessoryInstance(item.id(), item.displayName(), anchor, model,
                anchor.modelOffset(offset.x(), offset.y(), offset.z()),
                options.mirrored(), VisibilityRule.decode(options.flags()));
    }

    /**
     * Copies the player's slot map and pairs each slot with its catalog item when one exists. The
     * key holds both maps, so a rebuild happens when either the ids or the matched CatalogItem
     * values stop being equal.
     */
    private static DesiredPlayer desiredPlayer(PlayerAppearance player, Map<String, CatalogItem> catalog) {
        Map<CosmeticSlot, String> loadout = new EnumMap<>(CosmeticSlot.class);
        Map<CosmeticSlot, CatalogItem> selected = new EnumMap<>(CosmeticSlot.class);
        for (Map.Entry<CosmeticSlot, String> equipped : player.loadout().entrySet()) {
            loadout.put(equipped.getKey(), equipped.getValue());
            CatalogItem item = catalog.get(equipped.getValue());
            if (item != null) selected.put(equipped.getKey(), item);
        }
        Map<CosmeticSlot, String> immutableLoadout = Map.copyOf(loadout);
        Map<CosmeticSlot, CatalogItem> immutableSelected = Map.copyOf(selected);
        return new DesiredPlayer(immutableLoadout, immutableSelected,
                new BuildKey(immutableLoadout, immutableSelected));
    }

    private static String textureKey(CatalogItem item) {
        AssetDescriptor texture = item.requireAsset(AssetRole.TEXTURE);
        CosmeticOptions options = item.options();
        return "textures/" + texture.sha256() + "-f" + options.frames()
                + "-t" + options.ticksPerFrame();
    }

    /**
     * Produces a one-line log text: the failure plus its deepest cause. The cause is found by
     * following at most 12 getCause links and stopping at a self-reference. Carriage returns, line
     * breaks and tabs become spaces, and the text is cut to 700 characters.
     */
    private static String safeMessage(Throwable failure) {
        if (failure == null) return "unknown error";
        Throwable root = failure;
        for (int depth = 0; depth < 12 && root.getCause() != null && root.getCause() != root; depth++) {
            root = root.getCause();
        }
        String message = failure.toString() + (root == failure ? "" : " -> " + root);
        message = message.replaceAll("[\\r\\n\\t]", " ");
        return message.length() <= 700 ? message : message.substring(0, 700);
    }

    /**
     * Both entry kinds use Phase. PENDING and READY entries store a retry time of zero.
     */
    private enum Phase { PENDING, READY, FAILED }
    public enum PreviewStatus { LOADING, READY, FAILED }

    private record DesiredPlayer(Map<CosmeticSlot, String> loadout,
                                 Map<CosmeticSlot, CatalogItem> selected,
                                 BuildKey key) { }

    /**
     * The compact constructor copies both maps, so a key cannot change after it has been compared.
     */
    private record BuildKey(Map<CosmeticSlot, String> loadout,
                            Map<CosmeticSlot, CatalogItem> selected) {
        private BuildKey {
            loadout = Map.copyOf(loadout);
            selected = Map.copyOf(selected);
        }
    }

    /**
     * Rejects a null id or cause, so every logged failure has both.
     */
    private record ItemFailure(String cosmeticId, Throwable cause) {
        private ItemFailure {
            cosmeticId = Objects.requireNonNull(cosmeticId, "cosmeticId");
            cause = Objects.requireNonNull(cause, "cause");
        }
    }

    private record PreparedItem(CatalogItem item, Path textureFile,
                                AccessoryModel.Source modelSource) { }

    /**
     * Copies both lists, so neither can change after preparation finishes.
     */
    private record PreparedPlayer(List<PreparedItem> items, List<ItemFailure> failures) {
        private PreparedPlayer {
            items = List.copyOf(items);
            failures = List.copyOf(failures);
        }
    }

    /**
     * Exactly one component is non-null. The failure() factory carries the cosmetic id so the log
     * can name it.
     */
    private record PreparedAttempt(PreparedItem prepared, ItemFailure failure) {
        private static PreparedAttempt success(PreparedItem prepared) {
            return new PreparedAttempt(Objects.requireNonNull(prepared, "prepared"), null);
        }

        private static PreparedAttempt failed(String cosmeticId, Throwable failure) {
            return new PreparedAttempt(null, new ItemFailure(cosmeticId, failure));
        }
    }

    /**
     * The loadout is required, and the failures list is copied; it is empty only when every item
     * materialized.
     */
    private record MaterializedPlayer(PlayerLoadout loadout, List<ItemFailure> failures) {
        private MaterializedPlayer {
            loadout = Objects.requireNonNull(loadout, "loadout");
            failures = List.copyOf(failures);
        }
    }

    /**
     * retryAtNanos only matters in FAILED. The loadout is EMPTY while pending and may be partial
     * when failed.
     */
    private record RenderEntry(BuildKey key, PlayerLoadout loadout,
                               long sequence, Phase phase, long retryAtNanos) {
        private static RenderEntry pending(BuildKey key, long sequence) {
            return new RenderEntry(key, PlayerLoadout.EMPTY, sequence, Phase.PENDING, 0);
        }

        private static RenderEntry ready(BuildKey key, long sequence, PlayerLoadout loadout) {
            return new RenderEntry(key, loadout, sequence, Phase.READY, 0);
        }

        private static RenderEntry failed(BuildKey key, long sequence,
                                          PlayerLoadout loadout, long retryAtNanos) {
            return new RenderEntry(key, loadout, sequence, Phase.FAILED, retryAtNanos);
        }
    }

    /**
     * Keeps the requested item itself, not just its id, so preview() can spot a changed item under
     * the same id.
     */
    private record PreviewEntry(CatalogItem item, PlayerLoadout loadout,
                                long sequence, Phase phase, long retryAtNanos) {
        private static PreviewEntry pending(CatalogItem item, long sequence) {
            return new PreviewEntry(item, PlayerLoadout.EMPTY, sequence, Phase.PENDING, 0);
        }

        private static PreviewEntry ready(CatalogItem item, long sequence, PlayerLoadout loadout) {
            return new PreviewEntry(item, loadout, sequence, Phase.READY, 0);
        }

        private static PreviewEntry failed(CatalogItem item, long sequence, long retryAtNanos) {
            return new PreviewEntry(item, PlayerLoadout.EMPTY, sequence, Phase.FAILED, retryAtNanos);
        }
    }

    /**
     * Returned to callers of preview(). The loadout is EMPTY unless the status is READY.
     */
    public record Preview(PlayerLoadout loadout, PreviewStatus status) {
        public Preview {
            loadout = Objects.requireNonNull(loadout, "loadout");
            status = Objects.requireNonNull(status, "status");
        }
        private static Preview loading() { return new Preview(PlayerLoadout.EMPTY, PreviewStatus.LOADING); }
        private static Preview ready(PlayerLoadout loadout) { return new Preview(loadout, PreviewStatus.READY); }
        private static Preview failed() { return new Preview(PlayerLoadout.EMPTY, PreviewStatus.FAILED); }
    }
}
