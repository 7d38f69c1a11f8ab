/*
 * Draws a scrollable grid of cosmetic cards under a row of category buttons, each card with a
 * rotatable model preview, an author icon, a preview-mode button and an action button or label. On
 * each draw pass, method_25394 gets the controller's view and resets state when the manifest
 * revision changes. It then filters and sorts the selected category's items, rebuilds child
 * widgets only when the WidgetSet key changes, and lays out categories and cards. State keyed by
 * cosmetic id (preview mode, rotation, requested and ready previews) outlives widget rebuilds. The
 * press and drag handlers act on the card areas recorded by the last draw.
 */
package nn.nexora.cosmetic.client.menu.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_10017;
import net.minecraft.class_10034;
import net.minecraft.class_10042;
import net.minecraft.class_10055;
import net.minecraft.class_10426;
import net.minecraft.class_11909;
import net.minecraft.class_12122;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_572;
import net.minecraft.class_6382;
import net.minecraft.class_7919;
import net.minecraft.class_897;

import nn.nexora.cosmetic.client.menu.CosmeticMenuController;
import nn.nexora.cosmetic.client.menu.model.MenuManifest;
import nn.nexora.cosmetic.client.menu.render.MiniMessageText;
import nn.nexora.cosmetic.client.model.CatalogItem;
import nn.nexora.cosmetic.client.model.CosmeticKind;
import nn.nexora.cosmetic.client.model.CosmeticSlot;
import nn.nexora.cosmetic.client.render.AppearanceRenderController;
import nn.nexora.cosmetic.render.AccessoryInstance;
import nn.nexora.cosmetic.render.BodyAnchor;
import nn.nexora.cosmetic.render.LoadoutRenderState;
import nn.nexora.cosmetic.render.PlayerLoadout;
import nn.nexora.cosmetic.render.PlayerLoadouts;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * All state is held per instance, so preview modes and rotations start fresh each time a new
 * screen is constructed.
 */
public final class CosmeticMenuScreen extends class_437 {
    private static final int TOP_BAR_HEIGHT = 28;
    private static final int CATEGORY_HEIGHT = 20;
    private static final int CATEGORY_GAP = 4;
    private static final int CONTENT_MARGIN = 8;
    private static final int CARD_GAP = 9;
    private static final int MIN_CARD_WIDTH = 100;
    private static final int MAX_CARD_WIDTH = 126;
    /**
     * Every card has this fixed height. A 20 px header (only when the title shows) and the 23 px
     * footer leave a 121 px model area, or 141 px without a title.
     */
    private static final int CARD_HEIGHT = 164;
    private static final int HEADER_HEIGHT = 20;
    private static final int FOOTER_HEIGHT = 23;
    private static final int ACTION_BUTTON_HEIGHT = 19;
    private static final int PREVIEW_BUTTON_SIZE = 16;
    private static final int PREVIEW_ICON_SIZE = 12;
    private static final int PREVIEW_BUTTON_INSET = 2;
    private static final int PREVIEW_BUTTON_HOVER_ARGB = 0x24FFFFFF;
    private static final int PREVIEW_VERTICAL_OFFSET = 4;
    /**
     * At most this many not-yet-requested previews are asked of the renderer per draw pass; the
     * rest show the spinner until a later pass.
     */
    private static final int PREVIEW_STARTS_PER_FRAME = 1;
    private static final int LOADING_FRAME_COUNT = 7;
    private static final int LOADING_ICON_SIZE = 16;
    /**
     * 1,000,000,000 / 35 = 28,571,428 ns per spinner frame, so the 7-frame strip cycles five times
     * a second.
     */
    private static final long LOADING_FRAME_NANOS = 1_000_000_000L / 35L;
    /**
     * 3,600,000,000,000 ns is one hour; the accessory animation tick wraps after this period.
     */
    private static final long PREVIEW_ANIMATION_PERIOD_NANOS = 3_600_000_000_000L;
    /**
     * 50 ms per tick; the wrapped period above divided by this gives ticks in 0 to 72,000.
     */
    private static final float NANOS_PER_GAME_TICK = 50_000_000.0F;
    /**
     * A 100 px horizontal drag passes 135 degrees of yaw, and a 100 px vertical drag passes 45
     * degrees of tilt.
     */
    private static final float YAW_DEGREES_PER_PIXEL = 1.35F;
    private static final float TILT_DEGREES_PER_PIXEL = 0.45F;
    private static final class_2960 OBJECT_PREVIEW_ICON = class_2960.method_60655(
            "nxcosmetic",
            "textures/gui/object.png"
    );
    private static final class_2960 PLAYER_PREVIEW_ICON = class_2960.method_60655(
            "nxcosmetic",
            "textures/gui/mirror.png"
    );
    private static final class_2960 AUTHOR_ICON = class_2960.method_60655(
            "nxcosmetic",
            "textures/gui/author.png"
    );
    private static final class_2960 LOADING_TEXTURE = class_2960.method_60655(
            "nxcosmetic",
            "textures/gui/loading.png"
    );

    /**
     * Supplies the view, the preview renderer and the action handling; never null.
     */
    private final CosmeticMenuController controller;
    /**
     * Null when built with the one-argument constructor; method_25419 passes it on unchanged.
     */
    private final class_437 returnTo;
    /**
     * Created lazily by a drag or a render, and replaced by an animated rotation on a mode toggle
     * or when a preview first becomes ready.
     */
    private final Map<String, PreviewRotation> rotations = new HashMap<>();
    /**
     * Filled only by syncWidgets and emptied by method_25426. Entries match the children added in
     * the same rebuild.
     */
    private final List<CategoryWidget> categoryWidgets = new ArrayList<>();
    private final Map<String, class_4185> actionWidgets = new HashMap<>();
    private final Map<String, PreviewModeButton> previewWidgets = new HashMap<>();
    private final Map<String, AuthorWidget> authorWidgets = new HashMap<>();
    /**
     * An id with no entry counts as PLAYER.
     */
    private final Map<String, PreviewMode> previewModes = new HashMap<>();
    /**
     * Ids are never removed, so the per-pass start budget applies only to the first request for
     * each id.
     */
    private final Set<String> requestedPreviews = new HashSet<>();
    /**
     * Ids whose last preview status was neither LOADING nor FAILED. A fresh entry resets that
     * card's rotation.
     */
    private final Set<String> readyPreviews = new HashSet<>();
    /**
     * Read live by the supplier each action button receives, and updated by renderCard on every
     * pass.
     */
    private final Set<String> highlightedActions = new HashSet<>();
    /**
     * Cleared and refilled on each draw, in item order. Holds the model rectangle of each card
     * that was drawn.
     */
    private final List<CardHit> cardHits = new ArrayList<>();

