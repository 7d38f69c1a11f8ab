// Stand-in for Minecraft's profiler: a stack of section names; not the game's code.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

public final class class_3695 {
    private final Deque<String> sections = new ArrayDeque<>();

    /** push */
    public void method_15396(String section) {
        sections.push(section);
    }

    /** pop */
    public void method_15407() {
        if (sections.isEmpty()) throw new IllegalStateException("profiler pop without push");
        sections.pop();
    }
}
