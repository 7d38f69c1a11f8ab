/*
 * Parses server confirmation frames into Open or Close records and encodes the client's answer.
 * frame checks size, magic and version, reads the fixed header, reads the type-specific strings,
 * then rejects trailing bytes, so each payload holds exactly one frame. response writes the
 * session and request ids back with the chosen button's ordinal.
 */
package nn.nexora.cosmetic.client.menu.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * Confirmation frames. S2C: magic "NXC1", u16 version, u8 type, session id, request id; type 0 =
 * open with title, description, primary and secondary labels (u16-length UTF-8), type 1 = close.
 * C2S response: magic "NXR1", u16 version, session id, request id, u8 choice.
 */
public final class ConfirmationProtocol {
    public static final int PROTOCOL_VERSION = 1;
    /**
     * The largest valid Open frame is 39 header bytes, plus four u16 lengths, plus 3 × 512 + 8192
     * text bytes. That is 9775 bytes in all, well under this cap.
     */
    public static final int MAX_FRAME_BYTES = 16384;
    private static final int MAX_LABEL_BYTES = 512;
    private static final int MAX_DESCRIPTION_BYTES = 8192;
    private static final byte[] MAGIC = {'N', 'X', 'C', '1'};
    private static final byte[] RESPONSE_MAGIC = {'N', 'X', 'R', '1'};

    private ConfirmationProtocol() {
    }

    public static Frame frame(byte[] payload) throws IOException {
        Objects.requireNonNull(payload, "payload");
        if (payload.length > MAX_FRAME_BYTES) throw new IOException("confirmation frame too large");
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload))) {
            // A payload shorter than four bytes gives a short array and fails this comparison, not
            // the EOF path.
            if (!Arrays.equals(input.readNBytes(MAGIC.length), MAGIC)) throw new IOException("invalid confirmation frame magic");
            if (input.readUnsignedShort() != PROTOCOL_VERSION) throw new IOException("unsupported confirmation protocol");
            int type = input.readUnsignedByte();
            // Each UUID is two big-endian longs, most significant first, matching the order
            // response writes them.
            UUID sessionId = new UUID(input.readLong(), input.readLong());
            UUID requestId = new UUID(input.readLong(), input.readLong());
            Frame frame;
            // Strings are read in the order title, description, primary, secondary. Only the
            // description gets the larger limit.
            if (type == 0) frame = new Open(sessionId, requestId, string(input, MAX_LABEL_BYTES),
                    string(input, MAX_DESCRIPTION_BYTES), string(input, MAX_LABEL_BYTES), string(input, MAX_LABEL_BYTES));
            else if (type == 1) frame = new Close(sessionId, requestId);
            else throw new IOException("unknown confirmation frame type");
            // available() on a byte-array stream is exactly the unread count, so even one extra
            // byte is an error.
            if (input.available() != 0) throw new IOException("confirmation frame has trailing data");
            return frame;
        } catch (EOFException exception) {
            throw new IOException("truncated confirmation frame", exception);
        }
    }

    /** The C2S response body. */
    public static byte[] response(UUID sessionId, UUID requestId, Choice choice) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            output.write(RESPONSE_MAGIC);
            output.writeShort(PROTOCOL_VERSION);
            output.writeLong(sessionId.getMostSignificantBits());
            output.writeLong(sessionId.getLeastSignificantBits());
            output.writeLong(requestId.getMostSignificantBits());
            output.writeLong(requestId.getLeastSignificantBits());
            // The choice goes out as one byte taken from the enum ordinal, so reordering Choice
            // changes the wire values.
            output.writeByte(choice.ordinal());
        } catch (IOException exception) {
            // ByteArrayOutputStream does not throw IOException; the checked exception from the
            // DataOutputStream signature is rethrown unchecked.
            throw new UncheckedIOException(exception);
        }
        // The result is always 39 bytes: 4 magic, 2 version, 32 for the two ids and 1 for the
        // choice.
        return bytes.toByteArray();
    }

    private static String string(DataInputStream input, int maxBytes) throws IOException {
        int length = input.readUnsignedShort();
        // The declared length is checked before any read, so an oversized value fails without
        // allocating a buffer.
        if (length > maxBytes) throw new IOException("confirmation text too long");
        byte[] bytes = input.readNBytes(length);
        // readNBytes returns fewer bytes at end of stream; this sends that case down the
        // truncation path.
        if (bytes.length != length) throw new EOFException();
        // A fresh decoder reports malformed UTF-8 as a CharacterCodingException, which is an
        // IOException, instead of substituting replacement characters.
        return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
    }

    /** Wire values are the ordinals: 0, 1, 2. */
    public enum Choice { PRIMARY, SECONDARY, DISMISSED }

    public sealed interface Frame permits Open, Close {
        UUID sessionId();

        UUID requestId();
    }

    public record Open(UUID sessionId, UUID requestId, String title, String description, String primaryButton, String secondaryButton)
            implements Frame {
        public Open {
            Objects.requireNonNull(sessionId, "sessionId");
            Objects.requireNonNull(requestId, "requestId");
        }
    }

    public record Close(UUID sessionId, UUID requestId) implements Frame {
        public Close {
            Objects.requireNonNull(sessionId, "sessionId");
            Objects.requireNonNull(requestId, "requestId");
        }
    }
}
