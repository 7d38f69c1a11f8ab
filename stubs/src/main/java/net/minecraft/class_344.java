// Stand-in for Minecraft's textured button; not the game's code.
package net.minecraft;

public class class_344 extends class_4185 {
    private final class_2960 texture;

    public class_344(int x, int y, int width, int height, class_2960 texture, class_4241 onPress) {
        super(x, y, width, height, class_2561.method_43473(), onPress);
        this.texture = texture;
    }

    @Override
    protected void method_75752(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Draws one texture whatever the active, hover or focus state, unlike Minecraft's textured
        // button.
        graphics.method_70845(texture, method_46426(), method_46427(), method_46426() + method_25368(), method_46427() + method_25364(), 0.0F, 1.0F, 0.0F, 1.0F);
    }
}
