/*
 * Decodes a server-sent JSON menu manifest into immutable categories, a top-bar colour and
 * per-item cards, and reports anything malformed as an IOException. decode maps snake_case JSON
 * onto the private Wire records with Gson and validates the categories. It then builds each card
 * through card, button, text, flag and color, filling omitted fields with defaults. The
 * constructor copies the lists and maps, so the result cannot change after decoding. A lookup for
 * an unlisted item id falls back to the default card.
 */
package nn.nexora.cosmetic.client.menu.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import nn.nexora.cosmetic.client.model.CosmeticSlot;

/** Server-authored menu layout: categories by slot, and per-item cards with a button for each state. */
public final class MenuManifest {
    /**
     * Maps JSON keys such as top_bar and default_card onto the camelCase record components.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    /**
     * Counted in UTF-16 chars, as String.length counts them. It applies to every id, title and
     * button text that passes through text.
     */
    private static final int MAX_TEXT = 1024;

    private final long revision;
    private final int topBarArgb;
    private final List<Category> categories;
    private final Card defaultCard;
    private final Map<String, Card> cards;

    private MenuManifest(long revision, int topBarArgb, List<Category> categories, Card defaultCard, Map<String, Card> cards) {
        this.revision = revision;
        this.topBarArgb = topBarArgb;
        this.categories = List.copyOf(categories);
        this.defaultCard = defaultCard;
        this.cards = Map.copyOf(cards);
    }

    /** Parses and validates UTF-8 JSON; any invalid manifest is an IOException. */
    public static MenuManifest decode(byte[] json) throws IOException {
        try {
            Wire wire = GSON.fromJson(new String(Objects.requireNonNull(json, "json"), StandardCharsets.UTF_8), Wire.class);
            // A revision is required; zero is allowed, negative values are not.
            if (wire == null || wire.revision() == null || wire.revision() < 0) throw new IOException("menu manifest needs a revision");
            if (wire.categories() == null || wire.categories().isEmpty()) throw new IOException("menu manifest has no categories");
            List<Category> categories = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            for (WireCategory category : wire.categories()) {
                // A null entry in the categories array is rejected here rather than failing later.
                if (category == null || category.slots() == null || category.slots().isEmpty()) throw new IOException("menu category needs slots");
                Set<CosmeticSlot> slots = EnumSet.noneOf(CosmeticSlot.class);
                // Repeated slot names collapse into one EnumSet entry. An unknown name aborts the
                // whole decode.
                for (String slot : category.slots()) slots.add(CosmeticSlot.fromWire(slot).orElseThrow(() -> new IOException("unknown slot " + slot)));
                Category built = new Category(text(category.id()), text(category.title()), slots);
                // A missing id becomes an empty string through text and is rejected. So is any id
                // already seen, for example two categories both with id hats.
                if (built.id().isEmpty() || !ids.add(built.id())) throw new IOException("menu category ids must be unique and non-empty");
                categories.add(built);
            }
            // default_card is required, because card throws when it is absent and card(String)
            // returns it for every unlisted id.
            Card defaultCard = card(wire.defaultCard());
            Map<String, Card> cards = new HashMap<>();
            // The cards object may be omitted, which leaves every item on the default card.
            if (wire.cards() != null) for (Map.Entry<String, WireCard> entry : wire.cards().entrySet()) cards.put(entry.getKey(), card(entry.getValue()));
            // Without top_bar the bar colour is 0xC0101010.
            return new MenuManifest(wire.revision(), color(wire.topBar(), 0xC0101010), categories, defaultCard, cards);
        } catch (JsonParseException | IllegalArgumentException exception) {
            // Gson parse errors and IllegalArgumentException are rethrown as IOException, so
            // callers handle a single exception type.
            throw new IOException("invalid menu manifest: " + exception.getMessage(), exception);
        }
    }

    public long revision() { return revision; }

    public int topBarArgb() { return topBarArgb; }

    public List<Category> categories() { return categories; }

    /** The card for an item id, or the manifest's default card when it is not listed. */
    public Card card(String id) { return cards.getOrDefault(id, defaultCard); }

