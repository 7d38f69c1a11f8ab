// Stand-in for Minecraft's render state of an entity that holds items in its arms; not the game's code.
package net.minecraft;

public class class_10426 extends class_10042 {
    /** hand swing progress */
    public float field_63604;
    /** right arm pose */
    public class_572.class_573 field_55306 = class_572.class_573.field_3409;
    /** left arm pose */
    public class_572.class_573 field_55304 = class_572.class_573.field_3409;
    /** swing animation kind */
    public class_12122 field_63603 = class_12122.field_63398;
    /** right hand item */
    public final class_10444 field_55307 = new class_10444();
    /** left hand item */
    public final class_10444 field_55305 = new class_10444();
    /** right hand stack */
    public class_1799 field_63602 = class_1799.field_8037;
    /** left hand stack */
    public class_1799 field_63601 = class_1799.field_8037;
}
