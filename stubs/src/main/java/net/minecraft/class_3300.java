// Stand-in for Minecraft's resource manager: assets/<namespace>/<path> on the class path; not the game's code.
package net.minecraft;

import java.io.FileNotFoundException;
import java.net.URL;

public final class class_3300 {
    public class_3298 getResourceOrThrow(class_2960 id) throws FileNotFoundException {
        String name = "assets/" + id.method_12836() + "/" + id.method_12832();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = (loader != null ? loader : class_3300.class.getClassLoader()).getResource(name);
        if (url == null) throw new FileNotFoundException(id.toString());
        return new class_3298(url::openStream);
    }
}
