// Stand-in for Minecraft's button widget and its builder; not the game's code.
package net.minecraft;

import java.util.Objects;
import java.util.function.BooleanSupplier;

public class class_4185 extends class_4264 {
    private final class_4241 onPress;
    private BooleanSupplier highlight = () -> false;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = Objects.requireNonNull(onPress, "onPress");
    }

    /** builder(message, onPress) */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    /** Shows the button highlighted while the supplier says so. */
    public void method_76613(BooleanSupplier highlight) {
        this.highlight = Objects.requireNonNull(highlight, "highlight");
    }

    @Override
    protected boolean highlighted() {
        return highlight.getAsBoolean();
    }

    @Override
    public void method_25306(class_11907 input) {
        onPress.onPress(this);
    }

    @Override
    protected void method_75752(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Only the empty background hook runs; Minecraft's button also draws its message text
        // here, which this stub leaves to the trace line its base class records.
        method_75794(graphics);
    }

    @Override
    protected void method_47399(class_6382 output) {
        method_37021(output);
    }

    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** Button builder. */
    public static final class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** dimensions(x, y, width, height) */
        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** build() */
        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress);
        }
    }
}
