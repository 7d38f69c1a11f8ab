// Stand-in for blaze3d's GPU sampler; not the game's code.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter) {
}
