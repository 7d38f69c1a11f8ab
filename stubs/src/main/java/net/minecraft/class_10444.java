// Stand-in for Minecraft's item render state (the item a model holds or wears); not the game's code.
package net.minecraft;

public final class class_10444 {
    public class_1799 stack = class_1799.field_8037;

    /** clear */
    public void method_65605() {
        stack = class_1799.field_8037;
    }
}
