// Stand-in for Minecraft's entity renderer factory and its context; not the game's code.
package net.minecraft;

public interface class_5617 {
    /** context */
    final class class_5618 {
        private final class_10201 equipmentModels;

        public class_5618(class_10201 equipmentModels) {
            this.equipmentModels = equipmentModels;
        }

        /** equipment models */
        public class_10201 method_64071() {
            return equipmentModels;
        }
    }
}
