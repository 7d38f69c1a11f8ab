/*
 * Connects the menu and confirmation channels to Fabric networking. register declares two
 * server-to-client and two client-to-server payload types, each carried as one opaque byte array,
 * and routes incoming arrays, with the class_310 from the context, to the given callbacks. Parsing
 * is left to MenuProtocol and ConfirmationProtocol. The send methods build bodies with
 * MenuProtocol.action or ConfirmationProtocol.response and wrap them in the matching payload
 * record.
 */
package nn.nexora.cosmetic.client.menu.network;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Registers the menu channels and sends menu actions and confirmation answers. */
public final class FabricMenuBridge {
    /** Registers payload types and client receivers; frames reach the callbacks as raw bytes. */
    public void register(BiConsumer<byte[], class_310> frames, BiConsumer<byte[], class_310> confirmations) {
        Objects.requireNonNull(frames, "frames");
        Objects.requireNonNull(confirmations, "confirmations");
        // The inbound limits reuse each protocol's MAX_FRAME_BYTES: 65536 for menu frames and
        // 16384 for confirmations.
        PayloadTypeRegistry.playS2C().register(MenuFramePayload.TYPE, inbound(MenuFramePayload::new, MenuProtocol.MAX_FRAME_BYTES));
        PayloadTypeRegistry.playS2C().register(ConfirmationFramePayload.TYPE,
                inbound(ConfirmationFramePayload::new, ConfirmationProtocol.MAX_FRAME_BYTES));
        // Outbound types only encode; their decode throws.
        PayloadTypeRegistry.playC2S().register(MenuActionPayload.TYPE, outbound(MenuActionPayload::data));
        PayloadTypeRegistry.playC2S().register(ConfirmationResponsePayload.TYPE, outbound(ConfirmationResponsePayload::data));
        // The callback receives a fresh copy of the bytes, because data() clones.
        ClientPlayNetworking.registerGlobalReceiver(MenuFramePayload.TYPE,
                (payload, context) -> frames.accept(payload.data(), context.client()));
        ClientPlayNetworking.registerGlobalReceiver(ConfirmationFramePayload.TYPE,
                (payload, context) -> confirmations.accept(payload.data(), context.client()));
    }

    public boolean canSendActions() {
        // Returns ClientPlayNetworking.canSend for the action channel; Fabric bases this on the
        // channels the connected server has announced.
        return ClientPlayNetworking.canSend(MenuActionPayload.TYPE);
    }

    public boolean canSendConfirmationResponses() {
        return ClientPlayNetworking.canSend(ConfirmationResponsePayload.TYPE);
    }

    public void send(UUID sessionId, long revision, String cosmeticId, String actionId) {
        // The body is built before anything is sent. An id too long for MenuProtocol.writeString
        // throws IllegalArgumentException there, and nothing goes out.
        ClientPlayNetworking.send(new MenuActionPayload(MenuProtocol.action(sessionId, revision, cosmeticId, actionId)));
    }

    public void sendConfirmation(UUID sessionId, UUID requestId, ConfirmationProtocol.Choice choice) {
        // A null id or choice throws inside ConfirmationProtocol.response before anything is sent.
        ClientPlayNetworking.send(new ConfirmationResponsePayload(ConfirmationProtocol.response(sessionId, requestId, choice)));
    }

    /** An oversized body decodes to an empty array, which the protocol then rejects. */
    private static <T extends class_8710> class_9139<class_9129, T> inbound(Function<byte[], T> wrap, int maxBytes) {
        return new class_9139<>() {
            @Override
            public T decode(class_9129 buf) {
                // Every readable byte becomes the body, so one payload is exactly one protocol
                // frame.
                int size = buf.readableBytes();
                // Example: a 70000-byte menu payload exceeds 65536. The size is passed to
                // method_52994 and the wrapper gets an empty array, which MenuProtocol.frame then
                // rejects at its magic check.
                if (size > maxBytes) {
                    buf.method_52994(size);
                    return wrap.apply(new byte[0]);
                }
                // Within the limit, the readable bytes are copied into an array of exactly that
                // size.
                byte[] bytes = new byte[size];
                buf.method_52979(bytes);
                return wrap.apply(bytes);
            }

            @Override
            public void encode(class_9129 buf, T value) {
                throw new UnsupportedOperationException("server-to-client only");
            }
        };
    }

    private static <T extends class_8710> class_9139<class_9129, T> outbound(Function<T, byte[]> body) {
        return new class_9139<>() {
            @Override
            public T decode(class_9129 buf) {
                throw new UnsupportedOperationException("client-to-server only");
            }

            @Override
            public void encode(class_9129 buf, T value) {
                buf.method_52983(body.apply(value));
            }
        };
    }

    private static <T extends class_8710> class_8710.class_9154<T> type(String path) {
        // Every channel id uses the namespace nxcosmetic, with the paths menu, confirm,
        // menu_action and confirm_response.
        return new class_8710.class_9154<>(class_2960.method_60655("nxcosmetic", path));
    }

    /** S2C manifest frame (MenuProtocol). */
    public record MenuFramePayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<MenuFramePayload> TYPE = type("menu");

        /**
         * The array is cloned on the way in and in data(), so neither the sender's array nor a
         * reader's copy can change what the record holds.
         */
        public MenuFramePayload { data = data.clone(); }

        @Override
        public byte[] data() { return data.clone(); }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /** S2C confirmation frame (ConfirmationProtocol). */
    public record ConfirmationFramePayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<ConfirmationFramePayload> TYPE = type("confirm");

        public ConfirmationFramePayload { data = data.clone(); }

        @Override
        public byte[] data() { return data.clone(); }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /** C2S menu action (MenuProtocol.action). */
    public record MenuActionPayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<MenuActionPayload> TYPE = type("menu_action");

        /**
         * Same copy-in and copy-out rule; a null array throws on clone.
         */
        public MenuActionPayload { data = data.clone(); }

        @Override
        public byte[] data() { return data.clone(); }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /** C2S confirmation answer (ConfirmationProtocol.response). */
    public record ConfirmationResponsePayload(byte[] data) implements class_8710 {
        public static final class_8710.class_9154<ConfirmationResponsePayload> TYPE = type("confirm_response");

        public ConfirmationResponsePayload { data = data.clone(); }

        @Override
        public byte[] data() { return data.clone(); }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }
}
