/*
 * Deserializes MiniMessage markup with Adventure and rebuilds the component tree as Minecraft
 * text, keeping literal and translatable content, colour and decorations. The item overload first
 * adds name, author and state placeholders. Any runtime error while parsing or converting yields
 * the markup as plain literal text instead of failing.
 */
package nn.nexora.cosmetic.client.menu.render;

import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;

import nn.nexora.cosmetic.client.menu.model.MenuManifest;
import nn.nexora.cosmetic.client.model.CatalogItem;

/** Turns server-sent MiniMessage markup into Minecraft text. */
public final class MiniMessageText {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private MiniMessageText() {
    }

    public static class_2561 parse(String markup) {
        return parse(markup, TagResolver.empty());
    }

    /** Adds {@code <name>}, {@code <author>} and {@code <state>}; their values are inserted unparsed. */
    public static class_2561 parse(String markup, CatalogItem item, MenuManifest.CardState state) {
        // Title-cases the enum name, so EQUIPPED becomes Equipped.
        String label = state.name().charAt(0) + state.name().substring(1).toLowerCase(Locale.ROOT);
        // Unparsed placeholders insert values as plain text, so tags inside an item name are shown
        // rather than applied. A missing author becomes empty.
        return parse(markup, TagResolver.resolver(
                Placeholder.unparsed("name", item.displayName()),
                Placeholder.unparsed("author", item.author().orElse("")),
                Placeholder.unparsed("state", label)));
    }

    private static class_2561 parse(String markup, TagResolver placeholders) {
        Objects.requireNonNull(markup, "markup");
        try {
            return convert(MINI_MESSAGE.deserialize(markup, placeholders));
        } catch (RuntimeException exception) {
            return class_2561.method_43470(markup);
        }
    }

    private static class_5250 convert(Component component) {
        // Only a literal's text and a translatable's key are carried over. Any other component
        // kind becomes empty text that still holds the style and children.
        class_5250 text = component instanceof TextComponent literal ? class_2561.method_43470(literal.content())
                : component instanceof TranslatableComponent translatable ? class_2561.method_43471(translatable.key())
                : class_2561.method_43473();
        text.method_10862(style(component.style()));
        // Children are converted recursively and appended in order, which keeps the tree's shape.
        for (Component child : component.children()) text.method_10852(convert(child));
        return text;
    }

    private static class_2583 style(Style style) {
        class_2583 result = class_2583.field_24360;
        // Colour is set only when the component has one, passed as its RGB integer value.
        if (style.color() != null) result = result.method_36139(style.color().value());
        return result.method_10982(flag(style, TextDecoration.BOLD))
                .method_10978(flag(style, TextDecoration.ITALIC))
                .method_30938(flag(style, TextDecoration.UNDERLINED))
                .method_36140(flag(style, TextDecoration.STRIKETHROUGH))
                .method_36141(flag(style, TextDecoration.OBFUSCATED));
    }

    /** Unset decorations stay null, so they inherit from the parent text. */
    private static Boolean flag(Style style, TextDecoration decoration) {
        TextDecoration.State state = style.decoration(decoration);
        return state == TextDecoration.State.NOT_SET ? null : state == TextDecoration.State.TRUE;
    }
}
