// Stand-in for blaze3d's GPU device (no GPU here); not the game's code.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

public final class GpuDevice {
    public GpuTexture createTexture(String label, int usage, TextureFormat format, int width, int height,
                                    int depthOrLayers, int mipLevels) {
        if (width < 1 || height < 1) throw new IllegalArgumentException("texture size must be positive");
        // This keeps only the size; the game's device allocates a real GPU texture.
        return new GpuTexture(width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }
}
