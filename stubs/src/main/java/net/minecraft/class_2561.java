// Stand-in for Minecraft's chat text; not the game's code.
package net.minecraft;

public interface class_2561 {
    /** The plain string, translations resolved. */
    String getString();

    /** literal(text) */
    static class_5250 method_43470(String text) {
        return new class_5250(text, null);
    }

    /** translatable(key) */
    static class_5250 method_43471(String key) {
        return new class_5250(null, key);
    }

    /** empty() */
    static class_5250 method_43473() {
        return new class_5250("", null);
    }
}
