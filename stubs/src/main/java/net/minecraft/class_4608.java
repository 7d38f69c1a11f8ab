// Stand-in for Minecraft's overlay texture constants; not the game's code.
package net.minecraft;

public final class class_4608 {
    /** default overlay: u 0, v 10 packed */
    public static final int field_21444 = 10 << 16;

    private class_4608() {
    }
}
