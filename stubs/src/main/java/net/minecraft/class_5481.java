// Stand-in for Minecraft's ordered (laid out) text; not the game's code.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    /** EMPTY */
    class_5481 field_26385 = () -> "";

    /** The characters of this line (stand-in accessor). */
    String text();
}
