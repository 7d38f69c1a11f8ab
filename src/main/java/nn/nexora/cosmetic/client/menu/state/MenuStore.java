/*
 * Holds the menu manifest for one session and rebuilds new manifests from chunked, gzip-compressed
 * transfers. beginSession must run first: receive drops every frame while no session is set, and
 * any frame tagged with a different session. Chunks collect in a single in-progress assembly. Once
 * all of them arrive, the joined bytes are checked against the SHA-256 digest, expanded under size
 * limits, decoded and matched against the transfer's revision before they may replace the held
 * manifest. A manifest with an older revision never replaces a newer one.
 */
package nn.nexora.cosmetic.client.menu.state;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import nn.nexora.cosmetic.client.menu.model.MenuManifest;
import nn.nexora.cosmetic.client.menu.network.MenuProtocol;

/** Validates and reassembles compressed menu-manifest chunks for the current session. */
public final class MenuStore {
    private UUID expectedSession;
    private MenuManifest manifest;
    private Assembly assembly;

    public void beginSession(UUID sessionId) {
        // Starting a session drops both the manifest and any partial transfer from before.
        expectedSession = Objects.requireNonNull(sessionId, "sessionId");
        manifest = null;
        assembly = null;
    }

    public void clear() {
        expectedSession = null;
        manifest = null;
        assembly = null;
    }

    public Optional<UUID> sessionId() {
        return Optional.ofNullable(expectedSession);
    }

    public Optional<MenuManifest> manifest() {
        return Optional.ofNullable(manifest);
    }

    /** Frames for any other session are ignored. */
    public void receive(byte[] payload) throws IOException {
        MenuProtocol.Frame frame = MenuProtocol.frame(payload);
        if (expectedSession == null || !expectedSession.equals(frame.sessionId())) {
            return;
        }
        // A clear frame always drops the partial transfer, whatever its revision.
        if (frame instanceof MenuProtocol.Clear clear) {
            // A clear for an older revision keeps the current manifest.
            if (manifest == null || clear.revision() >= manifest.revision()) {
                // With revision 5 held, a clear for revision 5 or higher removes it.
                manifest = null;
            }
            assembly = null;
            return;
        }

        // Any frame that is not a clear is treated as a chunk.
        MenuProtocol.Chunk chunk = (MenuProtocol.Chunk) frame;
        // Chunks for an older revision than the held manifest are ignored, while chunks for the
        // same revision are still assembled.
        if (manifest != null && chunk.revision() < manifest.revision()) {
            return;
        }
        // Only one transfer is assembled at a time: a chunk whose session, revision, transfer id,
        // count, sizes or digest differ from the current assembly discards it and starts a new
        // one.
        if (assembly == null || !assembly.matches(chunk)) {
            assembly = new Assembly(chunk);
        }
        final byte[] compressed;
        try {
            compressed = assembly.accept(chunk);
        } catch (IOException exception) {
            // A chunk that fails the transfer drops it, so a resend starts fresh.
            assembly = null;
            throw exception;
        }
        // A null result means the transfer is still incomplete or the chunk repeated one already
        // held.
        if (compressed == null) {
            return;
        }
        Assembly completed = assembly;
        // The assembly is cleared before verifying, so a transfer that fails any later check is
        // not kept and a resend starts from nothing.
        assembly = null;
        if (!MessageDigest.isEqual(sha256(compressed), completed.digest)) {
            throw new IOException("menu manifest digest mismatch");
        }

        byte[] json = gunzip(compressed, completed.uncompressedLength);
        MenuManifest decoded = MenuManifest.decode(json);
        // The revision inside the decoded manifest must equal the one every chunk declared.
        if (decoded.revision() != completed.revision) {
            throw new IOException("menu manifest revision mismatch");
        }
        // An equal revision replaces the held manifest, so a resend of the current revision takes
        // effect.
        if (manifest == null || decoded.revision() >= manifest.revision()) {
            manifest = decoded;
        }
    }

    private static byte[] gunzip(byte[] compressed, int expectedLength) throws IOException {
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed));
                ByteArrayOutputStream output = new ByteArrayOutputStream(expectedLength)) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            // The size is checked while reading. With 1000 bytes declared, a stream yielding 1200
            // fails on the read that passes 1000, before the excess is buffered, and one that ends
            // at 900 fails the exact-size check after the loop.
            while ((read = gzip.read(buffer)) != -1) {
                total += read;
                // Hard cap of 2 MiB on the expanded manifest.
                if (total > expectedLength || total > MenuProtocol.MAX_MANIFEST_BYTES) {
                    throw new IOException("menu manifest expands beyond its declared size");
                }
                output.write(buffer, 0, read);
            }
            if (total != expectedLength) {
                throw new IOException("menu manifest expanded size mismatch");
            }
            return output.toByteArray();
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Collects the chunks of one transfer, keyed by the metadata of its first chunk, and joins
     * them in index order once all of them have arrived.
     */
    private static final class Assembly {
        private final UUID sessionId;
        private final long revision;
        private final UUID transferId;
        private final int count;
        private final int compressedLength;
        private final int uncompressedLength;
        private final byte[] digest;
        private final byte[][] chunks;
        private int received;
        private int receivedBytes;

        private Assembly(MenuProtocol.Chunk first) {
            sessionId = first.sessionId();
            revision = first.revision();
            transferId = first.transferId();
            count = first.count();
            compressedLength = first.compressedLength();
            uncompressedLength = first.uncompressedLength();
            digest = first.digest();
            chunks = new byte[count][];
        }

        private boolean matches(MenuProtocol.Chunk chunk) {
            return sessionId.equals(chunk.sessionId())
                    && revision == chunk.revision()
                    && transferId.equals(chunk.transferId())
                    && count == chunk.count()
                    && compressedLength == chunk.compressedLength()
                    && uncompressedLength == chunk.uncompressedLength()
                    && Arrays.equals(digest, chunk.digest());
        }

        private byte[] accept(MenuProtocol.Chunk chunk) throws IOException {
            if (!matches(chunk)) {
                throw new IOException("menu chunks have inconsistent metadata");
            }
            byte[] data = chunk.data();
            byte[] previous = chunks[chunk.index()];
            // A repeated index with identical bytes is ignored, so duplicates are never counted
            // twice; different bytes fail the transfer.
            if (previous != null) {
                if (!Arrays.equals(previous, data)) {
                    throw new IOException("conflicting duplicate menu chunk");
                }
                return null;
            }
            chunks[chunk.index()] = data;
            received++;
            receivedBytes += data.length;
            // The running byte total is checked on every new chunk, so oversize data fails early.
            // With 3 chunks declared as 100 bytes, parts of 40, 40 and 30 fail here on the third,
            // while 40, 40 and 10 fail the exact check below once all three are in.
            if (receivedBytes > compressedLength) {
                throw new IOException("menu chunks exceed their declared size");
            }
            if (received != count) {
                return null;
            }
            if (receivedBytes != compressedLength) {
                throw new IOException("menu chunks do not match their declared size");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream(compressedLength);
            // Every slot is filled at this point, because received counts distinct indexes and now
            // equals count.
            for (byte[] part : chunks) {
                output.writeBytes(part);
            }
            return output.toByteArray();
        }
    }
}
