// Stand-in for blaze3d's texture filter mode; not the game's code.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST
}
