/*
 * Tests MenuManifest.decode on hand-written manifests. One test lists whole manifests and default
 * cards that must each fail with IOException. The other checks that ids without their own card get
 * default_card, with its palette and owned button, while states it does not list stay hidden and
 * inactive.
 */
package nn.nexora.cosmetic.client.menu.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import nn.nexora.cosmetic.client.menu.model.MenuManifest.CardState;

class MenuManifestTest {
    /**
     * This is the smallest category list the valid cases use: one category whose only slot is
     * cape.
     */
    private static final String CATEGORIES = "\"categories\":[{\"id\":\"c\",\"slots\":[\"cape\"]}]";

    private static MenuManifest decode(String json) throws IOException {
        // Every apostrophe becomes a double quote, so test JSON can use single quotes, but no
        // value here may contain an apostrophe.
        return MenuManifest.decode(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    private static MenuManifest withCard(String card) throws IOException {
        return decode("{\"revision\":1," + CATEGORIES + ",\"default_card\":" + card + "}");
    }

    @Test
    void decodeRejectsInvalidManifests() {
        // Cases in order: truncated JSON, empty input, negative revision, no categories, a slot
        // named tail, a repeated category id, and no default_card.
        for (String json : new String[] {"{", "", "{\"revision\":-1," + CATEGORIES + ",\"default_card\":{}}",
                "{\"revision\":1,\"categories\":[],\"default_card\":{}}",
                "{\"revision\":1,\"categories\":[{\"id\":\"c\",\"slots\":[\"tail\"]}],\"default_card\":{}}",
                "{\"revision\":1,\"categories\":[{\"id\":\"c\",\"slots\":[\"cape\"]},{\"id\":\"c\",\"slots\":[\"head\"]}],\"default_card\":{}}",
                "{\"revision\":1," + CATEGORIES + "}"}) {
            assertThrows(IOException.class, () -> decode(json), json);
        }
        // Card cases in order: an owned button marked interactive with no action, an action of
        // Equip Now, a five-digit header colour, and a 1025-character title.
        for (String card : new String[] {"{'buttons':{'owned':{'interactive':true}}}",
                "{'buttons':{'owned':{'action':'Equip Now'}}}", "{'palette':{'header':'#12345'}}",
                "{'title':'" + "x".repeat(1025) + "'}"}) {
            assertThrows(IOException.class, () -> withCard(card), card);
        }
    }

    @Test
    void unlistedIdsGetTheDefaultCard() throws IOException {
        MenuManifest manifest = decode("{'revision':2," + CATEGORIES + ",'default_card':{'palette':{'body':'#102030'},"
            + "'buttons':{'owned':{'action':'nxcosmetic:equip','text':'Equip'}}},'cards':{'crown':{'title':'Crown'}}}");
        assertEquals("Crown", manifest.card("crown").title());
        MenuManifest.Card fallback = manifest.card("cape");
        assertEquals("<name>", fallback.title());
        // #102030 has no alpha digits and comes back fully opaque as 0xFF102030.
        assertEquals(0xFF102030, fallback.palette().bodyArgb());
        assertEquals(new MenuManifest.Button(true, true, true, Optional.of("nxcosmetic:equip"), "Equip"),
            fallback.button(CardState.OWNED));
        assertFalse(fallback.button(CardState.LOCKED).visible() || fallback.button(CardState.LOCKED).interactive());
        // The crown card does not take the default card's owned action.
        assertTrue(manifest.card("crown").button(CardState.OWNED).actionId().isEmpty());
    }
}
