/*
 * Tests VerifiedAssetStore against a local HTTP server that counts requests. The server returns
 * the real crown.png bytes at /good.png and a tampered copy at every other path. The descriptor
 * always carries the hash and size of the real bytes, so a tampered download must be rejected with
 * nothing written. A good download must land under nxcosmetic/assets/<sha> in the game directory.
 */
package nn.nexora.cosmetic.client.asset;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import nn.nexora.cosmetic.client.model.AssetDescriptor;
import nn.nexora.cosmetic.client.model.AssetRole;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VerifiedAssetStoreTest {
    @TempDir
    Path gameDir;
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private byte[] png;
    private String sha;

    @BeforeEach
    void serve() throws Exception {
        // This is set before any store is built, so the cache directory falls inside the per-test
        // temp directory.
        System.setProperty("host.gameDir", gameDir.toString());
        try (InputStream in = getClass().getResourceAsStream("/hostdata/assets/crown.png")) {
            png = in.readAllBytes();
        }
        sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
        byte[] tampered = png.clone();
        // Flipping one bit of the last byte keeps the length equal to the declared size, so only
        // the hash check can tell the two copies apart.
        tampered[tampered.length - 1] ^= 1;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = exchange.getRequestURI().getPath().equals("/good.png") ? png : tampered;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private Path fetch(String name) throws Exception {
        URI uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name);
        AssetDescriptor asset = new AssetDescriptor(AssetRole.TEXTURE, uri, sha, "image/png", png.length);
        // A failed fetch surfaces here as an ExecutionException thrown from get.
        return new VerifiedAssetStore().texture(asset, 1).get(10, TimeUnit.SECONDS);
    }

    @Test
    void refusesBytesThatDoNotMatchTheirHash() {
        assertThrows(ExecutionException.class, () -> fetch("bad.png"));
        // One request shows the bad bytes were not retried, and the missing file shows they never
        // reached the cache.
        assertEquals(1, requests.get());
        assertFalse(Files.exists(gameDir.resolve("nxcosmetic/assets/" + sha)));
    }

    @Test
    void cachesByHashAcrossStartsAndFetchesACorruptedCopyAgain() throws Exception {
        Path cached = fetch("good.png");
        assertEquals(gameDir.resolve("nxcosmetic/assets/" + sha).toAbsolutePath(), cached.toAbsolutePath());
        assertArrayEquals(png, Files.readAllBytes(cached));
        // The second fetch is served from disk, so the request count stays at one.
        assertEquals(cached, fetch("good.png"));
        assertEquals(1, requests.get());

        byte[] corrupted = png.clone();
        corrupted[0] ^= 1;
        // The corrupted cache file no longer matches its hash, so the next fetch downloads again
        // and writes the good bytes back.
        Files.write(cached, corrupted);
        assertEquals(cached, fetch("good.png"));
        assertEquals(2, requests.get());
        assertArrayEquals(png, Files.readAllBytes(cached));
    }
}
