// Stand-in for Minecraft's sampler cache; not the game's code.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public final class class_12137 {
    private final Map<FilterMode, GpuSampler> samplers = new EnumMap<>(FilterMode.class);

    /** a sampler for the filter (clamped) */
    public synchronized GpuSampler method_75297(FilterMode filter) {
        return samplers.computeIfAbsent(filter, GpuSampler::new);
    }
}
