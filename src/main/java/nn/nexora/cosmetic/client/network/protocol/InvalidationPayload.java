/*
 * Carries the raw wake-up frame from the nxcosmetic:invalidate channel to
 * InvalidationProtocol.decode without interpreting it. Decoding accepts only bodies of exactly
 * FRAME_BYTES. Any other size produces an empty array, which the protocol decoder then rejects as
 * the wrong size. Encoding is refused since the payload only flows server to client.
 */
package nn.nexora.cosmetic.client.network.protocol;

import java.util.Objects;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** S2C wake-up; never carries cosmetic state. */
public record InvalidationPayload(byte[] data) implements class_8710 {
    public static final class_8710.class_9154<InvalidationPayload> TYPE =
        new class_8710.class_9154<>(class_2960.method_60655("nxcosmetic", "invalidate"));
    public static final class_9139<class_9129, InvalidationPayload> CODEC =
        new class_9139<>() {
            @Override
            public InvalidationPayload decode(class_9129 buf) {
                int size = buf.readableBytes();
                if (size != InvalidationProtocol.FRAME_BYTES) {
                    buf.method_52994(size);
                    return new InvalidationPayload(new byte[0]);
                }
                byte[] bytes = new byte[size];
                buf.method_52979(bytes);
                return new InvalidationPayload(bytes);
            }

            @Override
            public void encode(class_9129 buf, InvalidationPayload value) {
                throw new UnsupportedOperationException("invalidation frames are server-to-client only");
            }
        };

    public InvalidationPayload {
        // The array is cloned on construction and on every read, so neither the decoder's buffer
        // nor a caller can change the stored frame.
        data = Objects.requireNonNull(data, "data").clone();
    }

    @Override
    public byte[] data() {
        return data.clone();
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
