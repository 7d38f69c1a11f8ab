// Stand-in for blaze3d's texture format; not the game's code.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8
}
