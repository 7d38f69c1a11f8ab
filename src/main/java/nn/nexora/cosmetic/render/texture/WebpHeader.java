package nn.nexora.cosmetic.render.texture;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/** Reads the canvas size from an extended (VP8X) WebP header. */
public final class WebpHeader {
    static final int HEADER_BYTES = 30;

    private WebpHeader() {
    }

    /** Reads at most 30 bytes; empty when the stream does not start with a RIFF/WEBP/VP8X header. */
    public static Optional<Dimensions> canvas(InputStream input) throws IOException {
        byte[] header = input.readNBytes(HEADER_BYTES);
        if (header.length < HEADER_BYTES || !tag(header, 0, "RIFF") || !tag(header, 8, "WEBP")
                || !tag(header, 12, "VP8X")) {
            return Optional.empty();
        }
        return Optional.of(new Dimensions(uint24(header, 24) + 1, uint24(header, 27) + 1));
    }

    private static boolean tag(byte[] bytes, int offset, String tag) {
        return new String(bytes, offset, 4, StandardCharsets.US_ASCII).equals(tag);
    }

    private static int uint24(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset + 2] & 0xFF) << 16;
    }

    public record Dimensions(int width, int height) {
    }
}
