// Stand-in for Minecraft's player inventory screen: its background and the recipe book button; not the game's code.
package net.minecraft;

public class class_490 extends class_437 {
    private static final class_2960 BACKGROUND = class_2960.method_60656("textures/gui/container/inventory.png");
    private static final class_2960 RECIPE_BUTTON = class_2960.method_60656("recipe_book/button");

    public class_490() {
        super(class_2561.method_43471("container.crafting"));
    }

    @Override
    protected void method_25426() {
        // The recipe book itself is not part of this host, so pressing its button does nothing.
        method_37063(new class_344((field_22789 - 176) / 2 + 104, field_22790 / 2 - 22, 20, 18, RECIPE_BUTTON, button -> { }));
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        int x = (field_22789 - 176) / 2;
        int y = (field_22790 - 166) / 2;
        graphics.method_70845(BACKGROUND, x, y, x + 176, y + 166, 0.0F, 1.0F, 0.0F, 1.0F);
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
