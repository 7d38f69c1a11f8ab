/*
 * Draws a loadout's accessories as an extra layer on a humanoid entity model. method_4199 reads
 * the loadout from the render state and works out two facts once per frame: whether a cape is
 * present, and whether the chest item's equipment asset defines layer field_54127 (elytraPresent).
 * It then passes each accessory through visible, which tests the accessory's hidden-when rules
 * against the equipped stacks and the two entries read by blockedByParrot, and hands each
 * accessory that passes to submit. submit picks the model part for the accessory's anchor,
 * swapping left and right when mirrored, and lets the accessory's model draw relative to that
 * part. All of this runs inside one profiler section.
 */
package nn.nexora.cosmetic.render.layer;

import net.minecraft.class_10034;
import net.minecraft.class_10055;
import net.minecraft.class_10186;
import net.minecraft.class_10201;
import net.minecraft.class_10209;
import net.minecraft.class_11659;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_3695;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_572;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_9334;

import nn.nexora.cosmetic.mixin.render.PlayerModelSlimAccessor;
import nn.nexora.cosmetic.render.AccessoryInstance;
import nn.nexora.cosmetic.render.LoadoutRenderState;
import nn.nexora.cosmetic.render.VisibilityRule;

/**
 * The state type S must also implement LoadoutRenderState, because method_4199 casts it without a
 * check.
 */
public final class AccessoryRenderLayer<S extends class_10034, M extends class_572<? super S>> extends class_3887<S, M> {
    /**
     * Used only by hasLayer to turn an equippable item's asset id into that asset's per-layer
     * lists.
     */
    private final class_10201 equipmentAssets;

    public AccessoryRenderLayer(class_3883<S, M> parent, class_10201 equipmentAssets) {
        super(parent);
        this.equipmentAssets = equipmentAssets;
    }

    @Override
    public void method_4199(class_4587 poses, class_11659 collector, int light,
                       S state, float limbAngle, float limbDistance) {
        // The cast throws ClassCastException for any state that does not implement
        // LoadoutRenderState.
        var renderState = (LoadoutRenderState) state;
        // While field_53461 is set the layer draws nothing, unless the state is a standalone
        // preview, which is drawn regardless.
        if (state.field_53461 && !renderState.nxcosmetic$isStandalonePreview()) return;
        class_3695 profiler = class_10209.method_64146();
        profiler.method_15396("nxcosmetic_accessories");
        // The try/finally keeps the profiler push and pop paired even when an accessory throws,
        // for example the IllegalStateException in submit.
        try {
            var loadout = renderState.nxcosmetic$getLoadout();
            // A cape counts when the loadout has one or, for a class_10055 state, when field_53520
            // has a non-null comp_1627. For class_10055 states field_53532 must also be true;
            // other states skip that last test.
            boolean capePresent = (loadout.cape().isPresent()
                    || state instanceof class_10055 avatar
                    && avatar.field_53520.comp_1627() != null)
                    && (!(state instanceof class_10055 capedAvatar)
                    || capedAvatar.field_53532);
            // Shared by every accessory in the loop below, so the asset lookup in hasLayer runs
            // once per frame rather than once per accessory.
            boolean elytraPresent = this.hasLayer(state.field_53418, class_10186.class_10190.field_54127);
            float animationTick = renderState.nxcosmetic$getAccessoryAnimationTick();
            if (!Float.isFinite(animationTick)) {
                // No accessory clock was extracted; fall back to the render state's age.
                animationTick = state.field_53328;
            }
            // Each accessory is tested and drawn on its own, so hiding one never affects the
            // others.
            for (AccessoryInstance accessory : loadout.accessories()) {
                if (visible(accessory, state, capePresent, elytraPresent)) {
                    submit(accessory, poses, collector, light, animationTick);
                }
            }
        } finally {
            profiler.method_15407();
        }
    }

    /**
     * Gets its result in three steps: resolve the anchor to a model part, stop if that part's
     * field_3665 flag is false, then forward the offset, with the slim-arm shift added to x, to
     * the accessory model.
     */
    private void submit(AccessoryInstance accessory, class_4587 poses, class_11659 collector,
                        int light, float animationTick) {
        class_630 point;
        float slimArmOffset = 0.0f;
        switch (accessory.anchor()) {
            case HEAD -> point = this.method_17165().field_3398;
            case BODY -> point = this.method_17165().field_3391;
            case LEFT_ARM -> {
                // Mirroring swaps the arm: a mirrored LEFT_ARM accessory attaches to field_3401,
                // the part that an unmirrored RIGHT_ARM accessory uses.
                point = accessory.mirrored() ? this.method_17165().field_3401 : this.method_17165().field_27433;
                if (this.method_17165() instanceof class_591 playerModel
                        && ((PlayerModelSlimAccessor) playerModel).nxcosmetic$isSlim()) {
                    // Slim arms are narrower; shift the accessory by half a pixel.
                    slimArmOffset = 0.03125f;
                }
            }
            case RIGHT_ARM -> {
                point = accessory.mirrored() ? this.method_17165().field_27433 : this.method_17165().field_3401;
                if (this.method_17165() instanceof class_591 playerModel
                        && ((PlayerModelSlimAccessor) playerModel).nxcosmetic$isSlim()) {
                    // Same half-pixel shift as the left arm but with the opposite sign. The sign
                    // follows the anchor, not the part chosen after mirroring.
                    slimArmOffset = -0.03125f;
                }
            }
            case LEFT_LEG -> point = accessory.mirrored() ? this.method_17165().field_3392 : this.method_17165().field_3397;
            case RIGHT_LEG -> point = accessory.mirrored() ? this.method_17165().field_3397 : this.method_17165().field_3392;
            // Fails fast on any anchor not listed above. The exception leaves method_4199 after
            // its finally block has closed the profiler section.
            default -> throw new IllegalStateException("unhandled body anchor " + accessory.anchor());
        };
        if (!point.field_3665) return;
        class_243 offset = accessory.offset();
        // Only x receives the slim shift; y and z pass through unchanged, narrowed from double to
        // float.
        accessory.model().submit(point, poses, collector, light,
                (float) offset.field_1352 + slimArmOffset,
                (float) offset.field_1351,
                (float) offset.field_1350,
                accessory.mirrored(), animationTick);
    }

