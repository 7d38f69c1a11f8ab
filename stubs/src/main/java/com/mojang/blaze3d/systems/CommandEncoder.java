// Stand-in for blaze3d's command encoder (no GPU here: uploads are checked and dropped); not the game's code.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;

import net.minecraft.class_1011;

public final class CommandEncoder {
    /** Copies a region of the image into the texture at (destX, destY). */
    public void writeToTexture(GpuTexture texture, class_1011 image, int mipLevel, int depthOrLayer, int destX, int destY,
                               int width, int height, int sourceX, int sourceY) {
        if (texture.isClosed()) throw new IllegalStateException("texture is closed");
        if (sourceX < 0 || sourceY < 0 || sourceX + width > image.method_4307() || sourceY + height > image.method_4323()
                || destX < 0 || destY < 0 || destX + width > texture.getWidth(mipLevel) || destY + height > texture.getHeight(mipLevel)) {
            throw new IllegalArgumentException("upload region out of bounds");
        }
    }
}
