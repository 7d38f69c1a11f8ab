// Stand-in for Minecraft's profiler access; not the game's code.
package net.minecraft;

public final class class_10209 {
    private static final ThreadLocal<class_3695> PROFILER = ThreadLocal.withInitial(class_3695::new);

    private class_10209() {
    }

    /** the current thread's profiler */
    public static class_3695 method_64146() {
        return PROFILER.get();
    }
}
