// Stand-in for Minecraft's item stack; not the game's code.
package net.minecraft;

public final class class_1799 {
    /** the empty stack */
    public static final class_1799 field_8037 = new class_1799(null);

    private final class_1792 item;

    public class_1799(class_1792 item) {
        this.item = item;
    }

    /** isEmpty */
    public boolean method_7960() {
        return item == null;
    }

    /** get(component), null when absent */
    public <T> T method_58694(class_9331<T> type) {
        return item == null ? null : item.component(type);
    }

    @Override
    public String toString() {
        return item == null ? "empty" : item.toString();
    }
}
