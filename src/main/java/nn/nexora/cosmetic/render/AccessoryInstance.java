/*
 * Immutable description of one placed accessory, with every reference component checked for null
 * in the compact constructor.
 */
package nn.nexora.cosmetic.render;

import java.util.Objects;
import java.util.Set;

import net.minecraft.class_243;

import nn.nexora.cosmetic.render.model.AccessoryModel;

public record AccessoryInstance(String id, String displayName, BodyAnchor anchor,
                                AccessoryModel model, class_243 offset, boolean mirrored,
                                Set<VisibilityRule> hiddenWhen) {
    public AccessoryInstance {
        id = Objects.requireNonNull(id, "id");
        displayName = Objects.requireNonNull(displayName, "displayName");
        anchor = Objects.requireNonNull(anchor, "anchor");
        model = Objects.requireNonNull(model, "model");
        offset = Objects.requireNonNull(offset, "offset");
        // Set.copyOf rejects null elements and keeps the record apart from later changes to the
        // caller's set; mirrored is primitive and needs no check.
        hiddenWhen = Set.copyOf(Objects.requireNonNull(hiddenWhen, "hiddenWhen"));
    }
}
