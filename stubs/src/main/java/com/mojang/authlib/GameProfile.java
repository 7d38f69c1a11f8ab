// Stand-in for authlib's game profile (player id and name); not authlib's code.
package com.mojang.authlib;

import java.util.Objects;
import java.util.UUID;

public record GameProfile(UUID id, String name) {
    public GameProfile {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
    }
}