    /**
     * Null until the first manifest is seen. Replaced by the first category whenever its id is no
     * longer in the manifest.
     */
    private String selectedCategory;
    /**
     * Id of the card whose model area took the press; null when no drag is active.
     */
    private String draggingCard;
    /**
     * Starts at 0. Any different revision triggers the reset in updateManifest.
     */
    private long manifestRevision;
    /**
     * Key of the current widget set; null forces syncWidgets to rebuild on the next draw.
     */
    private WidgetSet widgetSet;
    /**
     * Pixels scrolled from the top, kept within 0 and maxScroll by renderCards.
     */
    private double scroll;
    /**
     * Computed during the last renderCards, so the scroll handler uses the previous draw's layout.
     */
    private double maxScroll;
    private int previewStartsRemaining;

    public CosmeticMenuScreen(CosmeticMenuController controller) {
        this(controller, null);
    }

    /**
     * The controller is required; returnTo may be null.
     */
    public CosmeticMenuScreen(CosmeticMenuController controller, class_437 returnTo) {
        super(class_2561.method_43471("screen.nxcosmetic.cosmetic_menu"));
        this.controller = Objects.requireNonNull(controller, "controller");
        this.returnTo = returnTo;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(returnTo);
    }

    /**
     * Drops the widget references and the key so the next draw's syncWidgets re-adds every child.
     * Rotations, preview modes and the preview sets are kept.
     */
    @Override
    protected void method_25426() {
        widgetSet = null;
        categoryWidgets.clear();
        actionWidgets.clear();
        previewWidgets.clear();
        authorWidgets.clear();
        highlightedActions.clear();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        CosmeticMenuController.View view = controller.view(field_22787).orElse(null);
        // Without a view nothing is drawn, not even the background, and the widgets stay as they
        // were.
        if (view == null) {
            return;
        }
        MenuManifest manifest = view.manifest();
        updateManifest(manifest);
        List<CatalogItem> items = items(view);
        syncWidgets(view, items);
        // Cleared before cards are drawn, so hit tests only ever see the layout of the latest
        // pass.
        cardHits.clear();
        // Every per-card widget gets field_22764 false. renderCard sets it back to true only for
        // cards whose controls lie wholly inside the viewport, so widgets of clipped or skipped
        // cards keep false for this pass.
        actionWidgets.values().forEach(widget -> widget.field_22764 = false);
        previewWidgets.values().forEach(widget -> widget.field_22764 = false);
        authorWidgets.values().forEach(widget -> widget.field_22764 = false);
        // Refills the budget of new preview requests for this pass.
        previewStartsRemaining = PREVIEW_STARTS_PER_FRAME;
        // A translucent full-screen fill first, then the top bar in the manifest's colour over it.
        graphics.method_25294(0, 0, field_22789, field_22790, 0x52000000);
        graphics.method_25294(0, 0, field_22789, TOP_BAR_HEIGHT, manifest.topBarArgb());
        renderCategories(graphics, manifest, mouseX, mouseY);
        renderCards(graphics, view, items, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Child widgets get the press first, so a button press inside a card never starts a drag.
        if (super.method_25402(event, doubleClick)) {
            return true;
        }
        // Only a press whose method_74245 is 0 can start a drag.
        if (event.method_74245() != 0) {
            return false;
        }
        // Presses on the top bar, the margin below it or the bottom margin never start a drag,
        // even when a card's area extends there.
        if (event.comp_4799() < TOP_BAR_HEIGHT + CONTENT_MARGIN || event.comp_4799() >= field_22790 - CONTENT_MARGIN) {
            return false;
        }
        // Model rectangles of different cards are separated by the 9 px gap and are half-open, so
        // at most one can match.
        for (CardHit hit : cardHits) {
            if (hit.model().contains(event.comp_4798(), event.comp_4799())) {
                draggingCard = hit.item().id();
                method_25398(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25403(class_11909 event, double dragX, double dragY) {
        // Any other drag, or one with a nonzero method_74245, goes to the superclass.
        if (draggingCard == null || event.method_74245() != 0) {
            return super.method_25403(event, dragX, dragY);
        }
        // A card dragged before any rotation exists gets a static one at its default yaw.
        PreviewRotation rotation = rotations.computeIfAbsent(
                draggingCard,
                id -> PreviewRotation.create(defaultYaw(id))
        );
        // Both deltas are negated. Dragging 10 px right and 10 px down passes -13.5 degrees of yaw
        // and -4.5 degrees of tilt.
        rotation.drag(-(float) dragX * YAW_DEGREES_PER_PIXEL, -(float) dragY * TILT_DEGREES_PER_PIXEL);
        return true;
    }

    @Override
    public boolean method_25406(class_11909 event) {
        // Ends the drag only for method_74245 0; other events fall through to the superclass.
        if (draggingCard != null && event.method_74245() == 0) {
            draggingCard = null;
            method_25398(false);
            return true;
        }
        return super.method_25406(event);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Ignored above the top bar or when the content fits, so the event stays unhandled there.
        if (mouseY < TOP_BAR_HEIGHT || maxScroll <= 0.0) {
            return false;
        }
        // Each unit of verticalAmount moves 34 px, with positive amounts scrolling up. From 50, an
        // amount of 1 gives 16; from 0, an amount of -3 gives 102, clamped to maxScroll.
        scroll = class_3532.method_15350(scroll - verticalAmount * 34.0, 0.0, maxScroll);
        return true;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    private void updateManifest(MenuManifest manifest) {
        // Checked before the revision test, so a selection that survives a manifest change is
        // kept.
        boolean categoryExists = selectedCategory != null
                && manifest.categories().stream().anyMatch(category -> category.id().equals(selectedCategory));
        // A new revision drops scroll, drag and the widget key, which forces a full widget
        // rebuild.
        if (manifestRevision != manifest.revision()) {
            manifestRevision = manifest.revision();
            scroll = 0.0;
            draggingCard = null;
            widgetSet = null;
        }
        if (!categoryExists) {
            // Requires at least one category, since getFirst on an empty list throws
            // NoSuchElementException.
            selectedCategory = manifest.categories().getFirst().id();
        }
    }

    private List<CatalogItem> items(CosmeticMenuController.View view) {
        // Uses the same first-category fallback as updateManifest when the selected id is not
        // found.
        MenuManifest.Category category = view.manifest().categories().stream()
                .filter(candidate -> candidate.id().equals(selectedCategory))
                .findFirst()
                .orElse(view.manifest().categories().getFirst());
        // Keeps items whose slot belongs to the category and whose card is visible. They are
        // sorted by display name ignoring case, then by id, so the order stays stable; "apple",
        // "Banana", "banana" gives apple first, then the two bananas ordered by id.
        return view.snapshot().catalog().values().stream()
                .filter(item -> category.slots().contains(item.slot()))
                .filter(item -> view.manifest().card(item.id()).visible())
                .sorted(Comparator.comparing(CatalogItem::displayName, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(CatalogItem::id))
                .toList();
    }

    /**
     * Rebuilds children only when the key changes. The key holds the revision, the selected
     * category, and the category and item ids in order, so scrolling alone never rebuilds.
     */
    private void syncWidgets(CosmeticMenuController.View view, List<CatalogItem> items) {
        WidgetSet next = new WidgetSet(
                view.manifest().revision(),
                selectedCategory,
                view.manifest().categories().stream().map(MenuManifest.Category::id).toList(),
                items.stream().map(CatalogItem::id).toList()
        );
        if (next.equals(widgetSet)) {
            return;
        }
        // Both calls run before the maps are refilled, so no widget from the previous set remains
        // registered alongside the new ones.
        method_48267();
        method_37067();
        categoryWidgets.clear();
        actionWidgets.clear();
        previewWidgets.clear();
        authorWidgets.clear();
        for (MenuManifest.Category category : view.manifest().categories()) {
            // Created at 0,0 with width 1; renderCategories sets the real bounds on each pass.
            class_4185 widget = class_4185.method_46430(
                            MiniMessageText.parse(category.title()),
                            ignored -> selectCategory(category.id())
                    )
                    .method_46434(0, 0, 1, CATEGORY_HEIGHT)
                    .method_46431();
            categoryWidgets.add(new CategoryWidget(category.id(), method_37063(widget)));
        }
        for (CatalogItem item : items) {
            // The label starts empty and the bounds are placeholders; renderCard sets the text and
            // position for cards that are drawn.
            class_4185 widget = class_4185.method_46430(
                            class_2561.method_43473(),
                            ignored -> performAction(item.id())
                    )
                    .method_46434(0, 0, 1, ACTION_BUTTON_HEIGHT)
                    .method_46431();
            // The supplier reads highlightedActions on every call, so renderCard's updates take
            // effect without a rebuild.
            widget.method_76613(() -> highlightedActions.contains(item.id()));
            // Stays false until renderCard positions the widget.
            widget.field_22764 = false;
            actionWidgets.put(item.id(), method_37063(widget));
            PreviewModeButton previewWidget = new PreviewModeButton(item.id());
            previewWidget.field_22764 = false;
            previewWidgets.put(item.id(), method_37063(previewWidget));
            AuthorWidget authorWidget = new AuthorWidget();
            authorWidget.field_22764 = false;
            authorWidgets.put(item.id(), method_37063(authorWidget));
        }
        widgetSet = next;
    }

    /**
     * Choosing the category already selected does nothing. Any other id resets scroll and drag and
     * clears the key, so the next draw rebuilds widgets for the new item list.
     */
    private void selectCategory(String categoryId) {
        if (Objects.equals(selectedCategory, categoryId)) {
            return;
        }
        selectedCategory = categoryId;
        scroll = 0.0;
        draggingCard = null;
        widgetSet = null;
    }

    /**
     * Re-reads the view at press time, since the catalog or card state may have changed since the
     * widget was built. A missing view or item is ignored.
     */
    private void performAction(String cosmeticId) {
        CosmeticMenuController.View view = controller.view(field_22787).orElse(null);
        if (view == null) {
            return;
        }
        CatalogItem item = view.snapshot().catalog().get(cosmeticId);
        if (item == null) {
            return;
        }
        MenuManifest.Card card = view.manifest().card(item.id());
        MenuManifest.Button button = card.button(view.state(item));
        // Returns without acting on a hidden card or a non-interactive button.
        if (!card.visible() || !button.interactive()) {
            return;
        }
        // Requires every interactive button to carry an action id; orElseThrow throws
        // NoSuchElementException otherwise.
        controller.action(item, button.actionId().orElseThrow());
    }

    private void togglePreview(String cosmeticId) {
        // Flips between PLAYER and COSMETIC; with no entry the mode counts as PLAYER, so the first
        // toggle gives COSMETIC.
        previewModes.put(
                cosmeticId,
                previewMode(cosmeticId) == PreviewMode.PLAYER ? PreviewMode.COSMETIC : PreviewMode.PLAYER
        );
        // Any dragged angle is discarded; the card restarts from its default yaw with an animated
        // rotation.
        rotations.put(cosmeticId, PreviewRotation.createAnimated(defaultYaw(cosmeticId)));
    }

    private void renderCategories(class_332 graphics, MenuManifest manifest, int mouseX, int mouseY) {
        int count = manifest.categories().size();
        // With a 400 px screen and 3 categories, available is 400 - 16 - 8 = 376, each button is
        // min(112, 125) = 112 wide, the total is 344 and startX is 28.
        int available = Math.max(1, field_22789 - CONTENT_MARGIN * 2 - Math.max(0, count - 1) * CATEGORY_GAP);
        int buttonWidth = Math.max(1, Math.min(112, available / count));
        int totalWidth = buttonWidth * count + Math.max(0, count - 1) * CATEGORY_GAP;
        int startX = (field_22789 - totalWidth) / 2;
        // Centres the 20 px buttons in the 28 px bar, giving top = 4.
        int top = TOP_BAR_HEIGHT / 2 - CATEGORY_HEIGHT / 2;
        for (int index = 0; index < categoryWidgets.size(); index++) {
            CategoryWidget entry = categoryWidgets.get(index);
            class_4185 widget = entry.widget();
            widget.method_55444(
                    buttonWidth,
                    CATEGORY_HEIGHT,
                    startX + index * (buttonWidth + CATEGORY_GAP),
                    top
            );
            // field_22763 is false only for the selected category's button.
            widget.field_22763 = !entry.categoryId().equals(selectedCategory);
            widget.field_22764 = true;
            widget.method_25394(graphics, mouseX, mouseY, 0.0F);
        }
    }

    private void renderCards(
            class_332 graphics,
            CosmeticMenuController.View view,
            List<CatalogItem> items,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        // The viewport runs from 8 px below the top bar to 8 px above the screen bottom; 6 px of
        // width are kept back for the scrollbar.
        int viewportTop = TOP_BAR_HEIGHT + CONTENT_MARGIN;
        int viewportBottom = field_22790 - CONTENT_MARGIN;
        int viewportHeight = Math.max(1, viewportBottom - viewportTop);
        int availableWidth = Math.max(MIN_CARD_WIDTH, field_22789 - CONTENT_MARGIN * 2 - 6);
        // A 400 px screen gives availableWidth 378 and (378 + 9) / 109 = 3 columns. The count is
        // then capped by the item count, so 2 items use 2 columns.
        int columns = Math.max(1, (availableWidth + CARD_GAP) / (MIN_CARD_WIDTH + CARD_GAP));
        columns = Math.min(columns, Math.max(1, items.size()));
        // With 3 columns the width is min(126, (378 - 18) / 3) = 120. With 2 columns it is capped
        // at 126, giving a 261 px grid starting at x 69.
        int cardWidth = Math.min(
                MAX_CARD_WIDTH,
                (availableWidth - Math.max(0, columns - 1) * CARD_GAP) / columns
        );
        int gridWidth = columns * cardWidth + Math.max(0, columns - 1) * CARD_GAP;
        int gridX = (field_22789 - gridWidth) / 2;
        // Ceiling division: 5 items in 3 columns make 2 rows and a content height of 2 * 164 + 9 =
        // 337.
        int rows = items.isEmpty() ? 0 : (items.size() + columns - 1) / columns;
        int contentHeight = rows == 0 ? 0 : rows * CARD_HEIGHT + (rows - 1) * CARD_GAP;
        // A 240 px screen has a viewport from 36 to 232 of height 196, so that content gives
        // maxScroll 141.
        maxScroll = Math.max(0, contentHeight - viewportHeight);
        // Re-clamped on every pass, so a shrinking maxScroll, for example after a resize or a
        // shorter list, pulls the scroll back into range.
        scroll = class_3532.method_15350(scroll, 0.0, maxScroll);
        graphics.method_44379(0, viewportTop, field_22789, viewportBottom);
        for (int index = 0; index < items.size(); index++) {
            int row = index / columns;
            int column = index % columns;
            int x = gridX + column * (cardWidth + CARD_GAP);
            int y = viewportTop + row * (CARD_HEIGHT + CARD_GAP) - (int) Math.round(scroll);
            // Cards wholly outside the viewport are skipped and add no CardHit, so they cannot be
            // dragged.
            if (y >= viewportBottom || y + CARD_HEIGHT <= viewportTop) {
                continue;
            }
            renderCard(
                    graphics,
                    view,
                    items.get(index),
                    x,
                    y,
                    cardWidth,
                    viewportTop,
                    viewportBottom,
                    mouseX,
                    mouseY,
                    partialTick
            );
        }
        if (items.isEmpty()) {
            drawCenteredLine(
                    graphics,
                    class_2561.method_43471("screen.nxcosmetic.empty"),
                    field_22789 / 2,
                    viewportTop + 24,
                    field_22789 - CONTENT_MARGIN * 5
            );
        }
        graphics.method_44380();
        renderScrollbar(graphics, viewportTop, viewportBottom, contentHeight, viewportHeight);
    }

    private void renderCard(
            class_332 graphics,
            CosmeticMenuController.View view,
            CatalogItem item,
            int x,
            int y,
            int cardWidth,
            int viewportTop,
            int viewportBottom,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        MenuManifest.Card card = view.manifest().card(item.id());
        MenuManifest.CardState state = view.state(item);
        MenuManifest.Button button = card.button(state);
        // With the title off, the header takes no space and the model area grows by 20 px.
        int headerHeight = card.titleVisible() ? HEADER_HEIGHT : 0;
        int footerHeight = FOOTER_HEIGHT;
        Rect full = new Rect(x, y, cardWidth, CARD_HEIGHT);
        Rect model = new Rect(
                x,
                y + headerHeight,
                cardWidth,
                CARD_HEIGHT - headerHeight - footerHeight
        );
        Rect footer = footerHeight == 0
                ? Rect.EMPTY
                : new Rect(x, y + CARD_HEIGHT - footerHeight, cardWidth, footerHeight);
        if (headerHeight > 0) {
            graphics.method_25294(x, y, x + cardWidth, y + headerHeight, card.palette().headerArgb());
        }
        graphics.method_25294(
                full.x(),
                full.y() + headerHeight,
                full.right(),
                full.bottom(),
                card.palette().bodyArgb()
        );
        if (card.titleVisible()) {
            class_2561 title = MiniMessageText.parse(card.title(), item, state);
            drawCenteredLine(
                    graphics,
                    title,
                    x + cardWidth / 2,
                    y + (HEADER_HEIGHT - field_22793.field_2040) / 2 + 1,
                    cardWidth - 36
            );
            AuthorWidget authorWidget = authorWidgets.get(item.id());
            // The 16 px author icon at y + 2 must lie wholly inside the viewport; with viewportTop
            // 36, a card at y 30 puts it at 32, so it is not drawn.
            boolean authorFullyVisible = y + PREVIEW_BUTTON_INSET >= viewportTop
                    && y + PREVIEW_BUTTON_INSET + PREVIEW_BUTTON_SIZE <= viewportBottom;
            if (authorWidget != null && item.author().isPresent() && authorFullyVisible) {
                class_2561 author = class_2561.method_43470(item.author().orElseThrow());
                // The author name becomes both the widget's message and the argument to
                // method_47407.
                authorWidget.method_25355(author);
                authorWidget.method_47400(class_7919.method_47407(author));
                authorWidget.method_55444(
                        PREVIEW_BUTTON_SIZE,
                        PREVIEW_BUTTON_SIZE,
                        x + PREVIEW_BUTTON_INSET,
                        y + PREVIEW_BUTTON_INSET
                );
                authorWidget.field_22763 = false;
                authorWidget.field_22764 = true;
                authorWidget.method_25365(false);
                authorWidget.method_25394(graphics, mouseX, mouseY, partialTick);
            }
        }
        renderPreview(graphics, item, model, partialTick);
        // The action widget is placed only when the whole footer lies inside the viewport, so
        // half-scrolled cards show no action button.
        boolean fullyVisible = footer.y() >= viewportTop && footer.bottom() <= viewportBottom;
        int controlY = footer.y() + PREVIEW_BUTTON_INSET;
        int actionX = x + PREVIEW_BUTTON_INSET;
        int actionWidth = cardWidth - PREVIEW_BUTTON_INSET * 2;
        if (button.visible()) {
            class_4185 actionWidget = actionWidgets.get(item.id());
            // With an action id and the footer fully inside, the widget is placed and drawn. With
            // no action id, the text is drawn as a plain label. With an action id but a clipped
            // footer, nothing is drawn.
            if (button.actionId().isPresent() && actionWidget != null && fullyVisible) {
                actionWidget.method_25355(MiniMessageText.parse(button.text(), item, state));
                actionWidget.method_55444(actionWidth, ACTION_BUTTON_HEIGHT, actionX, controlY);
                actionWidget.field_22763 = button.enabled();
                actionWidget.field_22764 = true;
                // Marked only when the button is enabled and the card is EQUIPPED; the removal
                // branch keeps the set in step when either changes.
                boolean equipped = button.enabled()
                        && state == MenuManifest.CardState.EQUIPPED;
                if (equipped) {
                    highlightedActions.add(item.id());
                } else {
                    highlightedActions.remove(item.id());
                }
                actionWidget.method_25365(false);
                actionWidget.method_25394(graphics, mouseX, mouseY, partialTick);
            } else if (button.actionId().isEmpty()) {
                class_2561 label = MiniMessageText.parse(button.text(), item, state);
                drawCenteredLine(
                        graphics,
                        label,
                        actionX + actionWidth / 2,
                        footer.y() + (FOOTER_HEIGHT - field_22793.field_2040) / 2,
                        actionWidth - 4
                );
            }
        }
        PreviewModeButton previewWidget = previewWidgets.get(item.id());
        // The mode button sits at the top-right inset, x + cardWidth - 18, under the same
        // fully-inside rule as the author icon.
        boolean previewFullyVisible = y + PREVIEW_BUTTON_INSET >= viewportTop
                && y + PREVIEW_BUTTON_INSET + PREVIEW_BUTTON_SIZE <= viewportBottom;
        if (previewWidget != null && previewFullyVisible) {
            PreviewMode mode = previewMode(item.id());
            // The label and tooltip name the mode a click switches to, not the current one.
            boolean showPlayerNext = mode == PreviewMode.COSMETIC;
            previewWidget.method_25355(class_2561.method_43471(
                    showPlayerNext
                            ? "screen.nxcosmetic.preview.player_short"
                            : "screen.nxcosmetic.preview.cosmetic_short"
            ));
            previewWidget.method_47400(class_7919.method_47407(class_2561.method_43471(
                    showPlayerNext
                            ? "screen.nxcosmetic.preview.show_player"
                            : "screen.nxcosmetic.preview.show_cosmetic"
            )));
            previewWidget.method_55444(
                    PREVIEW_BUTTON_SIZE,
                    PREVIEW_BUTTON_SIZE,
                    x + cardWidth - PREVIEW_BUTTON_SIZE - PREVIEW_BUTTON_INSET,
                    y + PREVIEW_BUTTON_INSET
            );
            previewWidget.field_22763 = true;
            previewWidget.field_22764 = true;
            previewWidget.method_25365(false);
            previewWidget.method_25394(graphics, mouseX, mouseY, partialTick);
        }
        // Every card drawn in this pass records its model area, even when partly clipped; presses
        // outside the viewport are already refused by the press handler.
        cardHits.add(new CardHit(item, model));
    }

    private void renderPreview(class_332 graphics, CatalogItem item, Rect bounds, float partialTick) {
        // Needs field_1724 of field_22787, both to build the render state and as the key for the
        // loadout scope; areas under 8 px in either dimension are skipped.
        if (field_22787.field_1724 == null
                || bounds.width() < CONTENT_MARGIN
                || bounds.height() < CONTENT_MARGIN) {
            return;
        }
        // The first request for an id spends the pass budget; once the budget is spent, the card
        // shows the spinner and retries on a later pass. Six new cards on opening are requested
        // over six passes.
        if (!requestedPreviews.contains(item.id())) {
            if (previewStartsRemaining <= 0) {
                renderLoadingSpinner(graphics, bounds);
                return;
            }
            requestedPreviews.add(item.id());
            previewStartsRemaining--;
        }
        // Asked on every pass once requested; the renderer's status decides between spinner,
        // failure text and model.
        AppearanceRenderController.Preview preview = controller.renderer().preview(item);
        // Dropping the id from readyPreviews here means the rotation resets when the preview later
        // becomes ready again.
        if (preview.status() == AppearanceRenderController.PreviewStatus.LOADING) {
            readyPreviews.remove(item.id());
            renderLoadingSpinner(graphics, bounds);
            return;
        }
        if (preview.status() == AppearanceRenderController.PreviewStatus.FAILED) {
            readyPreviews.remove(item.id());
            class_5250 failed = class_2561.method_43471("screen.nxcosmetic.preview.failed");
            drawCenteredLine(
                    graphics,
                    failed,
                    bounds.x() + bounds.width() / 2,
                    bounds.y() + (bounds.height() - field_22793.field_2040) / 2,
                    bounds.width() - 12
            );
            return;
        }
        // add returns true only on entering the ready set, which replaces any dragged angle with
        // an animated default rotation.
        if (readyPreviews.add(item.id())) {
            rotations.put(item.id(), PreviewRotation.createAnimated(defaultYaw(item)));
        }
        PlayerLoadout loadout = preview.loadout();
        boolean standalone = previewMode(item.id()) == PreviewMode.COSMETIC;
        class_897 renderer = field_22787.method_1561().method_3953(field_22787.field_1724);
        class_10017 state;
        // The loadout applies only while the state is built; try-with-resources closes the scope
        // even if building throws.
        try (PlayerLoadouts.PreviewScope ignored = PlayerLoadouts.preview(
                field_22787.field_1724.method_5667(),
                loadout
        )) {
            state = renderer.method_62425(field_22787.field_1724, partialTick);
        }
        // Runs after the scope closes and overwrites values copied from the live entity with fixed
        // ones.
        prepareStaticState(state, item, standalone);
        PreviewRotation.Angles angles = rotations
                .computeIfAbsent(item.id(), ignored -> PreviewRotation.create(defaultYaw(item)))
                .sample(System.nanoTime());
        float yaw = angles.yaw();
        float tilt = angles.tilt();
        if (state instanceof class_10042 living) {
            // A yaw of 0 gives 180 here.
            living.field_53446 = 180.0F + yaw;
            living.field_53447 = 0.0F;
            living.field_53448 = 0.0F;
        }
        // A half-turn about Z, then the tilt converted from degrees by 0.017453292 (pi / 180)
        // about X.
        Quaternionf orientation = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf().rotateX(tilt * 0.017_453_292F);
        orientation.mul(camera);
        // In PLAYER mode the pivot is half of field_53330, which prepareStaticState has just
        // divided by field_53453. For a 120 by 121 area the scale is min(57.6, 52.03) = 52.03.
        PreviewFrame frame = standalone
                ? standaloneFrame(item, loadout, bounds)
                : new PreviewFrame(
                        new Vector3f(0.0F, state.field_53330 / 2.0F, 0.0F),
                        Math.min(bounds.width() * 0.48F, bounds.height() * 0.43F)
                );
        float renderScale = frame.scale() * angles.scaleMultiplier();
        // Copied again because rotateY changes the vector in place and the frame must keep its own
        // pivot.
        Vector3f pivot = new Vector3f(frame.pivot());
        if (standalone) {
            // Turns the pivot by -yaw about Y, so it tracks the same model point after the yaw set
            // above.
            pivot.rotateY(-yaw * 0.017_453_292F);
        }
        // Negating the rotated pivot moves that point to the origin of the render.
        Vector3f translation = orientation.transform(pivot).negate();
        if (!standalone) {
            // The 4 px shift is converted into model units; at scale 52 it adds about 0.077.
            translation.y += PREVIEW_VERTICAL_OFFSET / renderScale;
        }
        graphics.method_70856(
                state,
                renderScale,
                translation,
                orientation,
                camera,
                bounds.x(),
                bounds.y(),
                bounds.right(),
                bounds.bottom()
        );
    }

    private PreviewMode previewMode(String cosmeticId) {
        return previewModes.getOrDefault(cosmeticId, PreviewMode.PLAYER);
    }

    /**
     * Capes and elytra use fixed pivots and extents. An accessory is framed on the loadout's first
     * accessory, or on a generic frame when the loadout has none.
     */
    private static PreviewFrame standaloneFrame(
            CatalogItem item,
            PlayerLoadout loadout,
            Rect bounds
    ) {
        return switch (item.kind()) {
            case CAPE -> fittedFrame(bounds, new Vector3f(0.0F, 1.03F, 0.16F), 0.68F, 1.02F);
            case ELYTRA -> fittedFrame(bounds, new Vector3f(0.0F, 1.08F, 0.18F), 1.48F, 1.02F);
            case ACCESSORY -> loadout.accessories().isEmpty()
                    ? fittedFrame(bounds, new Vector3f(0.0F, 0.90F, 0.0F), 1.0F, 1.0F)
                    : accessoryFrame(bounds, loadout.accessories().getFirst());
        };
    }

    private static PreviewFrame accessoryFrame(
            Rect bounds,
            AccessoryInstance accessory
    ) {
        // The model box is in sixteenths. Its centre becomes blocks, shifted by 0.5, 0.25 and 0.5,
        // plus the accessory's offset; a centre of (8, 4, 8) with no offset gives 0, 0, 0.
        class_238 modelBounds = accessory.model().bounds();
        class_243 sourceCenter = modelBounds.method_1005();
        class_243 offset = accessory.offset();
        double localX = sourceCenter.field_1352 / 16.0 - 0.5 + offset.field_1352;
        double localY = sourceCenter.field_1351 / 16.0 - 0.25 + offset.field_1351;
        double localZ = sourceCenter.field_1350 / 16.0 - 0.5 + offset.field_1350;
        // A mirrored accessory takes the opposite side's pivot, and its X is then used without
        // negation.
        BodyAnchor effectiveAnchor = mirroredAnchor(accessory.anchor(), accessory.mirrored());
        Vector3f partPivot = switch (effectiveAnchor) {
            case HEAD, BODY -> new Vector3f();
            case LEFT_ARM -> new Vector3f(5.0F / 16.0F, 2.0F / 16.0F, 0.0F);
            case RIGHT_ARM -> new Vector3f(-5.0F / 16.0F, 2.0F / 16.0F, 0.0F);
            case LEFT_LEG -> new Vector3f(1.9F / 16.0F, 12.0F / 16.0F, 0.0F);
            case RIGHT_LEG -> new Vector3f(-1.9F / 16.0F, 12.0F / 16.0F, 0.0F);
        };
        double transformedX = accessory.mirrored() ? localX : -localX;
        double modelX = partPivot.x + transformedX;
        double modelY = partPivot.y - localY;
        double modelZ = partPivot.z + localZ;
        // Convert the part-relative model point into the preview's pivot space
        // (X mirrored, Y measured downward from the top of the body).
        Vector3f pivot = new Vector3f(
                (float) -modelX,
                (float) (1.501 - modelY),
                (float) modelZ
        );

        // Width is the hypotenuse of the method_17939 and method_17941 extents in blocks; 8 and 6
        // sixteenths give 0.625. Both width and height have a floor of 0.25.
        float width = (float) Math.max(
                0.25,
                Math.hypot(modelBounds.method_17939() / 16.0, modelBounds.method_17941() / 16.0)
        );
        float height = (float) Math.max(0.25, modelBounds.method_17940() / 16.0);
        return fittedFrame(bounds, pivot, width, height);
    }

    /**
     * Returns the anchor unchanged unless mirrored; then arms and legs swap sides, while HEAD and
     * BODY stay.
     */
    private static BodyAnchor mirroredAnchor(BodyAnchor anchor, boolean mirrored) {
        if (!mirrored) {
            return anchor;
        }
        return switch (anchor) {
            case HEAD, BODY -> anchor;
            case LEFT_ARM -> BodyAnchor.RIGHT_ARM;
            case RIGHT_ARM -> BodyAnchor.LEFT_ARM;
            case LEFT_LEG -> BodyAnchor.RIGHT_LEG;
            case RIGHT_LEG -> BodyAnchor.LEFT_LEG;
        };
    }

    /**
     * Fits 80% of the width and 76% of the height; the smaller scale wins and is clamped to
     * 12..110. For a 120 by 121 area, a cape gives min(141.2, 90.2) = 90.2 and an elytra gives
     * min(64.9, 90.2) = 64.9.
     */
    private static PreviewFrame fittedFrame(
            Rect bounds,
            Vector3f pivot,
            float width,
            float height
    ) {
        float widthScale = bounds.width() * 0.80F / Math.max(0.25F, width);
        float heightScale = bounds.height() * 0.76F / Math.max(0.25F, height);
        float scale = class_3532.method_15363(Math.min(widthScale, heightScale), 12.0F, 110.0F);
        return new PreviewFrame(pivot, scale);
    }

    private static void renderLoadingSpinner(class_332 graphics, Rect bounds) {
        // The frame index follows wall-clock time, so every spinner on screen shows the same
        // frame.
        int frame = (int) ((System.nanoTime() / LOADING_FRAME_NANOS) % LOADING_FRAME_COUNT);
        int centerX = bounds.x() + bounds.width() / 2;
        int centerY = bounds.y() + bounds.height() / 2;
        int x = centerX - LOADING_ICON_SIZE / 2;
        int y = centerY - LOADING_ICON_SIZE / 2;
        // The last two arguments pick one seventh of the texture; frame 3 spans 3/7 to 4/7.
        float v0 = frame / (float) LOADING_FRAME_COUNT;
        float v1 = (frame + 1) / (float) LOADING_FRAME_COUNT;
        graphics.method_70845(
                LOADING_TEXTURE,
                x,
                y,
                x + LOADING_ICON_SIZE,
                y + LOADING_ICON_SIZE,
                0.0F,
                1.0F,
                v0,
                v1
        );
    }

    /**
     * Overwrites many values of the extracted render state with fixed ones, so the preview does
     * not follow the entity's current values; the humanoid part also depends on the item's kind.
     */
    private static void prepareStaticState(class_10017 state, CatalogItem item, boolean standalone) {
        state.field_53328 = 0.0F;
        state.field_61820 = 15728880;
        state.field_61821 = 0;
        state.field_53335 = false;
        state.field_53337 = null;
        state.field_61823.clear();
        if (state instanceof class_10042 living) {
            // Assumes every class_10042 state also implements LoadoutRenderState; otherwise the
            // cast throws ClassCastException.
            LoadoutRenderState renderState = (LoadoutRenderState) living;
            renderState.nxcosmetic$setStandalonePreview(standalone);
            // floorMod keeps the remainder non-negative. 7,250,000,000,000 ns leaves
            // 50,000,000,000, which is 1,000 ticks.
            renderState.nxcosmetic$setAccessoryAnimationTick(
                    Math.floorMod(System.nanoTime(), PREVIEW_ANIMATION_PERIOD_NANOS)
                            / NANOS_PER_GAME_TICK
            );
            living.field_53333 = standalone;
            living.field_53461 = standalone;
            living.field_53450 = 0.0F;
            living.field_53451 = 0.0F;
            living.field_53449 = 0.0F;
            living.field_53465 = class_4050.field_18076;
            living.field_53457 = false;
            living.field_53455 = false;
            living.field_53456 = false;
            living.field_53458 = false;
            living.field_53459 = false;
            living.field_53460 = false;
            living.field_53467.method_65605();
            // Dividing by a nonzero field_53453 before setting it to 1 keeps field_53330, used for
            // the pivot in renderPreview, consistent with a factor of 1. For example, 1.8 with a
            // factor of 2 becomes 0.9.
            if (living.field_53453 != 0.0F) {
                living.field_53329 /= living.field_53453;
                living.field_53330 /= living.field_53453;
            }
            living.field_53453 = 1.0F;
        }
        if (state instanceof class_10426 armed) {
            armed.field_63604 = 0.0F;
            armed.field_55306 = class_572.class_573.field_3409;
            armed.field_55304 = class_572.class_573.field_3409;
            armed.field_63603 = class_12122.field_63398;
            armed.field_55307.method_65605();
            armed.field_55305.method_65605();
            armed.field_63602 = class_1799.field_8037;
            armed.field_63601 = class_1799.field_8037;
        }
        if (state instanceof class_10034 humanoid) {
            humanoid.field_53403 = 0.0F;
            humanoid.field_53405 = 1.0F;
            humanoid.field_53406 = 0.0F;
            humanoid.field_53407 = 0.0F;
            humanoid.field_53410 = false;
            humanoid.field_53411 = false;
            humanoid.field_53412 = false;
            humanoid.field_53413 = false;
            humanoid.field_53414 = false;
            humanoid.field_53415 = 0.0F;
            humanoid.field_53416 = 0.0F;
            humanoid.field_53417 = 0.0F;
            humanoid.field_55309 = class_1799.field_8037;
            // Only the ELYTRA kind gets a new stack of class_1802.field_8833 here; every other
            // kind gets class_1799.field_8037.
            humanoid.field_53418 = item.kind() == CosmeticKind.ELYTRA
                    ? new class_1799(class_1802.field_8833)
                    : class_1799.field_8037;
            humanoid.field_53419 = class_1799.field_8037;
            humanoid.field_53420 = class_1799.field_8037;
        }
        if (state instanceof class_10055 avatar) {
            avatar.field_53536 = 0.0F;
            avatar.field_53537 = 0.0F;
            avatar.field_53538 = 0.0F;
            avatar.field_53534 = 0.0F;
            avatar.field_53535 = false;
            avatar.field_53539 = 0;
            avatar.field_53540 = 0;
            avatar.field_53542 = false;
            avatar.field_53532 = true;
            avatar.field_53525 = null;
            avatar.field_53526 = null;
            avatar.field_53527 = null;
            avatar.field_55317.method_65605();
        }
    }

    private void renderScrollbar(
            class_332 graphics,
            int viewportTop,
            int viewportBottom,
            int contentHeight,
            int viewportHeight
    ) {
        // Nothing is drawn when the content fits in the viewport.
        if (maxScroll <= 0.0 || contentHeight <= 0) {
            return;
        }
        int trackX = field_22789 - 6;
        int trackHeight = viewportBottom - viewportTop;
        // With a 196 px track and 337 px of content, the thumb is 196 * 196 / 337 = 113 px, with a
        // floor of 18; travel is 83 px.
        int thumbHeight = Math.max(18, trackHeight * viewportHeight / contentHeight);
        int travel = Math.max(1, trackHeight - thumbHeight);
        // At scroll 70.5 of 141 the thumb moves round(41.5) = 42 px below the viewport top.
        int thumbY = viewportTop + (int) Math.round(travel * (scroll / maxScroll));
        graphics.method_25294(trackX, viewportTop, trackX + 3, viewportBottom, 0x44000000);
        graphics.method_25294(trackX, thumbY, trackX + 3, thumbY + thumbHeight, 0x99FFFFFF);
    }

    private void drawCenteredLine(
            class_332 graphics,
            class_2561 text,
            int centerX,
            int y,
            int maxWidth
    ) {
        // Wraps at maxWidth (at least 1) and draws only the first line, so longer text is cut at
        // the first wrap; empty text draws field_26385.
        List<class_5481> lines = field_22793.method_1728(text, Math.max(1, maxWidth));
        class_5481 line = lines.isEmpty() ? class_5481.field_26385 : lines.getFirst();
        graphics.method_35719(field_22793, line, centerX, y, 0xFFFFFFFF);
    }

    /**
     * Finds the item among the last pass's card hits; an id not drawn there gets 0.
     */
    private float defaultYaw(String cosmeticId) {
        for (CardHit hit : cardHits) {
            if (hit.item().id().equals(cosmeticId)) {
                return defaultYaw(hit.item());
            }
        }
        return 0.0F;
    }

    /**
     * Returns 180 for capes, elytra and any BACK-slot item, and 0 for all others.
     */
    private static float defaultYaw(CatalogItem item) {
        return item.kind() == CosmeticKind.CAPE
                || item.kind() == CosmeticKind.ELYTRA
                || item.slot() == CosmeticSlot.BACK ? 180.0F : 0.0F;
    }

    /**
     * A card with no stored mode counts as PLAYER.
     */
    private enum PreviewMode {
        COSMETIC,
        PLAYER
    }

    private record PreviewFrame(Vector3f pivot, float scale) {
        /**
         * Copies the pivot so later changes to the caller's vector cannot move the frame, and
         * rejects a scale that is NaN, infinite, zero or negative.
         */
        private PreviewFrame {
            pivot = new Vector3f(Objects.requireNonNull(pivot, "pivot"));
            if (!Float.isFinite(scale) || scale <= 0.0F) {
                throw new IllegalArgumentException("preview scale must be positive and finite");
            }
        }
    }

    /**
     * An inner class, so it reads and flips the screen's preview mode for its own cosmetic id.
     */
    private final class PreviewModeButton extends class_339 {
        private final String cosmeticId;

        private PreviewModeButton(String cosmeticId) {
            super(0, 0, PREVIEW_BUTTON_SIZE, PREVIEW_BUTTON_SIZE, class_2561.method_43473());
            this.cosmeticId = cosmeticId;
        }

        @Override
        protected void method_48579(
                class_332 graphics,
                int mouseX,
                int mouseY,
                float partialTick
        ) {
            if (method_49606()) {
                graphics.method_25294(
                        method_46426(),
                        method_46427(),
                        method_46426() + method_25368(),
                        method_46427() + method_25364(),
                        PREVIEW_BUTTON_HOVER_ARGB
                );
            }
            // In PLAYER mode the object icon is shown, otherwise the mirror icon, so the icon
            // matches the mode a click switches to.
            class_2960 icon = previewMode(cosmeticId) == PreviewMode.PLAYER
                    ? OBJECT_PREVIEW_ICON
                    : PLAYER_PREVIEW_ICON;
            int iconX = method_46426() + (method_25368() - PREVIEW_ICON_SIZE) / 2;
            int iconY = method_46427() + (method_25364() - PREVIEW_ICON_SIZE) / 2;
            graphics.method_70845(
                    icon,
                    iconX,
                    iconY,
                    iconX + PREVIEW_ICON_SIZE,
                    iconY + PREVIEW_ICON_SIZE,
                    0.0F,
                    1.0F,
                    0.0F,
                    1.0F
            );
        }

        /**
         * Any call flips the mode and restarts the card's rotation through togglePreview.
         */
        @Override
        public void method_25348(class_11909 event, boolean doubleClick) {
            togglePreview(cosmeticId);
        }

        @Override
        protected void method_47399(class_6382 output) {
            method_37021(output);
        }
    }

    /**
     * Draws only the author icon; renderCard supplies the name through method_25355 and
     * method_47400.
     */
    private static final class AuthorWidget extends class_339 {
        private AuthorWidget() {
            super(0, 0, PREVIEW_BUTTON_SIZE, PREVIEW_BUTTON_SIZE, class_2561.method_43473());
        }

        @Override
        protected void method_48579(
                class_332 graphics,
                int mouseX,
                int mouseY,
                float partialTick
        ) {
            if (method_49606()) {
                graphics.method_25294(
                        method_46426(),
                        method_46427(),
                        method_46426() + method_25368(),
                        method_46427() + method_25364(),
                        PREVIEW_BUTTON_HOVER_ARGB
                );
            }
            int iconX = method_46426() + (method_25368() - PREVIEW_ICON_SIZE) / 2;
            int iconY = method_46427() + (method_25364() - PREVIEW_ICON_SIZE) / 2;
            graphics.method_70845(
                    AUTHOR_ICON,
                    iconX,
                    iconY,
                    iconX + PREVIEW_ICON_SIZE,
                    iconY + PREVIEW_ICON_SIZE,
                    0.0F,
                    1.0F,
                    0.0F,
                    1.0F
            );
        }

        @Override
        protected void method_47399(class_6382 output) {
            method_37021(output);
        }
    }

    /**
     * Pairs each button with its category id, so renderCategories can compare it with the
     * selection.
     */
    private record CategoryWidget(String categoryId, class_4185 widget) {}

    /**
     * Half-open on the right and bottom edges; a rectangle with zero width or height, such as
     * EMPTY, contains no point.
     */
    private record Rect(int x, int y, int width, int height) {
        private static final Rect EMPTY = new Rect(0, 0, 0, 0);

        private int right() {
            return x + width;
        }

        private int bottom() {
            return y + height;
        }

        private boolean contains(double pointX, double pointY) {
            return width > 0
                    && height > 0
                    && pointX >= x
                    && pointX < right()
                    && pointY >= y
                    && pointY < bottom();
        }
    }

    /**
     * The item drawn at a card, with the model area used for drag hit tests.
     */
    private record CardHit(CatalogItem item, Rect model) {}

    /**
     * Record equality compares all four components and the lists element by element in order, so
     * reordered items also force a rebuild.
     */
    private record WidgetSet(
            long manifestRevision,
            String categoryId,
            List<String> categoryIds,
            List<String> cosmeticIds
    ) {
        private WidgetSet {
            // List.copyOf fixes the key's contents and throws NullPointerException on a null id.
            categoryIds = List.copyOf(categoryIds);
            cosmeticIds = List.copyOf(cosmeticIds);
        }
    }
}
