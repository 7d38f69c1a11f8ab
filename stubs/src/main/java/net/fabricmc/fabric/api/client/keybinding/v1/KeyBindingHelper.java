// Stand-in for Fabric API's key binding registration; not Fabric's code.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.Objects;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    /** Bindings take key presses once constructed; this only hands the binding back. */
    public static class_304 registerKeyBinding(class_304 binding) {
        return Objects.requireNonNull(binding, "binding");
    }
}
