// Stand-in for the game server's Nexora adapter asset transfer: answers a request with the asset in chunks or an error frame.
package host.server;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;

import host.backend.Backend;

/** Request "NXR1" u16 1, int request id, 32-byte SHA-256; frames "NXA1" u16 1, u8 kind (0 chunk, 1 error), int request id, body. */
public final class AssetAdapter {
    public static final String REQUEST_CHANNEL = "nxcosmetic:asset_request";
    private static final String FRAME_CHANNEL = "nxcosmetic:asset";
    private static final int CHUNK_BYTES = 32_768;
    private static final int MAX_ASSET_BYTES = 8_388_608;

    private final Backend backend;
    private final ServerLink link;

    public AssetAdapter(Backend backend, ServerLink link) {
        this.backend = Objects.requireNonNull(backend);
        this.link = Objects.requireNonNull(link);
    }

    public void receive(byte[] requestBody) {
        ByteBuffer input = ByteBuffer.wrap(requestBody);
        if (requestBody.length != 42 || !new String(requestBody, 0, 4, StandardCharsets.US_ASCII).equals("NXR1")
                || input.getShort(4) != 1) {
            return;
        }
        int id = input.getInt(6);
        byte[] digest = Arrays.copyOfRange(requestBody, 10, 42);
        Optional<byte[]> asset = backend.assetBySha256(HexFormat.of().formatHex(digest));
        if (asset.isEmpty()) {
            link.send(FRAME_CHANNEL, error(id, 1, "unknown asset"));
            return;
        }
        byte[] bytes = asset.get();
        if (bytes.length == 0 || bytes.length > MAX_ASSET_BYTES) {
            link.send(FRAME_CHANNEL, error(id, 2, "asset cannot be transferred"));
            return;
        }
        int count = (bytes.length + CHUNK_BYTES - 1) / CHUNK_BYTES;
        for (int index = 0; index < count; index++) {
            int from = index * CHUNK_BYTES;
            int length = Math.min(CHUNK_BYTES, bytes.length - from);
            link.send(FRAME_CHANNEL, header(id, 0, 12 + length).putInt(bytes.length).putShort((short) index)
                    .putShort((short) count).putInt(length).put(bytes, from, length).array());
        }
    }

    private static byte[] error(int id, int code, String message) {
        byte[] text = message.getBytes(StandardCharsets.UTF_8);
        return header(id, 1, 4 + text.length).putShort((short) code).putShort((short) text.length).put(text).array();
    }

    private static ByteBuffer header(int id, int kind, int bodyBytes) {
        return ByteBuffer.allocate(11 + bodyBytes).put("NXA1".getBytes(StandardCharsets.US_ASCII))
                .putShort((short) 1).put((byte) kind).putInt(id);
    }
}
