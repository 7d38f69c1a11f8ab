// Stand-in for Minecraft's model sprite getter; not the game's code.
package net.minecraft;

public interface class_9826 {
    /** sprite of a material */
    class_1058 method_65739(class_4730 material, class_10813 model);

    /** sprite for a texture reference that did not resolve */
    class_1058 method_65740(String reference, class_10813 model);
}
