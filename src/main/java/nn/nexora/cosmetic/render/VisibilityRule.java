package nn.nexora.cosmetic.render;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/// Conditions under which an accessory is hidden, each decoded from its own bit of a flag mask.
public enum VisibilityRule {
    HELMET(1<<0),
    CHESTPLATE(1<<1),
    LEGGINGS(1<<2),
    BOOTS(1<<3),
    CAPE(1<<4),
    ELYTRA(1<<5),
    PARROT(1<<6);

    private final int mask;

    VisibilityRule(int mask) {
        this.mask = mask;
    }

    public static Set<VisibilityRule> decode(int flags) {
        EnumSet<VisibilityRule> result = EnumSet.noneOf(VisibilityRule.class);
        for (VisibilityRule rule : values()) {
            // Bits above 1<<6 are ignored. For example, flags 9 (0b1001) decode to HELMET and
            // BOOTS.
            if ((flags & rule.mask) != 0) {
                result.add(rule);
            }
        }
        // The returned set is read-only.
        return Collections.unmodifiableSet(result);
    }
}
