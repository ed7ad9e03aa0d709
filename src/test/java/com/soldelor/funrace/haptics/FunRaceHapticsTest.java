/*
 * Tests FunRaceHaptics against ShadowVibrator: the capability array from init, how plays scale and
 * clamp registered effects, how refusals and bad slots are counted, and which counters
 * diagBeginRace clears. Plays run on the class's executor thread, so tests poll the shadow rather
 * than asserting right after play.
 */
package com.soldelor.funrace.haptics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import android.os.vibrator.StepSegment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowVibrator.PrimitiveEffect;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FunRaceHapticsTest {
    private ShadowVibrator vibrator;

    /**
     * Each test starts with amplitude control and primitives 1 and 7, lasting 12 ms and 5 ms.
     */
    @Before
    public void setUp() {
        vibrator = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class));
        vibrator.setHasVibrator(true);
        vibrator.setHasAmplitudeControl(true);
        vibrator.setSupportedPrimitives(Arrays.asList(1, 7));
        vibrator.setPrimitiveDurations(1, 12);
        vibrator.setPrimitiveDurations(7, 5);
    }

    private int[] init(float... steps) {
        return FunRaceHaptics.init(RuntimeEnvironment.getApplication(), steps);
    }

    /** The vibrate call runs on the executor thread: waits for its effect, bounded. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for at most 500 rounds, about five seconds, then asserts once more so
        // that a timeout fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static float[] amplitudes() {
        // Recorded step amplitudes are fractions from 0 to 1; multiplying by 255 compares them
        // with the int amplitudes used at registration.
        List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        float[] out = new float[segments.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ((StepSegment) segments.get(i)).getAmplitude() * 255f;
        }
        return out;
    }

    private void playAndAwait(int slot, int speed, long[] pattern) throws InterruptedException {
        FunRaceHaptics.play(slot, speed);
        await(() -> Arrays.equals(pattern, vibrator.getPattern()));
    }

    @Test
    public void initReportsTheVibratorsCapabilities() {
        // Index 7 is a bitmask with bit n set for each supported primitive, here 2 + 128. Each
        // duration sits at index 7 plus the primitive id, giving 12 at index 8 and 5 at index 14.
        // Without a vibrator, every entry after 35 is zero.
        assertArrayEquals(new int[] {35, 1, 1, 0, 0, 0, 0, (1 << 1) | (1 << 7), 12, 0, 0, 0, 0, 0, 5, 0}, init(1f));
        vibrator.setHasVibrator(false);
        assertArrayEquals(new int[] {35, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, init(1f));
    }

    @Test
    public void waveformIsScaledPerSpeedStepAndPlayClampsTheSpeed() throws InterruptedException {
        init(0.2f, 2f);
        assertEquals(1, FunRaceHaptics.registerWaveform(5, new long[] {10, 20, 30}, new int[] {0, 1, 200}));
        long[] pattern = {10, 20, 30};
        // Speed -1 clamps to step 0, a scale of 0.2: 200 becomes 40, while 1 stays 1 rather than
        // dropping to 0.
        playAndAwait(5, -1, pattern);
        assertArrayEquals(new float[] {0, 1, 40}, amplitudes(), 0.01f);
        ShadowVibrator.reset(); // clears the recorded vibration, so the next play is awaited
        // Speed 9 clamps to the last step, a scale of 2: 1 becomes 2, and 400 is capped at 255.
        playAndAwait(5, 9, pattern);
        assertArrayEquals(new float[] {0, 2, 255}, amplitudes(), 0.01f);
    }

    @Test
    public void compositionScalesAndDelaysAreClamped() throws InterruptedException {
        init(2f);
        // Scales of 0.8 and 0.25 times 2 give 1.6, capped at 1, and 0.5; the delay of -5 becomes
        // 0.
        assertEquals(1, FunRaceHaptics.registerComposition(6, new int[] {1, 7}, new float[] {0.8f, 0.25f}, new int[] {-5, 40}));
        FunRaceHaptics.play(6, 0);
        await(() -> vibrator.getPrimitiveSegmentsInPrimitiveEffects().size() == 2);
        assertEquals(Arrays.asList(new PrimitiveEffect(1, 1f, 0), new PrimitiveEffect(7, 0.5f, 40)),
                vibrator.getPrimitiveSegmentsInPrimitiveEffects());
    }

    @Test
    public void pulseIsClampedTo1To20MsAndStopCancelsAfterWhatIsQueued() throws InterruptedException {
        init(1f, 2f);
        assertEquals(1, FunRaceHaptics.registerPulse(7, 50));
        assertEquals(1, FunRaceHaptics.registerPulse(8, 0));
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the executor so that the play and stop queued behind this task cannot run until
        // hold is released.
        ReflectionHelpers.<ExecutorService>getStaticField(FunRaceHaptics.class, "sExecutor").execute(() -> {
            try {
                hold.await(5, TimeUnit.SECONDS); // bounded, so a failed assertion frees the executor
            } catch (InterruptedException ignored) {
            }
        });
        FunRaceHaptics.play(7, 1);
        FunRaceHaptics.stop();
        Thread.sleep(50);
        assertEquals(0, vibrator.getMilliseconds());
        assertFalse(vibrator.isCancelled());
        hold.countDown();
        // After release, the pulse runs before the cancel, so the recorded 20 ms clamp survives.
        await(vibrator::isCancelled);
        assertEquals(20, vibrator.getMilliseconds());
        FunRaceHaptics.play(8, 0);
        await(() -> vibrator.getMilliseconds() == 1);
    }

    @Test
    public void refusedRegistrationsCountAsFailedAndKeepTheSlot() throws InterruptedException {
        init(1f);
        assertEquals(1, FunRaceHaptics.registerWaveform(9, new long[] {30, 40}, new int[] {100, 0}));
        // Index 3 counts failed registrations; the baseline isolates the five refusals below.
        long failed = FunRaceHaptics.diag()[3];
        assertEquals(0, FunRaceHaptics.registerPulse(128, 10));
        assertEquals(0, FunRaceHaptics.registerWaveform(-1, new long[] {10}, new int[] {100}));
        assertEquals(0, FunRaceHaptics.registerWaveform(9, new long[] {10}, new int[] {100, 50}));
        assertEquals(0, FunRaceHaptics.registerComposition(9, new int[] {1, 7}, new float[] {1f}, new int[] {0, 0}));
        assertEquals(0, FunRaceHaptics.registerEnvelope(9, new float[] {1f, 0f}, new float[] {0.5f, 0.5f}, new long[] {10, 10}, 0.5f));
        assertEquals(failed + 5, FunRaceHaptics.diag()[3]);
        // Slot 9 still plays its first waveform, so a refused registration leaves the slot
        // unchanged.
        playAndAwait(9, 0, new long[] {30, 40});
    }

    @Test
    public void unregisteredOrOutOfRangeSlotsPlayNothing() {
        init(1f);
        long plays = FunRaceHaptics.diag()[4];
        // Slot 127 is never registered, and 128 and -1 are out of range; none of them raises the
        // play count at index 4.
        FunRaceHaptics.play(127, 0);
        FunRaceHaptics.play(128, 0);
        FunRaceHaptics.play(-1, 0);
        assertEquals(plays, FunRaceHaptics.diag()[4]);
        assertFalse(vibrator.isVibrating());
    }

    @Test
    public void diagBeginRaceResetsOnlyThePlayCounters() throws InterruptedException {
        init(1f);
        FunRaceHaptics.registerPulse(10, 15);
        FunRaceHaptics.play(10, 0);
        // Waiting on index 6 as well ensures that every counter is updated before the snapshot.
        await(() -> vibrator.getMilliseconds() == 15 && FunRaceHaptics.diag()[6] > 0);
        long[] before = FunRaceHaptics.diag();
        assertTrue(before[0] > 0 && before[1] > 0 && before[2] > 0 && before[4] > 0 && before[5] > 0);
        FunRaceHaptics.diagBeginRace();
        long[] after = FunRaceHaptics.diag();
        assertArrayEquals(Arrays.copyOf(before, 4), Arrays.copyOf(after, 4));
        assertArrayEquals(new long[] {0, 0, 0}, Arrays.copyOfRange(after, 4, 7));
    }
}
