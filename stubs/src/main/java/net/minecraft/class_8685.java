// Stand-in for Minecraft's player skin textures; not the game's code.
package net.minecraft;

/** body texture, cape (nullable), elytra (nullable), model type, secure */
public record class_8685(class_12079.class_12081 comp_1626, class_12079.class_12081 comp_1627,
                         class_12079.class_12081 comp_1628, Model comp_1629, boolean comp_1630) {
    public enum Model { SLIM, WIDE }
}
