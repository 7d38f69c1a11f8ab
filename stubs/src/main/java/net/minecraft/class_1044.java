// Stand-in for Minecraft's abstract texture (GPU texture, view and sampler); not the game's code.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class class_1044 implements AutoCloseable {
    /** GPU texture */
    protected GpuTexture field_56974;
    /** GPU texture view */
    protected GpuTextureView field_60597;
    /** sampler */
    protected GpuSampler field_63613;

    /** Releases the GPU texture and its view. */
    @Override
    public void close() {
        if (field_60597 != null) field_60597.close();
        if (field_56974 != null) field_56974.close();
        field_60597 = null;
        field_56974 = null;
    }
}
