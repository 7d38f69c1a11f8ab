// Stand-in for Minecraft's native image: PNG decoded into an ABGR pixel array; not the game's code.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};
    private static final AtomicLong NEXT_ADDRESS = new AtomicLong(0x10000L);

    private final int width;
    private final int height;
    private int[] pixels;
    /** native pixel address; 0 once closed */
    private long field_4988;

    public class_1011(int width, int height) {
        if (width < 1 || height < 1) throw new IllegalArgumentException("image size must be positive");
        this.width = width;
        this.height = height;
        this.pixels = new int[Math.multiplyExact(width, height)];
        // No native memory is allocated here: the address only comes from a counter, whereas the
        // game's image keeps its pixels off-heap and frees them on close.
        this.field_4988 = NEXT_ADDRESS.getAndAdd(4L * pixels.length + 16L);
    }

    /** read: decodes a PNG stream */
    public static class_1011 method_4309(InputStream input) throws IOException {
        BufferedInputStream buffered = new BufferedInputStream(input);
        buffered.mark(PNG.length);
        if (!Arrays.equals(buffered.readNBytes(PNG.length), PNG)) throw new IOException("Bad PNG Signature");
        buffered.reset();
        BufferedImage decoded = ImageIO.read(buffered);
        if (decoded == null) throw new IOException("Could not decode PNG");
        class_1011 image = new class_1011(decoded.getWidth(), decoded.getHeight());
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = decoded.getRGB(x, y);
                image.pixels[y * image.width + x] = argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF;
            }
        }
        return image;
    }

    /** width */
    public int method_4307() {
        return width;
    }

    /** height */
    public int method_4323() {
        return height;
    }

    @Override
    public void close() {
        pixels = null;
        field_4988 = 0L;
    }
}
