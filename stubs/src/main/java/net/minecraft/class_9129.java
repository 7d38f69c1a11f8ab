// Stand-in for Minecraft's registry-aware packet buffer: a plain growable byte buffer with a
// read position; not the game's code.
package net.minecraft;

import java.util.Arrays;

public class class_9129 {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    /** An empty buffer to write into. */
    public class_9129() {
        this(new byte[0]);
    }

    /** A buffer to read the given bytes from. */
    public class_9129(byte[] bytes) {
        this.data = bytes.clone();
        this.writerIndex = bytes.length;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    /** skipBytes(count) */
    public class_9129 method_52994(int count) {
        check(count);
        readerIndex += count;
        return this;
    }

    /** readBytes(target) */
    public class_9129 method_52979(byte[] target) {
        check(target.length);
        System.arraycopy(data, readerIndex, target, 0, target.length);
        readerIndex += target.length;
        return this;
    }

    /** writeBytes(source) */
    public class_9129 method_52983(byte[] source) {
        if (writerIndex + source.length > data.length) {
            data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + source.length));
        }
        System.arraycopy(source, 0, data, writerIndex, source.length);
        writerIndex += source.length;
        return this;
    }

    /** The unread bytes (stand-in helper for the in-process connection). */
    public byte[] remaining() {
        return Arrays.copyOfRange(data, readerIndex, writerIndex);
    }

    private void check(int count) {
        if (count < 0 || count > readableBytes()) {
            throw new IndexOutOfBoundsException("need " + count + " bytes, have " + readableBytes());
        }
    }
}
