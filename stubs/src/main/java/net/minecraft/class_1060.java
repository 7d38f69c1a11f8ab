// Stand-in for Minecraft's texture manager: textures by id, ticking the tickable ones; not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class class_1060 implements class_1061 {
    private final Map<class_2960, class_1044> textures = new LinkedHashMap<>();

    /** registerTexture: replaces (and closes) an earlier texture under the id */
    public void method_4616(class_2960 id, class_1044 texture) {
        Objects.requireNonNull(texture, "texture");
        class_1044 previous = textures.put(Objects.requireNonNull(id, "id"), texture);
        if (previous != null && previous != texture) previous.close();
    }

    /** getTexture, null when nothing is registered */
    public class_1044 method_4619(class_2960 id) {
        return textures.get(id);
    }

    /** tick: ticks every tickable texture */
    @Override
    public void method_4622() {
        for (class_1044 texture : new ArrayList<>(textures.values())) {
            if (texture instanceof class_1061 tickable) tickable.method_4622();
        }
    }
}
