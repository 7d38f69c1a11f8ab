/*
 * Tests MiniMessageText.parse in two modes. Given an item and a state, it fills <name>, <author>
 * and <state> from them. Without them, it turns tags into text styles. Placeholder values go in as
 * plain text, so markup inside a name is shown literally and styles nothing.
 */
package nn.nexora.cosmetic.client.menu.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Instant;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2583;
import net.minecraft.class_5250;
import org.junit.jupiter.api.Test;

import nn.nexora.cosmetic.client.menu.model.MenuManifest.CardState;
import nn.nexora.cosmetic.client.model.CatalogItem;
import nn.nexora.cosmetic.client.model.CosmeticKind;
import nn.nexora.cosmetic.client.model.CosmeticOptions;
import nn.nexora.cosmetic.client.model.CosmeticSlot;

class MiniMessageTextTest {
    private static CatalogItem item(String name, String author) {
        // Only name and author vary; the other fields are fixed values that let the item be built.
        return new CatalogItem("id", name, Optional.ofNullable(author), CosmeticKind.CAPE, CosmeticSlot.CAPE, Map.of(),
            CosmeticOptions.image(1, 1), 1, Instant.EPOCH);
    }

    private static class_2583 style(String markup) {
        return ((class_5250) MiniMessageText.parse(markup)).method_10866();
    }

    @Test
    void placeholdersComeFromTheItemAndStayLiteral() {
        assertEquals("Aurora by Nyx (Owned)",
            MiniMessageText.parse("<name> by <author> (<state>)", item("Aurora", "Nyx"), CardState.OWNED).getString());
        // A missing author becomes an empty string, and LOCKED renders as Locked.
        assertEquals("[] Locked", MiniMessageText.parse("[<author>] <state>", item("A", null), CardState.LOCKED).getString());
        class_5250 injected = (class_5250) MiniMessageText.parse("<name>", item("<red>Evil</red>", "<b>x"), CardState.EQUIPPED);
        assertEquals("<red>Evil</red>", injected.getString());
        // A null colour shows that the <red> inside the name was never parsed as markup.
        assertNull(injected.method_10866().color());
    }

    @Test
    void markupBecomesTextStyles() {
        assertEquals(new class_2583(0xFF5555, null, null, null, null, null), style("<red>Hi"));
        // <!i> yields an explicit false next to the true from <b>, while unset fields stay null.
        assertEquals(new class_2583(0x7CFFCB, true, false, null, null, null), style("<#7CFFCB><b><!i>Hi"));
        assertEquals("Hi there", MiniMessageText.parse("<u>Hi</u> <st>there").getString());
        // The <lang:...> tag resolves its translation key, which gives Cosmetics here.
        assertEquals("Cosmetics", MiniMessageText.parse("<lang:screen.nxcosmetic.cosmetic_menu>").getString());
    }
}
