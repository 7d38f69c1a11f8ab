// Stand-in for Minecraft's submittable baked geometry; not the game's code.
package net.minecraft;

import java.util.Objects;

public record class_10893(class_10889 model) {
    public class_10893 {
        Objects.requireNonNull(model, "model");
    }
}
