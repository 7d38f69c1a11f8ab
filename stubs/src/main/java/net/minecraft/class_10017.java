// Stand-in for Minecraft's entity render state; not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_10017 {
    /** age in ticks (with partial tick) */
    public float field_53328;
    /** width */
    public float field_53329;
    /** height */
    public float field_53330;
    /** invisible */
    public boolean field_53333;
    /** sneaking */
    public boolean field_53335;
    /** name label position, null when none */
    public class_243 field_53337;
    /** packed light */
    public int field_61820;
    /** outline color */
    public int field_61821;
    /** shadow pieces */
    public final List<Object> field_61823 = new ArrayList<>();
}
