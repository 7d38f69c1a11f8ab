// Stand-in for Minecraft's living entity render state; not the game's code.
package net.minecraft;

public class class_10042 extends class_10017 {
    /** body yaw */
    public float field_53446;
    /** head yaw relative to body */
    public float field_53447;
    /** pitch */
    public float field_53448;
    /** death time */
    public float field_53449;
    /** limb swing animation progress */
    public float field_53450;
    /** limb swing amplitude */
    public float field_53451;
    /** base scale */
    public float field_53453 = 1.0f;
    public boolean field_53455;
    public boolean field_53456;
    public boolean field_53457;
    public boolean field_53458;
    public boolean field_53459;
    public boolean field_53460;
    /** invisible to the viewing player */
    public boolean field_53461;
    /** pose */
    public class_4050 field_53465 = class_4050.field_18076;
    /** head item */
    public final class_10444 field_53467 = new class_10444();
}
