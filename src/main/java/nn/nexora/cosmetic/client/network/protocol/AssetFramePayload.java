/*
 * Carries one raw asset frame on the server-to-client channel built from "nxcosmetic" and "asset".
 * decode copies the readable bytes, and AssetTransferClient parses them.
 */
package nn.nexora.cosmetic.client.network.protocol;

import java.util.Objects;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** S2C asset transfer frame (a chunk or an error). */
public record AssetFramePayload(byte[] data) implements class_8710 {
    public static final class_8710.class_9154<AssetFramePayload> TYPE =
        new class_8710.class_9154<>(class_2960.method_60655("nxcosmetic", "asset"));
    public static final class_9139<class_9129, AssetFramePayload> CODEC =
        new class_9139<>() {
            @Override
            public AssetFramePayload decode(class_9129 buf) {
                // The limit is MAX_FRAME_BYTES: 32,768 + 64 = 32,832 bytes.
                int size = buf.readableBytes();
                // An oversized body becomes an empty frame, which AssetTransferClient rejects.
                if (size > AssetTransferClient.MAX_FRAME_BYTES) {
                    // The body is never copied into an array; only its size is handed to
                    // method_52994.
                    buf.method_52994(size);
                    return new AssetFramePayload(new byte[0]);
                }
                byte[] bytes = new byte[size];
                buf.method_52979(bytes);
                return new AssetFramePayload(bytes);
            }

            @Override
            public void encode(class_9129 buf, AssetFramePayload value) {
                // Registered for playS2C only in FabricHandshakeBridge, so this side only decodes.
                throw new UnsupportedOperationException("asset frames are server-to-client only");
            }
        };

    public AssetFramePayload {
        // Copies on construction and in data(), so no holder of an array can change the frame
        // afterwards.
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
