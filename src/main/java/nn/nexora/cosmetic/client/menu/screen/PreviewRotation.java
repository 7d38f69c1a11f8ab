/*
 * Keeps the yaw, tilt and scale of the menu preview, advanced by elapsed time each time sample is
 * called with a nanosecond timestamp. Until the first drag, the preview turns on its own at a
 * steady rate, and animated instances add a decaying spin boost. A drag switches to manual mode
 * for good, and the angles then ease toward the drag targets. Each sample also reports the scale
 * for the opening zoom, which runs on its own clock in both modes.
 */
package nn.nexora.cosmetic.client.menu.screen;

import net.minecraft.class_3532;

/** Frame-rate independent 3D yaw and tilt state for the menu preview. */
final class PreviewRotation {
    static final float MAX_TILT_DEGREES = 60.0F;
    static final float INITIAL_TILT_DEGREES = -15.0F;
    static final float AUTO_YAW_DEGREES_PER_SECOND = 15.0F;
    static final float TRANSITION_START_SCALE = 2.8F;
    static final float TRANSITION_SCALE_SECONDS = 0.7F;
    static final float TRANSITION_SPIN_SECONDS = 1.4F;

    // Exponential smoothing rate toward the drag target.
    private static final float RESPONSE_PER_SECOND = 14.0F;
    /** Caps the smoothing step after long gaps between frames. */
    private static final float MAX_FRAME_SECONDS = 0.1F;
    /**
     * The boost is the difference from the resting speed, so the automatic spin starts at 345 + 15
     * = 360 degrees per second.
     */
    private static final float TRANSITION_START_YAW_DEGREES_PER_SECOND = 360.0F;
    private static final float TRANSITION_YAW_BOOST =
            TRANSITION_START_YAW_DEGREES_PER_SECOND - AUTO_YAW_DEGREES_PER_SECOND;

    private float yaw;
    private float tilt;
    private float targetYaw;
    private float targetTilt;
    private long lastSampleNanos;
    private float transitionSeconds;
    private final boolean animatedTransition;
    /**
     * Cleared by the first valid drag and never set again; from then on only the smoothing path
     * runs and the transition spin no longer applies.
     */
    private boolean automatic = true;

    private PreviewRotation(float initialYaw, long nowNanos, boolean animatedTransition) {
        // Yaw values are kept wrapped to the range of -180 to 180 degrees.
        yaw = class_3532.method_15393(initialYaw);
        tilt = INITIAL_TILT_DEGREES;
        targetYaw = yaw;
        targetTilt = tilt;
        lastSampleNanos = nowNanos;
        this.animatedTransition = animatedTransition;
    }

    static PreviewRotation create(float initialYaw) {
        return new PreviewRotation(initialYaw, System.nanoTime(), false);
    }

    /** Scales in while spinning fast, slowing to the resting auto-rotation speed. */
    static PreviewRotation createAnimated(float initialYaw) {
        return new PreviewRotation(initialYaw, System.nanoTime(), true);
    }

    static PreviewRotation createForTest(float initialYaw, long nowNanos) {
        return new PreviewRotation(initialYaw, nowNanos, false);
    }

    static PreviewRotation createAnimatedForTest(float initialYaw, long nowNanos) {
        return new PreviewRotation(initialYaw, nowNanos, true);
    }

    void drag(float yawDelta, float tiltDelta) {
        // Non-finite deltas are dropped, so a NaN or infinity never reaches the stored targets.
        if (!Float.isFinite(yawDelta) || !Float.isFinite(tiltDelta)) {
            return;
        }
        automatic = false;
        targetYaw = class_3532.method_15393(targetYaw + yawDelta);
        // Tilt targets are clamped to plus or minus 60 degrees, while yaw wraps around freely.
        targetTilt = class_3532.method_15363(targetTilt + tiltDelta, -MAX_TILT_DEGREES, MAX_TILT_DEGREES);
    }

