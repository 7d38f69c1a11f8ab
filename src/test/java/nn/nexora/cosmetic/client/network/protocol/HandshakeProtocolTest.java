/*
 * Builds handshake frames byte by byte and checks how HandshakeProtocol.adapterMessage and
 * HandshakeResponsePayload.CODEC decode them. The frame helper writes a four-byte ASCII magic, a
 * two-byte version and a one-byte kind before the body; kind 0 carries a BootstrapTicket and kind
 * 1 an AdapterError. Strings go out as a two-byte length followed by UTF-8 bytes. adapterMessage
 * must throw IOException on any malformed frame, while the codec must turn such input into a
 * retryable AdapterError with code 1999 and consume the whole buffer.
 */
package nn.nexora.cosmetic.client.network.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.class_9129;
import nn.nexora.cosmetic.client.network.protocol.HandshakeProtocol.AdapterError;
import nn.nexora.cosmetic.client.network.protocol.HandshakeProtocol.BootstrapTicket;
import org.junit.jupiter.api.Test;

class HandshakeProtocolTest {
    private static final UUID SESSION = UUID.fromString("0a000000-0000-4000-8000-000000000001");
    private static final UUID PLAYER = UUID.fromString("0b000000-0000-4000-8000-000000000002");
    private static final Instant EXPIRY = Instant.ofEpochMilli(1_800_000_000_123L);

    /**
     * Lets a lambda write a frame body while propagating the IOException that DataOutputStream
     * methods declare.
     */
    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Header layout: magic bytes, then version as a big-endian short, then kind as a single byte,
     * then the body.
     */
    private static byte[] frame(String magic, int version, int kind, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(magic.getBytes(StandardCharsets.US_ASCII));
        out.writeShort(version);
        out.writeByte(kind);
        body.write(out);
        return bytes.toByteArray();
    }

    /**
     * The prefix counts bytes, not characters, so a multi-byte character such as the check mark in
     * the error test adds three to the length.
     */
    private static void string(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    /**
     * Ticket body: session id as two longs, the exchange code, the API origin, a presence flag
     * with the optional player id, and the expiry as epoch milliseconds.
     */
    private static byte[] ticket(UUID player) throws IOException {
        return frame("NXB1", 1, 0, out -> {
            out.writeLong(SESSION.getMostSignificantBits());
            out.writeLong(SESSION.getLeastSignificantBits());
            string(out, "c".repeat(40));
            string(out, "http://127.0.0.1:8080");
            out.writeBoolean(player != null);
            if (player != null) {
                out.writeLong(player.getMostSignificantBits());
                out.writeLong(player.getLeastSignificantBits());
            }
            out.writeLong(EXPIRY.toEpochMilli());
        });
    }

    private static byte[] error(int code, String message) throws IOException {
        return frame("NXB1", 1, 1, out -> {
            out.writeInt(code);
            string(out, message);
        });
    }

    @Test
    void decodesTicketsAndErrors() throws IOException {
        assertEquals(new BootstrapTicket(SESSION, "c".repeat(40), "http://127.0.0.1:8080", PLAYER, EXPIRY),
                HandshakeProtocol.adapterMessage(ticket(PLAYER)));
        // A false presence flag with no id bytes after it decodes to a null player id.
        assertNull(((BootstrapTicket) HandshakeProtocol.adapterMessage(ticket(null))).playerId());
        assertEquals(new AdapterError(1003, "Kein Zugang ✗"), HandshakeProtocol.adapterMessage(error(1003, "Kein Zugang ✗")));
    }

    @Test
    void rejectsMalformedFrames() throws IOException {
        byte[] ticket = ticket(PLAYER);
        // The copy one byte longer ends in a zero byte, which must be refused just like the frame
        // cut one byte short.
        byte[] trailing = Arrays.copyOf(ticket, ticket.length + 1);
        // Cases in order: the invalidation magic, version 2, unknown kind 7, a truncated ticket, a
        // trailing byte, an invalid UTF-8 sequence, and a 1025-byte string, each of which must be
        // refused.
        byte[][] bad = {
                frame("NXI1", 1, 1, out -> string(out, "x")),
                frame("NXB1", 2, 1, out -> { out.writeInt(1); string(out, "x"); }),
                frame("NXB1", 1, 7, out -> { }),
                Arrays.copyOf(ticket, ticket.length - 1),
                trailing,
                frame("NXB1", 1, 1, out -> { out.writeInt(1); out.writeShort(2); out.write(new byte[] {(byte) 0xC3, 0x28}); }),
                frame("NXB1", 1, 1, out -> { out.writeInt(1); out.writeShort(1025); out.write(new byte[1025]); })};
        for (byte[] frame : bad) {
            assertThrows(IOException.class, () -> HandshakeProtocol.adapterMessage(frame), Arrays.toString(frame));
        }
    }

    @Test
    void codecTurnsBadOrOversizedBodiesIntoARetryableError() throws IOException {
        // A valid ticket read through class_9129 still decodes to a BootstrapTicket.
        assertInstanceOf(BootstrapTicket.class, HandshakeResponsePayload.CODEC.decode(new class_9129(ticket(PLAYER))).message());
        // Pads a valid error frame with zeros to 8193 bytes, a size the codec must reject with its
        // wire-limit message.
        byte[] padded = Arrays.copyOf(error(1001, "x"), 8193);
        for (byte[] body : new byte[][] {"garbage".getBytes(StandardCharsets.US_ASCII), new byte[0], padded}) {
            class_9129 buffer = new class_9129(body);
            AdapterError error = assertInstanceOf(AdapterError.class, HandshakeResponsePayload.CODEC.decode(buffer).message());
            assertEquals(1999, error.code());
            assertFalse(error.permanent());
            assertFalse(error.message().isBlank());
            // The codec must drain the buffer even when decoding fails, leaving zero readable
            // bytes.
            assertEquals(0, buffer.readableBytes());
            if (body == padded) assertEquals("message exceeds the wire limit", error.message());
        }
    }

    @Test
    void permanenceFollowsTheCodeRange() {
        // Codes 1000 to 1499 inclusive are permanent; 999 and 1500 check the values just outside
        // both edges.
        assertTrue(new AdapterError(1000, "x").permanent());
        assertTrue(new AdapterError(1499, "x").permanent());
        assertFalse(new AdapterError(999, "x").permanent());
        assertFalse(new AdapterError(1500, "x").permanent());
    }
}
