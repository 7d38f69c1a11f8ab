// Stand-in for Minecraft's item: a name and its default data components; not the game's code.
package net.minecraft;

import java.util.Map;

public class class_1792 {
    private final String name;
    private final Map<class_9331<?>, Object> components;

    public class_1792(String name, Map<class_9331<?>, Object> components) {
        this.name = name;
        this.components = Map.copyOf(components);
    }

    public <T> T component(class_9331<T> type) {
        @SuppressWarnings("unchecked")
        T value = (T) components.get(type);
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