    Angles sample(long nowNanos) {
        // A timestamp earlier than the last one yields zero elapsed time and leaves the stored
        // timestamp unchanged, so the clock never runs backwards.
        long elapsedNanos = Math.max(0L, nowNanos - lastSampleNanos);
        lastSampleNanos = Math.max(lastSampleNanos, nowNanos);
        float elapsedSeconds = elapsedNanos / 1_000_000_000.0F;
        float previousTransitionSeconds = transitionSeconds;
        if (animatedTransition) {
            transitionSeconds += elapsedSeconds;
        }
        // The transition clock keeps advancing in manual mode too, so the zoom still finishes
        // after a drag.
        float scaleMultiplier = scaleMultiplier();

        if (automatic) {
            float yawDelta = AUTO_YAW_DEGREES_PER_SECOND * elapsedSeconds;
            if (animatedTransition) {
                // Adding the change in cumulative spin between the two times makes the total extra
                // turn independent of how the time is split into frames.
                yawDelta += transitionSpinDegrees(transitionSeconds)
                        - transitionSpinDegrees(previousTransitionSeconds);
            }
            yaw = class_3532.method_15393(yaw + yawDelta);
            targetYaw = yaw;
            return new Angles(yaw, tilt, scaleMultiplier);
        }

        // Long gaps are cut to 0.1 s, where the blend is 1 - e^-1.4, about 0.75, instead of nearly
        // snapping to the target; at 60 frames per second the blend is about 0.21.
        float seconds = Math.min(elapsedSeconds, MAX_FRAME_SECONDS);
        if (seconds <= 0.0F) {
            return new Angles(yaw, tilt, scaleMultiplier);
        }

        // Exponential blend keeps the smoothing independent of the frame rate.
        float blend = 1.0F - (float) Math.exp(-RESPONSE_PER_SECOND * seconds);
        // Wrapping the difference takes the short way across the seam: going from -170 toward 170,
        // the difference of 340 wraps to -20, so yaw moves down past -180.
        yaw = class_3532.method_15393(yaw + class_3532.method_15393(targetYaw - yaw) * blend);
        tilt = class_3532.method_16439(blend, tilt, targetTilt);
        // Values within 0.01 degrees snap to the target so the easing ends exactly.
        if (Math.abs(class_3532.method_15393(targetYaw - yaw)) < 0.01F) {
            yaw = targetYaw;
        }
        if (Math.abs(targetTilt - tilt) < 0.01F) {
            tilt = targetTilt;
        }
        return new Angles(yaw, tilt, scaleMultiplier);
    }

    /** Cubic ease-out from the start scale down to 1 during the transition. */
    private float scaleMultiplier() {
        if (!animatedTransition) {
            return 1.0F;
        }
        float progress = class_3532.method_15363(transitionSeconds / TRANSITION_SCALE_SECONDS, 0.0F, 1.0F);
        float remaining = 1.0F - progress;
        // The multiplier is 2.8 at the start, 1 + 1.8 × 0.125 = 1.225 halfway through the 0.7 s,
        // and exactly 1 from 0.7 s on.
        return 1.0F + (TRANSITION_START_SCALE - 1.0F) * remaining * remaining * remaining;
    }

    /**
     * Cumulative extra yaw of a boost that starts at TRANSITION_YAW_BOOST degrees per second
     * and eases quadratically to zero over the spin duration.
     */
    private static float transitionSpinDegrees(float seconds) {
        float progress = class_3532.method_15363(seconds / TRANSITION_SPIN_SECONDS, 0.0F, 1.0F);
        // The bracket is the integral of (1 - p)^2, so the boost speed falls from 345 degrees per
        // second to zero. Over the full 1.4 s the extra turn totals 345 × 1.4 / 3, about 161
        // degrees.
        return TRANSITION_YAW_BOOST * TRANSITION_SPIN_SECONDS
                * (progress - progress * progress + progress * progress * progress / 3.0F);
    }

    record Angles(float yaw, float tilt, float scaleMultiplier) {
    }
}
