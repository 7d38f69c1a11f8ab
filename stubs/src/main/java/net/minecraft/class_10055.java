// Stand-in for Minecraft's player (avatar) render state; not the game's code.
package net.minecraft;

public class class_10055 extends class_10034 {
    /** skin */
    public class_8685 field_53520;
    /** name shown under the player's name, null when none */
    public String field_53525;
    /** parrot variant on the left / right shoulder, null when none */
    public Integer field_53526;
    public Integer field_53527;
    /** cape part shown */
    public boolean field_53532 = true;
    public float field_53534;
    public boolean field_53535;
    public float field_53536;
    public float field_53537;
    public float field_53538;
    public int field_53539;
    public int field_53540;
    public boolean field_53542;
    /** spyglass / held item state */
    public final class_10444 field_55317 = new class_10444();
}
