/*
 * Resolves an asset descriptor to a local file whose length and SHA-256 match the descriptor, and
 * fetches bytes only when no cached copy passes that check. All requests for one hash share a
 * single future in inFlight until it settles. The pipeline runs cached on the worker pool, then
 * the fetcher chosen by the constructor, then store, which writes through a temporary file and an
 * atomic move. texture returns that path after checking its frame count. model reads the verified
 * file as UTF-8 and passes it to AccessoryModel.parseSource.
 */
package nn.nexora.cosmetic.client.asset;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;

import nn.nexora.cosmetic.client.model.AssetDescriptor;
import nn.nexora.cosmetic.client.network.protocol.AssetTransferClient;
import nn.nexora.cosmetic.render.model.AccessoryModel;

/**
 * Downloads assets, checks their size and SHA-256, and keeps them in a cache folder named by hash.
 * A cached file is used only while its hash still matches; one download per hash runs at a time.
 */
public final class VerifiedAssetStore {
    /**
     * Shared by every instance. The threads are daemons, so pending cache reads, hashing or writes
     * do not keep the JVM alive, and at most two such tasks run at once.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "Nexora Cosmetic Assets");
        thread.setDaemon(true);
        return thread;
    });
    private final Function<AssetDescriptor, CompletableFuture<byte[]>> fetcher;
    private final Path cache = FabricLoader.getInstance().getGameDir().resolve("nxcosmetic").resolve("assets");
    /**
     * Keyed by hash rather than by descriptor, so two descriptors with the same hash share one
     * download. An entry lasts only until its pipeline completes.
     */
    private final Map<String, CompletableFuture<Path>> inFlight = new ConcurrentHashMap<>();

    /** Fetches over HTTP from each descriptor's URI. */
    public VerifiedAssetStore() {
        // Redirects are not followed, so a 3xx reply reaches download as a non-200 status and
        // fails there.
        HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER).build();
        this.fetcher = asset -> download(http, asset);
    }

    /** Fetches over the game connection. */
    public VerifiedAssetStore(AssetTransferClient transfer) {
        Objects.requireNonNull(transfer, "transfer");
        // The transfer is asked for the bytes by hash and expected size. Its result still goes
        // through the same size and hash checks in store as an HTTP body.
        this.fetcher = asset -> transfer.fetch(asset.sha256(), asset.byteSize());
    }

    public CompletableFuture<Path> texture(AssetDescriptor asset, int frames) {
        // A frame count below one fails the returned future instead of throwing, so callers see
        // every error the same way.
        if (frames < 1) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("frames must be positive"));
        }
        return verified(asset);
    }

    public CompletableFuture<AccessoryModel.Source> model(AssetDescriptor asset) {
        return verified(asset).thenApplyAsync(path -> {
            try {
                return AccessoryModel.parseSource(Files.readString(path, StandardCharsets.UTF_8));
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, WORKERS);
    }

    private CompletableFuture<Path> verified(AssetDescriptor asset) {
        Objects.requireNonNull(asset, "asset");
        CompletableFuture<Path> created = new CompletableFuture<>();
        // putIfAbsent checks and inserts in one atomic step. Only the caller whose future went in
        // starts the pipeline, and a concurrent caller for the same hash gets that same future
        // back.
        CompletableFuture<Path> running = inFlight.putIfAbsent(asset.sha256(), created);
        if (running != null) {
            return running;
        }
        // The cache check runs on a worker because it reads and hashes the whole file. A null path
        // means there is no usable copy, so the fetcher runs and its bytes go to store, again on a
        // worker.
        CompletableFuture.supplyAsync(() -> cached(asset), WORKERS)
                .thenCompose(path -> path != null ? CompletableFuture.completedFuture(path)
                        : fetcher.apply(asset).thenApplyAsync(bytes -> store(asset, bytes), WORKERS))
                .whenComplete((path, failure) -> {
                    // The two-argument remove drops the entry only if it still holds this call's
                    // future. It runs before the future completes, so a caller that asks again
                    // after completion starts a new pipeline.
                    inFlight.remove(asset.sha256(), created);
                    if (failure != null) {
                        created.completeExceptionally(failure);
                    } else {
                        created.complete(path);
                    }
                });
        return created;
    }

    private Path cached(AssetDescriptor asset) {
        Path file = cache.resolve(asset.sha256());
        try {
            // A file is reused only if it exists, has the declared length and hashes to the
            // declared value. Size is checked first, so a file of the wrong length is dropped
            // without being read. Any other file is deleted and fetched again, for example a
            // 10-byte file for a 12-byte descriptor.
            if (Files.isRegularFile(file) && Files.size(file) == asset.byteSize()
                    && sha256(Files.readAllBytes(file)).equals(asset.sha256())) {
                return file;
            }
            Files.deleteIfExists(file);
            return null;
        } catch (IOException exception) {
            throw new CompletionException(exception);
        }
    }

    private Path store(AssetDescriptor asset, byte[] bytes) {
        try {
            // Size and hash are checked before anything touches disk, so bytes that fail either
            // check never replace a cached file.
            if (bytes.length != asset.byteSize()) {
                throw new IOException("asset size does not match its descriptor");
            }
            if (!sha256(bytes).equals(asset.sha256())) {
                throw new IOException("asset hash does not match its descriptor");
            }
            Files.createDirectories(cache);
            // The temporary file sits in the same folder, which keeps the move on one file store
            // as ATOMIC_MOVE requires. Readers of cache/<sha256> see either the old file or the
            // complete new one.
            Path temporary = Files.createTempFile(cache, asset.sha256(), ".tmp");
            try {
                Files.write(temporary, bytes);
                return Files.move(temporary, cache.resolve(asset.sha256()),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move the temporary file is gone and this does nothing. After
                // a failed write or move it removes the leftover.
                Files.deleteIfExists(temporary);
            }
        } catch (IOException exception) {
            throw new CompletionException(exception);
        }
    }

    private static CompletableFuture<byte[]> download(HttpClient http, AssetDescriptor asset) {
        HttpRequest request = HttpRequest.newBuilder(asset.uri()).timeout(Duration.ofSeconds(30)).GET().build();
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream()).thenApplyAsync(response -> {
            try (InputStream body = response.body()) {
                // Any status other than 200, redirects included, fails with that status in the
                // message.
                if (response.statusCode() != 200) {
                    throw new IOException("asset download failed with HTTP " + response.statusCode());
                }
                // One byte past the declared size is read, so an oversized body fails the size check.
                return body.readNBytes((int) Math.min(asset.byteSize() + 1, Integer.MAX_VALUE - 8));
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        }, WORKERS);
    }

    private static String sha256(byte[] bytes) {
        try {
            // HexFormat.of() produces lowercase hex, so a descriptor hash written in uppercase
            // never compares equal and its asset fails verification.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
