// Stand-in for Minecraft's text style (colour and decorations; null = inherit); not the game's code.
package net.minecraft;

/**
 * Keeps only colour and five decorations; the game's style also carries shadow colour, click and
 * hover events, insertion and font.
 */
public record class_2583(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null);

    /** withColor(rgb) */
    public class_2583 method_36139(int rgb) { return new class_2583(rgb & 0xFFFFFF, bold, italic, underlined, strikethrough, obfuscated); }

    /** withBold */
    public class_2583 method_10982(Boolean value) { return new class_2583(color, value, italic, underlined, strikethrough, obfuscated); }

    /** withItalic */
    public class_2583 method_10978(Boolean value) { return new class_2583(color, bold, value, underlined, strikethrough, obfuscated); }

    /** withUnderline */
    public class_2583 method_30938(Boolean value) { return new class_2583(color, bold, italic, value, strikethrough, obfuscated); }

    /** withStrikethrough */
    public class_2583 method_36140(Boolean value) { return new class_2583(color, bold, italic, underlined, value, obfuscated); }

    /** withObfuscated */
    public class_2583 method_36141(Boolean value) { return new class_2583(color, bold, italic, underlined, strikethrough, value); }
}
