/*
 * Decodes the server-to-client reply on the nxcosmetic:bootstrap channel into a
 * HandshakeProtocol.AdapterMessage, turning decode problems into an AdapterError payload rather
 * than an exception. The body must fit within 8192 bytes and is parsed by
 * HandshakeProtocol.adapterMessage. Encoding is refused because the client never sends this
 * payload.
 */
package nn.nexora.cosmetic.client.network.protocol;

import java.io.IOException;
import java.util.Objects;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** S2C server response to a handshake request. */
public record HandshakeResponsePayload(HandshakeProtocol.AdapterMessage message) implements class_8710 {
    public static final class_8710.class_9154<HandshakeResponsePayload> TYPE =
        new class_8710.class_9154<>(class_2960.method_60655("nxcosmetic", "bootstrap"));
    public static final class_9139<class_9129, HandshakeResponsePayload> CODEC =
        new class_9139<>() {
            @Override
            public HandshakeResponsePayload decode(class_9129 buf) {
                int size = buf.readableBytes();
                // Bodies over 8192 bytes are not parsed; a 9000-byte body yields an AdapterError
                // with the wire-limit reason.
                if (size > 8192) {
                    buf.method_52994(size);
                    return malformed("message exceeds the wire limit");
                }
                byte[] bytes = new byte[size];
                buf.method_52979(bytes);
                // Both I/O and runtime failures from the parser become error payloads, so a bad
                // message does not escape decode as an exception.
                try {
                    return new HandshakeResponsePayload(HandshakeProtocol.adapterMessage(bytes));
                } catch (IOException | RuntimeException exception) {
                    return malformed(exception.getMessage());
                }
            }

            @Override
            public void encode(class_9129 buf, HandshakeResponsePayload value) {
                throw new UnsupportedOperationException("handshake response is server-to-client only");
            }

            private HandshakeResponsePayload malformed(String reason) {
                // A null or blank exception message is replaced so the error always carries a
                // readable reason; the code is fixed at 1999.
                String safeReason = reason == null || reason.isBlank() ? "invalid message" : reason;
                return new HandshakeResponsePayload(new HandshakeProtocol.AdapterError(
                    1999, safeReason));
            }
        };

    public HandshakeResponsePayload {
        Objects.requireNonNull(message, "message");
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
