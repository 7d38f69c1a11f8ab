// Stand-in for Minecraft's humanoid (biped) render state; not the game's code.
package net.minecraft;

public class class_10034 extends class_10426 {
    public float field_53403;
    public float field_53405 = 1.0f;
    public float field_53406;
    public float field_53407;
    public boolean field_53410;
    public boolean field_53411;
    public boolean field_53412;
    public boolean field_53413;
    public boolean field_53414;
    public float field_53415;
    public float field_53416;
    public float field_53417;
    /** worn head / chest / legs / feet stacks */
    public class_1799 field_55309 = class_1799.field_8037;
    public class_1799 field_53418 = class_1799.field_8037;
    public class_1799 field_53419 = class_1799.field_8037;
    public class_1799 field_53420 = class_1799.field_8037;
}
