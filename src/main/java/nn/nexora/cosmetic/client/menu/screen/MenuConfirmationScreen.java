/*
 * Shows a centered modal panel built from a server confirmation request: a title bar, a
 * word-wrapped description that scrolls when it overflows, and two buttons side by side. Layout
 * runs in the initialization override and caches the panel and description bounds in fields that
 * the render, scroll and scrollbar code then read. A button click or a close goes through answer.
 * The resolved flag lets only the first of answer, closeFromServer or replaced take effect, so at
 * most one response is sent and the previous screen is restored once.
 */
package nn.nexora.cosmetic.client.menu.screen;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import nn.nexora.cosmetic.client.menu.CosmeticMenuController;
import nn.nexora.cosmetic.client.menu.network.ConfirmationProtocol;
import nn.nexora.cosmetic.client.menu.render.MiniMessageText;

/** Generic modal confirmation screen resolved from data sent by the authoritative menu. */
public final class MenuConfirmationScreen extends class_437 {
    private static final int PANEL_MAX_WIDTH = 360;
    private static final int PANEL_MARGIN = 12;
    private static final int PANEL_HORIZONTAL_PADDING = 14;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 8;

    private final CosmeticMenuController controller;
    private final ConfirmationProtocol.Open request;
    private final class_437 returnTo;
    private List<class_5481> descriptionLines = List.of();
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int descriptionTop;
    private int descriptionBottom;
    private double descriptionScroll;
    private double maximumScroll;
    /**
     * Set once the request has been answered, closed by the server or replaced; after that, answer
     * and closeFromServer return without sending anything or switching screens.
     */
    private boolean resolved;

    public MenuConfirmationScreen(
            CosmeticMenuController controller,
            ConfirmationProtocol.Open request,
            class_437 returnTo) {
        super(MiniMessageText.parse(Objects.requireNonNull(request, "request").title()));
        this.controller = Objects.requireNonNull(controller, "controller");
        this.request = request;
        this.returnTo = returnTo;
    }

