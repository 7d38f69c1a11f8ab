/*
 * Downloads asset bytes in chunks over the game connection and matches answers to requests by an
 * int id. fetch records a Transfer in pending under the object's monitor and sends the request.
 * receive feeds each frame to accept, which checks the header and routes chunks to chunk and
 * errors to the waiting future. A transfer leaves pending when it completes or fails, when it hits
 * the 60-second timeout, or when reset fails it. pending and nextRequest are touched only inside
 * synchronized blocks, because the timeout cleanup runs on CompletableFuture's delay scheduler.
 */
package nn.nexora.cosmetic.client.network.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches assets over the game connection.
 * C2S request: "NXR1", u16 version, int request id, 32-byte SHA-256.
 * S2C frame: "NXA1", u16 version, u8 kind, int request id; kind 0 = chunk: int total size, u16 index,
 * u16 count, int length, data; kind 1 = error: u16 code, message (u16 length + UTF-8).
 * Chunks of one asset arrive in order.
 */
public final class AssetTransferClient {
    private static final int PROTOCOL_VERSION = 1;
    private static final int MAX_CHUNK_BYTES = 32_768;
    /**
     * Leaves 64 bytes over a full chunk for the header. A chunk header takes 23 bytes: 4 magic, 2
     * version, 1 kind, 4 id, 4 total, 2 index, 2 count and 4 length.
     */
    static final int MAX_FRAME_BYTES = MAX_CHUNK_BYTES + 64;
    private static final int MAX_ASSET_BYTES = 8_388_608;
    /**
     * 8,388,608 / 32,768 gives at most 256 chunks per asset.
     */
    private static final int MAX_CHUNKS = MAX_ASSET_BYTES / MAX_CHUNK_BYTES;
    private static final byte[] REQUEST_MAGIC = {'N', 'X', 'R', '1'};
    private static final byte[] FRAME_MAGIC = {'N', 'X', 'A', '1'};
    private static final Logger LOGGER = LoggerFactory.getLogger("NexoraCosmetic/AssetTransfer");

    private final Map<Integer, Transfer> pending = new HashMap<>();
    private int nextRequest;

    /** Requests the asset with this lowercase hex SHA-256; completes with its bytes (size checked, hash not). */
    public CompletableFuture<byte[]> fetch(String sha256, long byteSize) {
        // A 64-digit hex string gives the 32 bytes required below. Any other length, or a size
        // outside 1 to 8,388,608, fails before an id is taken.
        byte[] digest = HexFormat.of().parseHex(sha256);
        if (digest.length != 32 || byteSize < 1 || byteSize > MAX_ASSET_BYTES) {
            return CompletableFuture.failedFuture(new IOException("asset cannot be transferred"));
        }
        Transfer transfer = new Transfer(byteSize);
        int id;
        synchronized (this) {
            id = ++nextRequest;
            pending.put(id, transfer);
        }
        // orTimeout completes this same future with a TimeoutException after 60 seconds.
        // remove(id, transfer) drops the entry only if it still maps to this transfer, because
        // chunk, an error frame or reset may already have removed it.
        transfer.future.orTimeout(60, TimeUnit.SECONDS).whenComplete((bytes, failure) -> {
            synchronized (this) {
                pending.remove(id, transfer);
            }
        });
        // 4 magic + 2 version + 4 id + 32 digest = 42 bytes.
        byte[] request = ByteBuffer.allocate(REQUEST_MAGIC.length + 2 + 4 + 32).put(REQUEST_MAGIC)
                .putShort((short) PROTOCOL_VERSION).putInt(id).put(digest).array();
        // The send runs on the executor from class_310.method_1551(). Any failure there, including
        // a server that does not accept the request channel, fails the future instead of escaping.
        class_310.method_1551().execute(() -> {
            try {
                if (!ClientPlayNetworking.canSend(AssetRequestPayload.TYPE)) {
                    throw new IllegalStateException("server offers no asset transfer");
                }
                ClientPlayNetworking.send(new AssetRequestPayload(request));
            } catch (RuntimeException exception) {
                transfer.future.completeExceptionally(exception);
            }
        });
        return transfer.future;
    }

    public void receive(byte[] frame, class_310 client) {
        try {
            // Malformed frames are logged and dropped without touching pending, so the transfer
            // they belonged to waits for its timeout.
            accept(frame);
        } catch (IOException exception) {
            LOGGER.warn("Rejected asset frame: {}", exception.getMessage());
        }
    }

