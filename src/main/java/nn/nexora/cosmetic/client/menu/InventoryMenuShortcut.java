/*
 * Adds a button to class_490 screens that opens the cosmetic menu, placed just left of the
 * recipe-book button. On each screen init, install looks for that button by type, size and
 * expected y, creates the shortcut hidden, and records owner, recipe button and shortcut as the
 * one tracked instance. A before-render hook repositions the shortcut each frame while it is still
 * the tracked one. The controller's tick calls tick, which forgets the tracked screen once another
 * screen is current and otherwise shows or hides the button by controller.canOpen.
 */
package nn.nexora.cosmetic.client.menu;

import java.util.Objects;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_11907;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_344;
import net.minecraft.class_4264;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_6382;
import net.minecraft.class_7919;

/** Attaches the cosmetic button beside the recipe book button of the player inventory screen. */
final class InventoryMenuShortcut {
    /**
     * Fallback layout used to place the shortcut when no matching recipe-book button is found.
     */
    private static final int INVENTORY_WIDTH = 176;
    private static final int RECIPE_BUTTON_X = 104;
    private static final int RECIPE_BUTTON_Y_FROM_CENTER = -22;
    private static final int RECIPE_BUTTON_WIDTH = 20;
    private static final int RECIPE_BUTTON_HEIGHT = 18;
    private static final int BUTTON_WIDTH = 20;
    private static final int BUTTON_HEIGHT = 18;
    private static final int BUTTON_GAP = 4;

    private final CosmeticMenuController controller;
    /**
     * These three fields always refer to the same init and are cleared together in tick.
     */
    private class_490 owner;
    private class_339 recipeBookButton;
    private ShortcutButton button;

    InventoryMenuShortcut(CosmeticMenuController controller) {
        this.controller = Objects.requireNonNull(controller, "controller");
    }

    void install() {
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof class_490 inventory)) return;
            class_339 recipeButton = findRecipeBookButton(screen, height);
            // The inventory screen is passed as returnTo, so leaving the menu can go back to it.
            ShortcutButton shortcut = new ShortcutButton(0, 0, () -> controller.open(client, screen));
            positionBesideRecipeBook(shortcut, recipeButton, width, height);
            shortcut.method_47400(class_7919.method_47407(class_2561.method_43471("key.nxcosmetic.cosmetic_menu")));
            // Both flags start false; update sets them to the canOpen result.
            shortcut.field_22764 = false;
            shortcut.field_22763 = false;
            Screens.getButtons(screen).add(shortcut);
            owner = inventory;
            recipeBookButton = recipeButton;
            button = shortcut;

            ScreenEvents.beforeRender(screen).register((current, graphics, mouseX, mouseY, partialTick) -> {
                // Each init of the same screen adds another render listener; this check lets only
                // the listener from the latest init move the button, using that init's width and
                // height.
                if (owner != inventory || button != shortcut) return;
                positionBesideRecipeBook(shortcut, recipeButton, width, height);
            });
            // Runs once right away so visibility and position are correct before the first tick.
            update(client);
        });
    }

    void tick(class_310 client) {
        // Once any other screen is current the tracked state is dropped, and the button is not
        // updated again until a new init.
        if (client.field_1755 != owner) {
            owner = null;
            recipeBookButton = null;
            button = null;
            return;
        }
        update(client);
    }

    private void update(class_310 client) {
        if (button == null) return;
        boolean available = controller.canOpen(client);
        button.field_22764 = available;
        button.field_22763 = available;
        // Uses the owner's current field_22789 and field_22790 rather than the values captured at
        // init.
        positionBesideRecipeBook(button, recipeBookButton, owner.field_22789, owner.field_22790);
    }

    private static class_339 findRecipeBookButton(class_437 screen, int screenHeight) {
        // For example, with a screen height of 300 the recipe button is expected at y = 150 - 22 =
        // 128.
        int expectedY = screenHeight / 2 + RECIPE_BUTTON_Y_FROM_CENTER;
        // Takes the first class_344 that is 20 by 18 at the expected y; if none matches, the
        // result is null and the fallback layout is used.
        return Screens.getButtons(screen).stream()
                .filter(class_344.class::isInstance)
                .filter(widget -> widget.method_25368() == RECIPE_BUTTON_WIDTH)
                .filter(widget -> widget.method_25364() == RECIPE_BUTTON_HEIGHT)
                .filter(widget -> widget.method_46427() == expectedY)
                .findFirst()
                .orElse(null);
    }

    private static void positionBesideRecipeBook(
            ShortcutButton shortcut,
            class_339 recipeButton,
            int screenWidth,
            int screenHeight
    ) {
        // For example, with width 400 and height 300 and no recipe button: x = (400 - 176) / 2 +
        // 104 = 216 and y = 128, so the shortcut sits at x = 216 - 20 - 4 = 192, y = 128 + (18 -
        // 18) / 2 = 128.
        int recipeX = recipeButton == null ? (screenWidth - INVENTORY_WIDTH) / 2 + RECIPE_BUTTON_X : recipeButton.method_46426();
        int recipeY = recipeButton == null ? screenHeight / 2 + RECIPE_BUTTON_Y_FROM_CENTER : recipeButton.method_46427();
        int recipeHeight = recipeButton == null ? RECIPE_BUTTON_HEIGHT : recipeButton.method_25364();
        shortcut.method_48229(
                recipeX - BUTTON_WIDTH - BUTTON_GAP,
                recipeY + (recipeHeight - BUTTON_HEIGHT) / 2
        );
    }

    /** A vanilla-textured inventory button drawn with an item icon. */
    private static final class ShortcutButton extends class_4264 {
        /**
         * One icon stack shared by every shortcut button.
         */
        private static final class_1799 ICON = new class_1799(class_1802.field_8634);
        private final Runnable action;

        private ShortcutButton(int x, int y, Runnable action) {
            super(x, y, BUTTON_WIDTH, BUTTON_HEIGHT, class_2561.method_43471("key.nxcosmetic.cosmetic_menu"));
            this.action = Objects.requireNonNull(action, "action");
        }

        @Override
        public void method_25306(class_11907 input) {
            action.run();
        }

        @Override
        protected void method_75752(class_332 graphics, int mouseX, int mouseY, float partialTick) {
            method_75794(graphics);
            // The icon is drawn 2 pixels right and 1 pixel down from the button's corner.
            graphics.method_51445(ICON, method_46426() + 2, method_46427() + 1);
        }

        @Override
        protected void method_47399(class_6382 output) {
            // Narration is delegated to method_37021.
            method_37021(output);
        }
    }
}
