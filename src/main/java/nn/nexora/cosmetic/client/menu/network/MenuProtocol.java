/*
 * Parses server menu frames into Clear or Chunk records and encodes client action messages. frame
 * checks size, magic and version and reads the common header. For a chunk it then reads the
 * transfer fields and checks each range before reading the data, and it rejects trailing bytes. A
 * Chunk carries one slice of a gzipped manifest with its transfer id, position, declared totals
 * and a 32-byte digest.
 */
package nn.nexora.cosmetic.client.menu.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * Menu frames. S2C: magic "NXM1", u16 version, u8 type, session id, i64 revision; type 0 = clear,
 * type 1 = chunk of the gzipped manifest. C2S action: magic "NXA1", u16 version, session id,
 * i64 revision, cosmetic id and action id as u16-length UTF-8.
 */
public final class MenuProtocol {
    public static final int PROTOCOL_VERSION = 1;
    /**
     * The largest valid chunk frame is 31 header bytes, 62 bytes of chunk fields and 32768 data
     * bytes, 32861 in all.
     */
    public static final int MAX_FRAME_BYTES = 65536;
    public static final int MAX_CHUNK_BYTES = 32768;
    public static final int MAX_CHUNKS = 256;
    /**
     * This 2 MiB cap applies to both declared lengths. 256 chunks of 32768 bytes could reach 8
     * MiB, so this is the tighter bound.
     */
    public static final int MAX_MANIFEST_BYTES = 2097152;
    private static final byte[] MAGIC = {'N', 'X', 'M', '1'};
    private static final byte[] ACTION_MAGIC = {'N', 'X', 'A', '1'};

    private MenuProtocol() {
    }

    public static Frame frame(byte[] payload) throws IOException {
        Objects.requireNonNull(payload, "payload");
        if (payload.length > MAX_FRAME_BYTES) throw new IOException("menu frame too large");
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload))) {
            // A payload shorter than the magic gives a short array and fails here, not as EOF.
            if (!Arrays.equals(input.readNBytes(MAGIC.length), MAGIC)) throw new IOException("invalid menu frame magic");
            if (input.readUnsignedShort() != PROTOCOL_VERSION) throw new IOException("unsupported menu protocol");
            int type = input.readUnsignedByte();
            UUID sessionId = new UUID(input.readLong(), input.readLong());
            long revision = input.readLong();
            // The revision is a signed long on the wire; negative values are refused for both
            // frame types.
            if (revision < 0) throw new IOException("negative menu revision");
            Frame frame;
            if (type == 0) frame = new Clear(sessionId, revision);
            else if (type == 1) {
                UUID transferId = new UUID(input.readLong(), input.readLong());
                // All chunk fields are read before any is validated, so a cut-off header reports
                // as truncated rather than as a range error.
                int count = input.readUnsignedShort();
                int index = input.readUnsignedShort();
                int compressedLength = input.readInt();
                int uncompressedLength = input.readInt();
                byte[] digest = input.readNBytes(32);
                // readNBytes returns fewer bytes at end of stream, so a short digest goes down the
                // truncation path.
                if (digest.length != 32) throw new EOFException();
                int size = input.readUnsignedShort();
                // index is zero-based: with count 3, indexes 0 to 2 pass and 3 fails.
                if (count < 1 || count > MAX_CHUNKS || index >= count) throw new IOException("invalid menu chunk index");
                // readInt is signed, so a value with its top bit set arrives negative and fails
                // the < 1 check.
                if (compressedLength < 1 || compressedLength > MAX_MANIFEST_BYTES || uncompressedLength < 1
                        || uncompressedLength > MAX_MANIFEST_BYTES) throw new IOException("invalid menu manifest length");
                // A slice cannot exceed the declared compressed total: size 100 with
                // compressedLength 40 is refused.
                if (size < 1 || size > MAX_CHUNK_BYTES || size > compressedLength) throw new IOException("invalid menu chunk size");
                byte[] data = input.readNBytes(size);
                if (data.length != size) throw new EOFException();
                frame = new Chunk(sessionId, revision, transferId, count, index, compressedLength, uncompressedLength, digest, data);
            } else throw new IOException("unknown menu frame type");
            // available() on the byte-array stream is the exact unread count.
            if (input.available() != 0) throw new IOException("menu frame has trailing data");
            return frame;
        } catch (EOFException exception) {
            throw new IOException("truncated menu frame", exception);
        }
    }

    /** The C2S action body. */
    public static byte[] action(UUID sessionId, long revision, String cosmeticId, String actionId) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            output.write(ACTION_MAGIC);
            output.writeShort(PROTOCOL_VERSION);
            output.writeLong(sessionId.getMostSignificantBits());
            output.writeLong(sessionId.getLeastSignificantBits());
            output.writeLong(revision);
            // An IllegalArgumentException from writeString is not caught here and reaches the
            // caller unchanged.
            writeString(output, cosmeticId);
            writeString(output, actionId);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return bytes.toByteArray();
    }

    static void writeString(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // 65535 is the largest length writeShort can write that readUnsignedShort reads back
        // intact. The limit counts UTF-8 bytes, so 30000 three-byte characters, 90000 bytes, fail
        // even though the string has only 30000 chars.
        if (bytes.length > 65535) throw new IllegalArgumentException("string too long");
        output.writeShort(bytes.length);
        output.write(bytes);
    }

    public sealed interface Frame permits Clear, Chunk {
        UUID sessionId();
    }

    public record Clear(UUID sessionId, long revision) implements Frame {
        public Clear { Objects.requireNonNull(sessionId, "sessionId"); }
    }

    public record Chunk(
            UUID sessionId,
            long revision,
            UUID transferId,
            int count,
            int index,
            int compressedLength,
            int uncompressedLength,
            byte[] digest,
            byte[] data
    ) implements Frame {
        public Chunk {
            Objects.requireNonNull(sessionId, "sessionId");
            Objects.requireNonNull(transferId, "transferId");
            // digest and data are cloned in and out, so a Chunk's arrays cannot be changed through
            // the record.
            digest = digest.clone();
            data = data.clone();
        }

        @Override
        public byte[] digest() { return digest.clone(); }

        @Override
        public byte[] data() { return data.clone(); }
    }
}