    private static Card card(WireCard wire) throws IOException {
        if (wire == null) throw new IOException("menu card is missing");
        Map<CardState, Button> buttons = new EnumMap<>(CardState.class);
        for (CardState state : CardState.values()) {
            // Button keys are the lowercase state names: equipped, owned and locked.
            WireButton button = wire.buttons() == null ? null : wire.buttons().get(state.name().toLowerCase(Locale.ROOT));
            // A missing state gets a hidden, non-interactive, disabled button with no action and
            // empty text, so each decoded card holds all three states.
            buttons.put(state, button == null ? new Button(false, false, false, Optional.empty(), "") : button(button));
        }
        // A missing palette or missing colour falls back to 0xE0202020 for the header and
        // 0xC0101010 for the body.
        WirePalette palette = wire.palette() == null ? new WirePalette(null, null) : wire.palette();
        // visible and title_visible default to true. A missing title becomes the <name> tag, which
        // the item form of MiniMessageText.parse fills with the item's display name.
        return new Card(flag(wire.visible(), true), flag(wire.titleVisible(), true),
                wire.title() == null ? "<name>" : text(wire.title()),
                new Palette(color(palette.header(), 0xE0202020), color(palette.body(), 0xC0101010)), buttons);
    }

    private static Button button(WireButton wire) throws IOException {
        // A blank or missing action counts as no action.
        Optional<String> action = Optional.ofNullable(wire.action()).filter(id -> !id.isBlank());
        // An action id is namespace:path. Each part has 1 to 64 lowercase letters, digits,
        // underscores, dots or dashes, and the path may also contain slashes, for example
        // shop:buy.hat.
        if (action.isPresent() && !action.get().matches("[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,64}")) throw new IOException("invalid menu action id");
        // interactive defaults to whether an action exists. Setting it to true without an action
        // is rejected; setting it to false keeps the action on a non-interactive button.
        boolean interactive = flag(wire.interactive(), action.isPresent());
        if (interactive && action.isEmpty()) throw new IOException("interactive menu button needs an action");
        return new Button(flag(wire.visible(), true), interactive, flag(wire.enabled(), true), action, text(wire.text()));
    }

    private static String text(String value) throws IOException {
        if (value == null) return "";
        if (value.length() > MAX_TEXT) throw new IOException("menu text too long");
        return value;
    }

    private static boolean flag(Boolean value, boolean fallback) { return value == null ? fallback : value; }

    /** "#RRGGBB" (opaque) or "#AARRGGBB". */
    private static int color(String value, int fallback) throws IOException {
        if (value == null) return fallback;
        if (!value.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) throw new IOException("invalid menu colour " + value);
        // The value is parsed as a long because eight hex digits can exceed int range. The cast
        // keeps the low 32 bits, so #80112233 becomes 0x80112233 as a negative int.
        int argb = (int) Long.parseLong(value.substring(1), 16);
        // Six digits get full alpha: #112233 becomes 0xFF112233.
        return value.length() == 7 ? 0xFF000000 | argb : argb;
    }

    public enum CardState { EQUIPPED, OWNED, LOCKED }

    public record Category(String id, String title, Set<CosmeticSlot> slots) {
        /**
         * Copies the slots so the record stays unchanged even if the caller's set changes later.
         */
        public Category { slots = Set.copyOf(slots); }
    }

    public record Palette(int headerArgb, int bodyArgb) {}

    public record Button(boolean visible, boolean interactive, boolean enabled, Optional<String> actionId, String text) {}

    public record Card(boolean visible, boolean titleVisible, String title, Palette palette, Map<CardState, Button> buttons) {
        /**
         * Map.copyOf also rejects null keys and null values.
         */
        public Card { buttons = Map.copyOf(buttons); }

        /**
         * A null state throws. Cards built by decode hold all three states, so for them this never
         * returns null.
         */
        public Button button(CardState state) { return buttons.get(Objects.requireNonNull(state, "state")); }
    }

    /**
     * Boxed fields let a missing JSON key arrive as null, which decode and card treat as absent
     * rather than as zero or false.
     */
    private record Wire(Long revision, String topBar, List<WireCategory> categories, WireCard defaultCard, Map<String, WireCard> cards) {}

    private record WireCategory(String id, String title, List<String> slots) {}

    private record WireCard(Boolean visible, Boolean titleVisible, String title, WirePalette palette, Map<String, WireButton> buttons) {}

    private record WirePalette(String header, String body) {}

    private record WireButton(Boolean visible, Boolean interactive, Boolean enabled, String action, String text) {}
}
