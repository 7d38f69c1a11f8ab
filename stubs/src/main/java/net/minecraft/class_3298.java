// Stand-in for Minecraft's resource (one file of a resource pack); not the game's code.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

public final class class_3298 {
    private final Opener opener;

    public class_3298(Opener opener) {
        this.opener = opener;
    }

    /** getInputStream */
    public InputStream method_14482() throws IOException {
        return opener.open();
    }

    @FunctionalInterface
    public interface Opener {
        InputStream open() throws IOException;
    }
}
