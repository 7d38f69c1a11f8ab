// Stand-in for Minecraft's asset info types (a texture asset with id and texture path); not the game's code.
package net.minecraft;

public final class class_12079 {
    private class_12079() {
    }

    /** A texture asset: comp_3626 its id, comp_3627 the texture to bind. */
    public interface class_12081 {
        class_2960 comp_3626();

        class_2960 comp_3627();
    }

    public record Texture(class_2960 comp_3626, class_2960 comp_3627) implements class_12081 {
    }
}
