/*
 * Tests MenuStore on hand-built frames: a header, then either nothing (type 0, a clear) or one
 * chunk of a gzipped manifest (type 1). The store ignores frames whose session differs from the
 * one given to beginSession. It assembles chunks in any order and checks the digest and the JSON
 * revision before accepting a manifest. Neither an older manifest nor an older clear replaces what
 * it holds.
 */
package nn.nexora.cosmetic.client.menu.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class MenuStoreTest {
    private static final UUID SESSION = UUID.randomUUID();

    /**
     * 31 bytes are 4 of magic, 2 of version, 1 type byte, 16 of session and 8 of revision. Adding
     * rest sizes the buffer so that array() returns exactly the frame.
     */
    private static ByteBuffer head(int type, UUID session, long revision, int rest) {
        return ByteBuffer.allocate(31 + rest).put("NXM1".getBytes(StandardCharsets.US_ASCII)).putShort((short) 1)
            .put((byte) type).putLong(session.getMostSignificantBits()).putLong(session.getLeastSignificantBits())
            .putLong(revision);
    }

    static byte[] clear(UUID session, long revision) {
        return head(0, session, revision, 0).array();
    }

    /** The gzipped manifest of {@code jsonRevision} in three chunks declared as {@code revision}. */
    static List<byte[]> chunks(UUID session, long revision, long jsonRevision, boolean badDigest) throws Exception {
        byte[] json = ("{\"revision\":" + jsonRevision + ",\"categories\":[{\"id\":\"c\",\"slots\":[\"cape\"]}],"
            + "\"default_card\":{}}").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(json);
        }
        byte[] gz = bytes.toByteArray();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(gz);
        // Flipping one digest bit makes the assembled stream fail verification while every chunk
        // stays well formed.
        if (badDigest) digest[0] ^= 1;
        UUID transfer = UUID.randomUUID();
        // Ceiling division makes three chunks cover the whole stream; 100 bytes gives size 34 and
        // chunks of 34, 34 and 32.
        int size = (gz.length + 2) / 3;
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            byte[] data = Arrays.copyOfRange(gz, i * size, Math.min(gz.length, (i + 1) * size));
            // 62 bytes of chunk header: 16 of transfer id, chunk count and index as shorts,
            // gzipped and raw lengths as ints, the 32-byte digest, and a short data length.
            frames.add(head(1, session, revision, 62 + data.length).putLong(transfer.getMostSignificantBits())
                .putLong(transfer.getLeastSignificantBits()).putShort((short) 3).putShort((short) i)
                .putInt(gz.length).putInt(json.length).put(digest).putShort((short) data.length).put(data).array());
        }
        return frames;
    }

    private static MenuStore store(long revision) throws Exception {
        MenuStore store = new MenuStore();
        store.beginSession(SESSION);
        for (byte[] frame : chunks(SESSION, revision, revision, false)) store.receive(frame);
        return store;
    }

    @Test
    void assemblesChunksInAnyOrderForItsOwnSession() throws Exception {
        MenuStore store = new MenuStore();
        store.beginSession(SESSION);
        UUID other = UUID.randomUUID();
        for (byte[] frame : chunks(other, 4, 4, false)) store.receive(frame);
        assertTrue(store.manifest().isEmpty());
        List<byte[]> frames = chunks(SESSION, 2, 2, false);
        store.receive(frames.get(2));
        store.receive(frames.get(0));
        // A repeated chunk is absorbed without completing the transfer.
        store.receive(frames.get(0));
        assertTrue(store.manifest().isEmpty());
        store.receive(frames.get(1));
        assertEquals(2, store.manifest().orElseThrow().revision());
        // A clear for another session is ignored.
        store.receive(clear(other, 9));
        assertEquals(2, store.manifest().orElseThrow().revision());
    }

    @Test
    void refusesBadTransfersAndRecovers() throws Exception {
        MenuStore store = new MenuStore();
        store.beginSession(SESSION);
        List<byte[]> bad = chunks(SESSION, 1, 1, true);
        store.receive(bad.get(0));
        store.receive(bad.get(1));
        // The failure shows on the last chunk, the first point at which the whole transfer can be
        // checked against the digest.
        assertThrows(IOException.class, () -> store.receive(bad.get(2)));
        // Frames labelled revision 1 that carry JSON of revision 7 are refused too.
        List<byte[]> mislabelled = chunks(SESSION, 1, 7, false);
        store.receive(mislabelled.get(0));
        store.receive(mislabelled.get(1));
        assertThrows(IOException.class, () -> store.receive(mislabelled.get(2)));
        assertTrue(store.manifest().isEmpty());
        // Neither failure blocks a later good transfer of the same revision.
        for (byte[] frame : chunks(SESSION, 1, 1, false)) store.receive(frame);
        assertEquals(1, store.manifest().orElseThrow().revision());
    }

    @Test
    void olderRevisionsAreKeptOut() throws Exception {
        MenuStore store = store(5);
        List<byte[]> newer = chunks(SESSION, 6, 6, false);
        store.receive(newer.get(0));
        // Revision 3 completes while 6 is half sent, yet 5 stays because 3 is older.
        for (byte[] frame : chunks(SESSION, 3, 3, false)) store.receive(frame);
        assertEquals(5, store.manifest().orElseThrow().revision());
        store.receive(newer.get(1));
        store.receive(newer.get(2));
        // A clear older than the held revision 6 is ignored, and a clear at 6 removes the
        // manifest.
        store.receive(clear(SESSION, 4));
        assertEquals(6, store.manifest().orElseThrow().revision());
        store.receive(clear(SESSION, 6));
        assertTrue(store.manifest().isEmpty());
    }
}
