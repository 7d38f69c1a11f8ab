// Stand-in for blaze3d's GPU texture view (no GPU here); not the game's code.
package com.mojang.blaze3d.textures;

public final class GpuTextureView implements AutoCloseable {
    public GpuTextureView(GpuTexture texture) {
    }

    @Override
    public void close() {
    }
}
