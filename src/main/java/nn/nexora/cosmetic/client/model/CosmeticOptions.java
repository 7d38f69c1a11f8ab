/*
 * Rendering options for a cosmetic, with frames limited to 1..256, ticks per frame to 1..120 and
 * flags to 0..127, and an offset that becomes Offset.ZERO when null. image builds options without
 * an attachment, while accessory requires one. Attachment maps to and from lowercase wire names,
 * and Offset keeps each axis finite within -32..32.
 */
package nn.nexora.cosmetic.client.model;

import java.util.Locale;

public record CosmeticOptions(
    int frames,
    int ticksPerFrame,
    Attachment attachment,
    Offset offset,
    boolean mirrored,
    int flags
) {
    public CosmeticOptions {
        if (frames < 1 || frames > 256) {
            throw new IllegalArgumentException("frames must be between 1 and 256");
        }
        if (ticksPerFrame < 1 || ticksPerFrame > 120) {
            throw new IllegalArgumentException("ticksPerFrame must be between 1 and 120");
        }
        // 0x7F is 127, so only the low seven bits may be set.
        if (flags < 0 || flags > 0x7F) {
            throw new IllegalArgumentException("flags must be between 0 and 127");
        }
        // The null offset is replaced after the range checks, so the offset component is never
        // null.
        offset = offset == null ? Offset.ZERO : offset;
    }

    public static CosmeticOptions image(int frames, int ticksPerFrame) {
        return new CosmeticOptions(frames, ticksPerFrame, null, Offset.ZERO, false, 0);
    }

    public static CosmeticOptions accessory(
        int frames,
        int ticksPerFrame,
        Attachment attachment,
        Offset offset,
        boolean mirrored,
        int flags
    ) {
        if (attachment == null) {
            throw new IllegalArgumentException("accessory attachment is required");
        }
        return new CosmeticOptions(frames, ticksPerFrame, attachment, offset, mirrored, flags);
    }

    public enum Attachment {
        HEAD,
        BODY,
        LEFT_ARM,
        RIGHT_ARM,
        LEFT_LEG,
        RIGHT_LEG;

        /**
         * The value is trimmed and uppercased before valueOf, so " left_arm " gives LEFT_ARM; null
         * is turned into a name that matches no constant, so it fails and is rethrown with the
         * same message.
         */
        public static Attachment fromWire(String value) {
            try {
                return valueOf(value == null ? "" : value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                throw new IllegalArgumentException("unsupported accessory attachment", exception);
            }
        }

        public String wireName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public record Offset(double x, double y, double z) {
        public static final Offset ZERO = new Offset(0, 0, 0);

        public Offset {
            if (!valid(x) || !valid(y) || !valid(z)) {
                throw new IllegalArgumentException("offset values must be finite and between -32 and 32");
            }
        }

        private static boolean valid(double value) {
            return Double.isFinite(value) && value >= -32.0D && value <= 32.0D;
        }
    }
}