    @Override
    protected void method_25426() {
        // The panel shrinks to fit narrow windows but is never narrower than 80 px: a 400 px wide
        // window gives min(360, 376) = 360, while a 100 px window gives max(80, 76) = 80.
        panelWidth = Math.max(80, Math.min(PANEL_MAX_WIDTH, field_22789 - PANEL_MARGIN * 2));
        // An empty description skips wrapping entirely; otherwise the parsed text is wrapped to
        // the panel width minus the padding on both sides.
        descriptionLines = request.description().isEmpty()
                ? List.of()
                : field_22793.method_1728(MiniMessageText.parse(request.description()), panelWidth - PANEL_HORIZONTAL_PADDING * 2);
        int desiredDescriptionHeight = descriptionLines.size() * field_22793.field_2000;
        // For example, five wrapped lines of a 9 px font ask for 34 + 36 + 45 + 10 = 125 px.
        int desiredHeight = 34 + 36 + desiredDescriptionHeight + 10;
        // The height is limited to the window minus both margins but never drops below 96 px, even
        // when the window itself is shorter.
        panelHeight = Math.max(96, Math.min(Math.max(96, field_22790 - PANEL_MARGIN * 2), desiredHeight));
        panelX = (field_22789 - panelWidth) / 2;
        panelY = (field_22790 - panelHeight) / 2;

        // Buttons sit on the bottom margin and the description area ends 10 px above them, so its
        // visible height follows from the final clamped panel height rather than from the wrapped
        // text.
        int buttonY = panelY + panelHeight - BUTTON_HEIGHT - PANEL_MARGIN;
        descriptionTop = panelY + 34;
        descriptionBottom = buttonY - 10;
        int visibleDescriptionHeight = Math.max(0, descriptionBottom - descriptionTop);
        // When the clamped panel is too short for the text, the difference becomes the scroll
        // range; 120 px of text in a 60 px area gives a range of 60. Clamping the current offset
        // keeps it valid when the layout is rebuilt after a resize.
        maximumScroll = Math.max(0, desiredDescriptionHeight - visibleDescriptionHeight);
        descriptionScroll = class_3532.method_15350(descriptionScroll, 0.0, maximumScroll);

        int availableButtonWidth = panelWidth - PANEL_HORIZONTAL_PADDING * 2 - BUTTON_GAP;
        // The two buttons split the inner width minus the gap: a 360 px panel gives (360 - 28 - 8)
        // / 2 = 162 px each, with the second starting 170 px after the first.
        int buttonWidth = Math.max(1, availableButtonWidth / 2);
        int primaryX = panelX + PANEL_HORIZONTAL_PADDING;
        int secondaryX = primaryX + buttonWidth + BUTTON_GAP;
        method_37063(class_4185.method_46430(
                MiniMessageText.parse(request.primaryButton()),
                ignored -> answer(ConfirmationProtocol.Choice.PRIMARY))
                .method_46434(primaryX, buttonY, buttonWidth, BUTTON_HEIGHT)
                .method_46431());
        method_37063(class_4185.method_46430(
                MiniMessageText.parse(request.secondaryButton()),
                ignored -> answer(ConfirmationProtocol.Choice.SECONDARY))
                .method_46434(secondaryX, buttonY, buttonWidth, BUTTON_HEIGHT)
                .method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole window, then draws the panel and a 27 px title bar with the title
        // centered vertically inside it.
        graphics.method_25294(0, 0, field_22789, field_22790, 0x88000000);
        graphics.method_25294(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xF00D0E0F);
        graphics.method_25294(panelX, panelY, panelX + panelWidth, panelY + 27, 0xFF0F0F0F);
        graphics.method_27534(field_22793, field_22785, panelX + panelWidth / 2, panelY + (27 - field_22793.field_2000) / 2, 0xFFFFFFFF);

        if (descriptionBottom > descriptionTop && !descriptionLines.isEmpty()) {
            // Clipping to the description area hides lines scrolled above or below it, while the
            // scroll offset shifts the first line up from the area's top.
            graphics.method_44379(
                    panelX + PANEL_HORIZONTAL_PADDING,
                    descriptionTop,
                    panelX + panelWidth - PANEL_HORIZONTAL_PADDING,
                    descriptionBottom);
            int y = descriptionTop - (int) Math.round(descriptionScroll);
            for (class_5481 line : descriptionLines) {
                graphics.method_35719(field_22793, line, panelX + panelWidth / 2, y, 0xFFE0E0E0);
                y += field_22793.field_2000;
            }
            graphics.method_44380();
            renderScrollbar(graphics);
        }

        // The superclass draws the buttons last, so they appear over the panel.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25401(
            double mouseX,
            double mouseY,
            double horizontalAmount,
            double verticalAmount) {
        // The wheel scrolls the description only when there is something to scroll and the pointer
        // lies within the panel's width and the description's height; other wheel input is passed
        // on.
        if (maximumScroll <= 0.0
                || mouseX < panelX
                || mouseX >= panelX + panelWidth
                || mouseY < descriptionTop
                || mouseY >= descriptionBottom) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        // Each wheel step moves three text lines, 27 px with a 9 px font. A positive vertical
        // amount lowers the offset, moving the text back toward its first line.
        descriptionScroll = class_3532.method_15350(
                descriptionScroll - verticalAmount * field_22793.field_2000 * 3.0,
                0.0,
                maximumScroll);
        return true;
    }

    @Override
    public void method_25419() {
        // Closing the screen any other way, such as with the escape key, counts as a dismissal and
        // is reported like a button choice.
        answer(ConfirmationProtocol.Choice.DISMISSED);
    }

    @Override
    public boolean method_25421() {
        // Keeps the game from pausing while the modal is open.
        return false;
    }

    public UUID requestId() {
        return request.requestId();
    }

    public class_437 returnToScreen() {
        return returnTo;
    }

    /**
     * Marks the request settled without answering or switching screens, so a later closeFromServer
     * or button press does nothing.
     */
    public void replaced() {
        resolved = true;
    }

    /**
     * Returns to the previous screen without sending a response, unless the request is already
     * settled.
     */
    public void closeFromServer() {
        if (resolved) {
            return;
        }
        resolved = true;
        field_22787.method_1507(returnTo);
    }

    private void answer(ConfirmationProtocol.Choice choice) {
        if (resolved) {
            return;
        }
        // Setting the flag first means any later call, including a button press after the server
        // closed the screen, returns early instead of sending a second response.
        resolved = true;
        controller.confirmationResponse(request.requestId(), choice);
        field_22787.method_1507(returnTo);
    }

    private void renderScrollbar(class_332 graphics) {
        if (maximumScroll <= 0.0) {
            return;
        }

        int contentHeight = descriptionLines.size() * field_22793.field_2000;
        int viewportHeight = descriptionBottom - descriptionTop;
        int trackX = panelX + panelWidth - 6;
        // The thumb is proportional to the visible share of the text but at least 8 px. A 60 px
        // area over 120 px of text gives a 30 px thumb with 30 px of travel, placed 15 px down at
        // half scroll. Content height is positive here because a positive scroll range requires
        // it.
        int thumbHeight = Math.max(8, viewportHeight * viewportHeight / contentHeight);
        int travel = Math.max(1, viewportHeight - thumbHeight);
        int thumbY = descriptionTop + (int) Math.round(travel * (descriptionScroll / maximumScroll));
        graphics.method_25294(trackX, descriptionTop, trackX + 2, descriptionBottom, 0x44000000);
        graphics.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbHeight, 0x99FFFFFF);
    }
}
