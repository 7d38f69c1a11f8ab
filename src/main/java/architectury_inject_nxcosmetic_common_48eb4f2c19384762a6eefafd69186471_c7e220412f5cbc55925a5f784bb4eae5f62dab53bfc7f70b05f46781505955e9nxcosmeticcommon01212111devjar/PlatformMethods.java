/*
 * Always reports "fabric" as the current target platform, a fixed string with no runtime check.
 */
package architectury_inject_nxcosmetic_common_48eb4f2c19384762a6eefafd69186471_c7e220412f5cbc55925a5f784bb4eae5f62dab53bfc7f70b05f46781505955e9nxcosmeticcommon01212111devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
