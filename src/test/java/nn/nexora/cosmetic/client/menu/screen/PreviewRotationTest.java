/*
 * Tests PreviewRotation's yaw, tilt and scale at nanosecond timestamps. Idle auto-rotation adds 15
 * degrees per second. A real drag stops it and sets a target that later samples ease toward and
 * hold.
 */
package nn.nexora.cosmetic.client.menu.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PreviewRotationTest {
    private static final long SECOND = 1_000_000_000L;

    @Test
    void autoRotatesUntilDraggedThenSettlesOnTheClampedTarget() {
        PreviewRotation rotation = PreviewRotation.createForTest(0.0F, 0L);
        assertEquals(15.0F, rotation.sample(SECOND).yaw(), 1e-3F);
        // A NaN yaw leaves auto-rotation running: at two seconds the yaw is still 15 times 2.
        rotation.drag(Float.NaN, 5.0F);
        assertEquals(30.0F, rotation.sample(2 * SECOND).yaw(), 1e-3F);
        // A yaw of 170 on top of 30 gives 200, which reads back as -160; the tilt of -200 clamps
        // to -MAX_TILT_DEGREES.
        rotation.drag(170.0F, -200.0F);
        PreviewRotation.Angles angles = rotation.sample(2 * SECOND);
        // Sampling every 50 ms for two seconds lets the eased angles reach their target.
        for (long now = 2 * SECOND; now <= 4 * SECOND; now += SECOND / 20) {
            angles = rotation.sample(now);
        }
        assertEquals(-160.0F, angles.yaw(), 1e-3F);
        assertEquals(-PreviewRotation.MAX_TILT_DEGREES, angles.tilt(), 1e-3F);
        // The yaw is unchanged six seconds later, so auto-rotation does not resume after a drag.
        assertEquals(-160.0F, rotation.sample(10 * SECOND).yaw(), 1e-3F);
    }

    @Test
    void animatedTransitionAddsTheSameSpinHoweverFramesFall() {
        PreviewRotation whole = PreviewRotation.createAnimatedForTest(0.0F, 0L);
        PreviewRotation framed = PreviewRotation.createAnimatedForTest(0.0F, 0L);
        assertEquals(PreviewRotation.TRANSITION_START_SCALE, whole.sample(0L).scaleMultiplier(), 1e-4F);
        for (long now = 0; now <= 2 * SECOND; now += SECOND / 60) {
            framed.sample(now);
        }
        // Two seconds of idle spin plus the transition's added spin, less one full turn; sampling
        // at 60 fps must land on the same yaw as a single jump.
        float expected = 15.0F * 2 + 345.0F * PreviewRotation.TRANSITION_SPIN_SECONDS / 3.0F - 360.0F;
        assertEquals(expected, whole.sample(2 * SECOND).yaw(), 0.05F);
        assertEquals(expected, framed.sample(2 * SECOND).yaw(), 0.05F);
        assertEquals(1.0F, whole.sample(2 * SECOND).scaleMultiplier(), 1e-4F);
    }
}
