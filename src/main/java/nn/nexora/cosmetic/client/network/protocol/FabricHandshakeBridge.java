/*
 * Connects the handshake and asset code to Fabric networking. register declares three S2C and two
 * C2S payload types and forwards each received payload to the given consumers. requestSession
 * sends a hello built from the version strings and the cosmetica flag held in the fields.
 */
package nn.nexora.cosmetic.client.network.protocol;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_310;

/** Registers the handshake, invalidation and asset channels; receivers run on the client thread. */
public final class FabricHandshakeBridge {
    private final String modVersion;
    private final String gameVersion;
    private final boolean cosmeticaPresent;

    public FabricHandshakeBridge(String modVersion, String gameVersion, boolean cosmeticaPresent) {
        this.modVersion = Objects.requireNonNull(modVersion, "modVersion");
        this.gameVersion = Objects.requireNonNull(gameVersion, "gameVersion");
        this.cosmeticaPresent = cosmeticaPresent;
    }

    public void register(BiConsumer<HandshakeProtocol.AdapterMessage, class_310> handshake,
            BiConsumer<byte[], class_310> invalidation, BiConsumer<byte[], class_310> assetFrames) {
        // Types are registered before the receivers below, which attach to those same TYPE keys.
        PayloadTypeRegistry.playS2C().register(HandshakeResponsePayload.TYPE, HandshakeResponsePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(InvalidationPayload.TYPE, InvalidationPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(AssetFramePayload.TYPE, AssetFramePayload.CODEC);
        PayloadTypeRegistry.playC2S().register(HelloPayload.TYPE, HelloPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(AssetRequestPayload.TYPE, AssetRequestPayload.CODEC);
        // HandshakeResponsePayload already carries a parsed AdapterMessage, while the other two
        // channels pass raw bytes for the consumer to parse.
        ClientPlayNetworking.registerGlobalReceiver(HandshakeResponsePayload.TYPE,
                (payload, context) -> handshake.accept(payload.message(), context.client()));
        ClientPlayNetworking.registerGlobalReceiver(InvalidationPayload.TYPE,
                (payload, context) -> invalidation.accept(payload.data(), context.client()));
        ClientPlayNetworking.registerGlobalReceiver(AssetFramePayload.TYPE,
                (payload, context) -> assetFrames.accept(payload.data(), context.client()));
    }

    public boolean available() {
        // True only when the server has declared the hello channel.
        return ClientPlayNetworking.canSend(HelloPayload.TYPE);
    }

    public void requestSession() {
        // Sends without checking available(). HandshakeProtocol.hello throws UncheckedIOException
        // if either version string exceeds 1,024 UTF-8 bytes.
        ClientPlayNetworking.send(new HelloPayload(
                HandshakeProtocol.hello(modVersion, gameVersion, cosmeticaPresent)));
    }
}
