// Stand-in for Minecraft's render type: a readable name and its texture; not the game's code.
package net.minecraft;

import java.util.Objects;

public final class class_1921 {
    private final String name;
    private final class_2960 texture;

    public class_1921(String name, class_2960 texture) {
        this.name = Objects.requireNonNull(name, "name");
        this.texture = texture;
    }

    public String name() {
        return name;
    }

    public class_2960 texture() {
        return texture;
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "(" + texture + ")";
    }
}
