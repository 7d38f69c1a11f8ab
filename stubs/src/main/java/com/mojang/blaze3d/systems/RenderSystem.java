// Stand-in for blaze3d's render system access; not the game's code.
package com.mojang.blaze3d.systems;

import net.minecraft.class_12137;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final class_12137 SAMPLERS = new class_12137();

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static class_12137 getSamplerCache() {
        return SAMPLERS;
    }
}
