/*
 * Samples one bone's translation x at chosen ticks, for every mix of looping, one-shot, linear and
 * step interpolation. The animation lasts 20 ticks, and its keyframes set x to 0 at tick 0, 10 at
 * tick 10 and 20 at tick 15.
 */
package nn.nexora.cosmetic.render.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.List;

import net.minecraft.class_793;

import nn.nexora.cosmetic.render.model.AccessoryModelAnimation.Interpolation;
import nn.nexora.cosmetic.render.model.AccessoryModelAnimation.Keyframe;
import nn.nexora.cosmetic.render.model.AccessoryModelAnimation.Transform;
import nn.nexora.cosmetic.render.model.AccessoryModelAnimation.Vec;

import org.junit.jupiter.api.Test;

class AccessoryModelAnimationTest {
    /**
     * The bone model comes from parsing the empty JSON object "{}", so the tests depend only on
     * the keyframes.
     */
    private static final AccessoryModelAnimation.Bone BONE = new AccessoryModelAnimation.Bone("rotor", Vec.ZERO,
            List.of(0), class_793.method_3437(new StringReader("{}")),
            List.of(key(0, 0), key(10, 10), key(15, 20)));

    private static Keyframe key(float tick, float x) {
        return new Keyframe(tick, new Transform(new Vec(x, 0, 0), Vec.ZERO, Vec.ONE));
    }

    /**
     * Each call builds a fresh animation with a duration of 20 and null as the fourth argument,
     * then reads x from the translation that sample returns.
     */
    private static float x(boolean loop, Interpolation interpolation, float tick) {
        return new AccessoryModelAnimation(20, loop, interpolation, null, List.of(BONE))
                .sample(BONE, tick).translation().x();
    }

    @Test
    void linearInterpolatesBetweenNeighbouringKeyframes() {
        assertEquals(5f, x(false, Interpolation.LINEAR, 5));
        assertEquals(10f, x(false, Interpolation.LINEAR, 10));
        // Tick 12.5 lies halfway from tick 10 to tick 15, so x = 10 + 0.5 × (20 − 10) = 15.
        assertEquals(15f, x(false, Interpolation.LINEAR, 12.5f));
    }

    @Test
    void stepHoldsTheEarlierKeyframe() {
        assertEquals(0f, x(false, Interpolation.STEP, 9.5f));
        assertEquals(10f, x(false, Interpolation.STEP, 14));
        // When looping, tick 17.5 comes after the last keyframe at 15, so step holds its x of 20.
        assertEquals(20f, x(true, Interpolation.STEP, 17.5f));
    }

    @Test
    void loopWrapsBackToTheFirstKeyframeWhileOneShotClampsAtTheEnd() {
        // When looping, 17.5 lies halfway from tick 15 (x 20) to tick 20, which wraps to the first
        // keyframe (x 0), giving 10. Tick 22.5 wraps to 2.5, and −2.5 wraps to 17.5. One-shot
        // sampling instead clamps to the first or last keyframe.
        assertEquals(10f, x(true, Interpolation.LINEAR, 17.5f));
        assertEquals(2.5f, x(true, Interpolation.LINEAR, 22.5f));
        assertEquals(10f, x(true, Interpolation.LINEAR, -2.5f));
        assertEquals(20f, x(false, Interpolation.LINEAR, 17.5f));
        assertEquals(20f, x(false, Interpolation.LINEAR, 30));
        assertEquals(0f, x(false, Interpolation.LINEAR, -2.5f));
    }
}