    /**
     * Returns false at the first hidden-when rule that applies, in the order helmet, chest, cape,
     * leggings, boots, parrot. An accessory with an empty hiddenWhen set is always visible.
     */
    private boolean visible(AccessoryInstance accessory, class_10034 state,
                            boolean capePresent, boolean elytraPresent) {
        if (accessory.hiddenWhen().contains(VisibilityRule.HELMET) && !state.field_55309.method_7960()) {
            return false;
        }
        // With a chest item present, only one of ELYTRA or CHESTPLATE can apply: an item whose
        // asset has layer field_54127 triggers ELYTRA, and any other chest item triggers
        // CHESTPLATE.
        if (!state.field_53418.method_7960()) {
            if (elytraPresent && accessory.hiddenWhen().contains(VisibilityRule.ELYTRA)) return false;
            if (!elytraPresent && accessory.hiddenWhen().contains(VisibilityRule.CHESTPLATE)) return false;
        }
        // The CAPE rule is ignored while elytraPresent is true, so an accessory marked CAPE stays
        // visible when a cape and such a chest item are both present.
        if (capePresent && !elytraPresent && accessory.hiddenWhen().contains(VisibilityRule.CAPE)) return false;
        if (accessory.hiddenWhen().contains(VisibilityRule.LEGGINGS) && !state.field_53419.method_7960()) {
            return false;
        }
        if (accessory.hiddenWhen().contains(VisibilityRule.BOOTS) && !state.field_53420.method_7960()) {
            return false;
        }
        // The shoulder lookup runs only for accessories that carry the PARROT rule.
        return !accessory.hiddenWhen().contains(VisibilityRule.PARROT) || !blockedByParrot(accessory, state);
    }

    /**
     * Only class_10055 states can block. field_6182 is checked against field_53526 and field_6183
     * against field_53527, and a null side checks both.
     */
    private static boolean blockedByParrot(AccessoryInstance accessory, class_10034 state) {
        if (!(state instanceof class_10055 player)) return false;
        boolean leftPresent = player.field_53526 != null;
        boolean rightPresent = player.field_53527 != null;
        if (!leftPresent && !rightPresent) return false;
        class_1306 side = switch (accessory.anchor()) {
            case HEAD, BODY -> {
                // Horizontal distance from the model centre in pixels; near the centre counts as both sides.
                double center = accessory.model().bounds().method_1005().field_1352 - 8.0D
                        + accessory.offset().field_1352 * 16.0D;
                // Example: a bounds centre x of 10.0 with offset x 0.0625 gives 10 - 8 + 1 = 3
                // pixels, so the side is field_6183, or field_6182 if mirrored. A centre of 7.8
                // with no offset gives -0.2, which is within 0.5, so either entry blocks.
                if (Math.abs(center) <= 0.5D) yield null;
                yield (center < 0.0D) ^ accessory.mirrored() ? class_1306.field_6182 : class_1306.field_6183;
            }
            // Limb anchors map to a fixed side, flipped when mirrored, in step with the part swap
            // in submit.
            case LEFT_ARM, LEFT_LEG -> accessory.mirrored() ? class_1306.field_6183 : class_1306.field_6182;
            case RIGHT_ARM, RIGHT_LEG -> accessory.mirrored() ? class_1306.field_6182 : class_1306.field_6183;
        };
        return side == null ? leftPresent || rightPresent : side == class_1306.field_6182 ? leftPresent : rightPresent;
    }

    /**
     * Returns false when the stack has no field_54196 component or that component holds no asset
     * id. Otherwise it looks the asset up in equipmentAssets and reports whether the asset's list
     * for the given layer is non-empty.
     */
    private boolean hasLayer(class_1799 stack, class_10186.class_10190 layer) {
        var equippable = stack.method_58694(class_9334.field_54196);
        if (equippable == null || equippable.comp_3176().isEmpty()) return false;
        return !this.equipmentAssets.method_64087(equippable.comp_3176().get())
                .method_63996(layer).isEmpty();
    }
}
