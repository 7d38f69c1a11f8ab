// Stand-in for Minecraft's key binding: counts presses of its key until read; not the game's code.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    private static final List<class_304> ALL = new CopyOnWriteArrayList<>();
    private final int code;
    private int timesPressed;

    public class_304(String translationKey, int code, class_11900 category) {
        this.code = code;
        ALL.add(this);
    }

    /** wasPressed: takes one counted press. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** Counts a press on every binding of the key (the client does this on its thread). */
    public static void press(int code) {
        for (class_304 binding : ALL) if (binding.code == code) binding.timesPressed++;
    }

    /** Key binding category. */
    public record class_11900(class_2960 id) {
        /** create(id) */
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
