// Stand-in for Fabric API's payload type registry; not Fabric's code.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<class_9129> PLAY_S2C = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<class_9129> PLAY_C2S = new PayloadTypeRegistry<>();
    private final Map<String, class_9139<? super B, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return PLAY_S2C;
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return PLAY_C2S;
    }

    /** Registers the codec of a payload type; a channel can be registered once. */
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        Objects.requireNonNull(codec, "codec");
        if (codecs.putIfAbsent(id.comp_2242().toString(), codec) != null) {
            throw new IllegalArgumentException("payload type already registered: " + id.comp_2242());
        }
    }

    /** The codec registered for a channel, or null (stand-in lookup for the client networking). */
    public class_9139<? super B, ? extends class_8710> codec(String channel) {
        return codecs.get(channel);
    }
}
