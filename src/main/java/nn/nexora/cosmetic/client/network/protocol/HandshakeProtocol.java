/*
 * Encodes the client hello and decodes the server's session answer for the handshake channel. Both
 * directions use the length-prefixed UTF-8 string format of writeString and readString, with its
 * 1,024-byte limit. adapterMessage reads strictly: wrong magic, another version, an unknown kind,
 * a short read, invalid UTF-8 or leftover bytes all raise IOException. A good frame yields either
 * a BootstrapTicket or an AdapterError.
 */
package nn.nexora.cosmetic.client.network.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * C2S hello: "NXH1", u16 version, mod version, game version (strings: u16 length + UTF-8), boolean cosmetica.
 * S2C response: "NXB1", u16 version, u8 kind; 0 = ticket: session id (2 longs), exchange code, api origin,
 * boolean has player [+ player id], expiry (epoch millis); 1 = error: int code, message.
 */
public final class HandshakeProtocol {
    public static final int PROTOCOL_VERSION = 1;
    private static final byte[] HELLO_MAGIC = {'N', 'X', 'H', '1'};
    private static final byte[] RESPONSE_MAGIC = {'N', 'X', 'B', '1'};
    private static final int MAX_STRING_BYTES = 1024;

    private HandshakeProtocol() {
    }

    public static byte[] hello(String modVersion, String gameVersion, boolean cosmeticaPresent) {
        // Example: mod "abc", game "defg" and flag true give 4 + 2 + (2 + 3) + (2 + 4) + 1 = 18
        // bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            output.write(HELLO_MAGIC);
            output.writeShort(PROTOCOL_VERSION);
            writeString(output, modVersion);
            writeString(output, gameVersion);
            output.writeBoolean(cosmeticaPresent);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return bytes.toByteArray();
    }

    public static AdapterMessage adapterMessage(byte[] payload) throws IOException {
        Objects.requireNonNull(payload, "payload");
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload))) {
            if (!Arrays.equals(input.readNBytes(RESPONSE_MAGIC.length), RESPONSE_MAGIC)) {
                throw new IOException("invalid handshake frame magic");
            }
            if (input.readUnsignedShort() != PROTOCOL_VERSION) {
                throw new IOException("unsupported handshake protocol");
            }
            AdapterMessage message = switch (input.readUnsignedByte()) {
                // Java evaluates constructor arguments left to right, so the fields are read in
                // wire order: session id high long then low long, exchange code, API origin,
                // player flag and id, then expiry.
                case 0 -> new BootstrapTicket(new UUID(input.readLong(), input.readLong()),
                        readString(input), readString(input),
                        input.readBoolean() ? new UUID(input.readLong(), input.readLong()) : null,
                        Instant.ofEpochMilli(input.readLong()));
                case 1 -> new AdapterError(input.readInt(), readString(input));
                default -> throw new IOException("unknown handshake frame kind");
            };
            // A ByteArrayInputStream reports exactly the unread bytes, so any byte past the
            // message is rejected.
            if (input.available() != 0) {
                throw new IOException("handshake frame has trailing data");
            }
            return message;
        } catch (EOFException exception) {
            // Any field cut short ends in EOFException, which is reported as a truncated frame.
            throw new IOException("truncated handshake frame", exception);
        }
    }

    private static void writeString(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not characters, so 400 three-byte characters (1,200 bytes)
        // fail.
        if (bytes.length > MAX_STRING_BYTES) {
            throw new IOException("string exceeds the wire limit");
        }
        // writeShort keeps the low 16 bits, and the 1,024 check keeps lengths well inside that.
        output.writeShort(bytes.length);
        output.write(bytes);
    }

    private static String readString(DataInputStream input) throws IOException {
        int length = input.readUnsignedShort();
        if (length > MAX_STRING_BYTES) {
            throw new IOException("string exceeds the wire limit");
        }
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        try {
            // A strict decoder is used because new String would silently replace bad bytes with
            // U+FFFD instead of failing.
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException exception) {
            throw new IOException("string is not valid UTF-8", exception);
        }
    }

    public sealed interface AdapterMessage permits BootstrapTicket, AdapterError {
    }

    /** playerId is null when the server names no player. */
    public record BootstrapTicket(UUID sessionId, String exchangeCode, String apiOrigin, UUID playerId,
            Instant expiresAt) implements AdapterMessage {
        public BootstrapTicket {
            Objects.requireNonNull(sessionId, "sessionId");
            Objects.requireNonNull(exchangeCode, "exchangeCode");
            Objects.requireNonNull(apiOrigin, "apiOrigin");
            Objects.requireNonNull(expiresAt, "expiresAt");
        }
    }

    /** Codes 1000-1499 are permanent refusals; any other code (1999 = malformed response) may be retried. */
    public record AdapterError(int code, String message) implements AdapterMessage {
        public AdapterError {
            Objects.requireNonNull(message, "message");
        }

        public boolean permanent() {
            // Example: 1200 is permanent, while 1500 and 1999 are not.
            return code >= 1000 && code < 1500;
        }
    }
}
