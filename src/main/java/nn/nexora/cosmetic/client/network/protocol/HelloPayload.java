/*
 * Sends an opaque byte array from client to server under the nxcosmetic:hello id. The codec can
 * only write the payload: decode throws, so a hello read off a buffer is refused rather than
 * parsed. Both the compact constructor and the accessor clone the array, so neither the caller's
 * array nor a read result can change the bytes the record holds.
 */
package nn.nexora.cosmetic.client.network.protocol;

import java.util.Objects;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** C2S hello asking the server adapter for a bootstrap ticket. */
public record HelloPayload(byte[] data) implements class_8710 {
    public static final class_8710.class_9154<HelloPayload> TYPE =
        new class_8710.class_9154<>(class_2960.method_60655("nxcosmetic", "hello"));
    public static final class_9139<class_9129, HelloPayload> CODEC =
        new class_9139<>() {
            @Override
            public HelloPayload decode(class_9129 buf) {
                throw new UnsupportedOperationException("hello is client-to-server only");
            }

            @Override
            public void encode(class_9129 buf, HelloPayload value) {
                buf.method_52983(value.data);
            }
        };

    public HelloPayload {
        // A null array fails here with a NullPointerException naming data.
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
