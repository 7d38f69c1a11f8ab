// Stand-in for Minecraft's entity render dispatcher (player renderers only); not the game's code.
package net.minecraft;

public final class class_898 {
    private final class_5617.class_5618 context = new class_5617.class_5618(class_10201.builtIn());
    private class_1007 wide;
    private class_1007 slim;

    /** getRenderer: the player renderer for the skin's model, created once. */
    @SuppressWarnings("unchecked")
    public <E extends class_1297> class_897<? super E, ?> method_3953(E entity) {
        if (!(entity instanceof class_742 player)) throw new IllegalArgumentException("no renderer for " + entity);
        return (class_897<? super E, ?>) (Object) player(player.method_52814());
    }

    /** getRenderer for an extracted state, as the GUI's entity previews use it. */
    public class_1007 renderer(class_10017 state) {
        if (!(state instanceof class_10055 player)) throw new IllegalArgumentException("no renderer for " + state);
        return player(player.field_53520);
    }

    private class_1007 player(class_8685 skin) {
        if (skin.comp_1629() == class_8685.Model.SLIM) {
            if (slim == null) slim = new class_1007(context, true);
            return slim;
        }
        if (wide == null) wide = new class_1007(context, false);
        return wide;
    }
}
