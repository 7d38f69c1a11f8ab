/*
 * Checks InvalidationProtocol.decode on fixed-size frames made of a four-byte magic, a two-byte
 * version, the session id as two longs and one flags byte. Wrong magic, version or length must
 * raise IOException, while flag values outside the accepted set raise IllegalArgumentException.
 */
package nn.nexora.cosmetic.client.network.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class InvalidationProtocolTest {
    private static final UUID SESSION = UUID.fromString("00000000-0000-0001-0000-000000000002");

    /**
     * The fields total 4 + 2 + 8 + 8 + 1 = 23 bytes; allocating FRAME_BYTES means a size mismatch
     * shows up as a buffer overflow or as leftover zero bytes.
     */
    static byte[] frame(String magic, int version, int flags) {
        return ByteBuffer.allocate(InvalidationProtocol.FRAME_BYTES).put(magic.getBytes())
            .putShort((short) version).putLong(SESSION.getMostSignificantBits())
            .putLong(SESSION.getLeastSignificantBits()).put((byte) flags).array();
    }

    @Test
    void decodesSessionAndFlags() throws IOException {
        // Flags 3 sets both low bits, so catalog and selfProfile are both reported.
        InvalidationProtocol.Invalidation both = InvalidationProtocol.decode(frame("NXI1", 1, 3));
        assertEquals(SESSION, both.sessionId());
        assertTrue(both.catalog() && both.selfProfile());
    }

    @Test
    void rejectsBadFrames() {
        assertThrows(IOException.class, () -> InvalidationProtocol.decode(frame("NXI2", 1, 1)));
        assertThrows(IOException.class, () -> InvalidationProtocol.decode(frame("NXI1", 2, 1)));
        // Twenty-two zero bytes is one short of the 23-byte frame.
        assertThrows(IOException.class, () -> InvalidationProtocol.decode(new byte[22]));
        // Flags 0 and 4 fall outside the values 1 to 3 that these tests accept.
        assertThrows(IllegalArgumentException.class, () -> InvalidationProtocol.decode(frame("NXI1", 1, 0)));
        assertThrows(IllegalArgumentException.class, () -> InvalidationProtocol.decode(frame("NXI1", 1, 4)));
    }
}