    /** Fails every pending transfer (the connection is gone). */
    public void reset() {
        List<Transfer> failed;
        synchronized (this) {
            // Entries are copied and cleared under the lock and failed outside it, so the
            // whenComplete cleanup and other callbacks run without holding the monitor.
            failed = List.copyOf(pending.values());
            pending.clear();
        }
        failed.forEach(transfer -> transfer.future.completeExceptionally(new IOException("connection closed")));
    }

    private void accept(byte[] frame) throws IOException {
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(frame))) {
            // An oversized payload arrives from AssetFramePayload as an empty array, which has no
            // magic and fails here.
            if (frame.length > MAX_FRAME_BYTES || !Arrays.equals(input.readNBytes(FRAME_MAGIC.length), FRAME_MAGIC)) {
                throw new IOException("invalid asset frame");
            }
            if (input.readUnsignedShort() != PROTOCOL_VERSION) {
                throw new IOException("unsupported asset protocol");
            }
            int kind = input.readUnsignedByte();
            int id = input.readInt();
            if (kind == 0) {
                int total = input.readInt();
                int index = input.readUnsignedShort();
                int count = input.readUnsignedShort();
                int length = input.readInt();
                // Every field is bounded before the data array is allocated, so one frame can ask
                // for at most 32,768 bytes; index must lie below count.
                if (total < 1 || total > MAX_ASSET_BYTES || count < 1 || count > MAX_CHUNKS || index >= count
                        || length < 0 || length > MAX_CHUNK_BYTES) {
                    throw new IOException("asset chunk header is invalid");
                }
                byte[] data = new byte[length];
                input.readFully(data);
                // Trailing bytes are checked before the chunk is applied, so a rejected frame
                // never changes a transfer.
                trailing(input);
                chunk(id, total, index, count, data);
            } else if (kind == 1) {
                int code = input.readUnsignedShort();
                int length = input.readUnsignedShort();
                if (length > 1024) {
                    throw new IOException("asset error message is too long");
                }
                byte[] text = new byte[length];
                input.readFully(text);
                String message = new String(text, StandardCharsets.UTF_8);
                trailing(input);
                Transfer transfer;
                synchronized (this) {
                    // An error frame for an unknown or already finished id is ignored.
                    transfer = pending.remove(id);
                }
                if (transfer != null) {
                    transfer.future.completeExceptionally(
                            new IOException("server refused asset (code " + code + "): " + message));
                }
            } else {
                throw new IOException("unknown asset frame kind");
            }
        } catch (EOFException exception) {
            throw new IOException("truncated asset frame", exception);
        }
    }

    private void chunk(int id, int total, int index, int count, byte[] data) {
        Transfer transfer;
        byte[] complete = null;
        String problem = null;
        synchronized (this) {
            transfer = pending.get(id);
            if (transfer == null) {
                return;
            }
            // Chunks must arrive in order, and the announced total must equal the fetch size. The
            // first chunk fixes count, and later chunks must repeat it. The bytes may never exceed
            // total.
            if (total != transfer.size || index != transfer.next || (index > 0 && count != transfer.count)
                    || transfer.data.size() + data.length > total) {
                problem = "asset chunks do not match the request";
            } else {
                transfer.count = count;
                transfer.next++;
                transfer.data.writeBytes(data);
                // Example: a total of 40,000 in 2 chunks of 32,768 and 7,232 bytes completes on
                // the second chunk. If the second chunk held only 100 bytes, count would be
                // reached at 32,868 bytes and the transfer would end short.
                if (transfer.next == count) {
                    if (transfer.data.size() == total) {
                        complete = transfer.data.toByteArray();
                    } else {
                        problem = "asset transfer ended short";
                    }
                }
            }
            // Finished or broken transfers leave pending here; the future itself is completed
            // after the lock is released.
            if (problem != null || complete != null) {
                pending.remove(id);
            }
        }
        if (problem != null) {
            transfer.future.completeExceptionally(new IOException(problem));
        } else if (complete != null) {
            transfer.future.complete(complete);
        }
    }

    private static void trailing(DataInputStream input) throws IOException {
        if (input.available() != 0) {
            throw new IOException("asset frame has trailing data");
        }
    }

    private static final class Transfer {
        private final CompletableFuture<byte[]> future = new CompletableFuture<>();
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private final long size;
        private int next;
        private int count;

        private Transfer(long size) {
            this.size = size;
        }
    }
}
