/*
 * Parses the fixed-size invalidation frame into an Invalidation naming a session and which cached
 * data to refresh. decode checks the size, the magic bytes and the version in that order, then
 * reads the session id and flags. Framing errors surface as an IOException, while invalid flags
 * surface from the Invalidation constructor as IllegalArgumentException.
 */
package nn.nexora.cosmetic.client.network.protocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * Versioned wake-up frame decoder: magic, protocol version, session id and
 * invalidation flags.
 */
public final class InvalidationProtocol {
    public static final int PROTOCOL_VERSION = 1;
    public static final int CATALOG = 1;
    public static final int SELF_PROFILE = 2;
    public static final int KNOWN_FLAGS = CATALOG | SELF_PROFILE;
    /**
     * 4 magic bytes + 2 version bytes + 16 session id bytes + 1 flags byte = 23.
     */
    public static final int FRAME_BYTES = 23;

    private static final byte[] MAGIC = {'N', 'X', 'I', '1'};

    private InvalidationProtocol() {
    }

    public static Invalidation decode(byte[] payload) throws IOException {
        Objects.requireNonNull(payload, "payload");
        if (payload.length != FRAME_BYTES) {
            throw new IOException("invalidation frame has an invalid size");
        }
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload))) {
            if (!Arrays.equals(input.readNBytes(MAGIC.length), MAGIC)) {
                throw new IOException("invalid invalidation frame magic");
            }
            if (input.readUnsignedShort() != PROTOCOL_VERSION) {
                throw new IOException("unsupported invalidation protocol");
            }
            // The session id is read as the most significant long followed by the least
            // significant long.
            Invalidation invalidation = new Invalidation(
                new UUID(input.readLong(), input.readLong()),
                input.readUnsignedByte());
            if (input.available() != 0) {
                throw new IOException("invalidation frame has trailing data");
            }
            return invalidation;
        } catch (EOFException exception) {
            throw new IOException("truncated invalidation frame", exception);
        }
    }

    public record Invalidation(UUID sessionId, int flags) {
        public Invalidation {
            Objects.requireNonNull(sessionId, "sessionId");
            // Flags of 3 select both refreshes; 0, or any value with a bit other than 1 and 2 set,
            // such as 4, is rejected.
            if (flags == 0 || (flags & ~KNOWN_FLAGS) != 0) {
                throw new IllegalArgumentException("invalidation flags are empty or unknown");
            }
        }

        public boolean catalog() {
            return (flags & CATALOG) != 0;
        }

        public boolean selfProfile() {
            return (flags & SELF_PROFILE) != 0;
        }
    }
}
