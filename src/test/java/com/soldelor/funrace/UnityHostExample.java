/*
 * Calls the haptics, power and exit-diagnostics static APIs once each in a fixed sequence and
 * prints every result without asserting anything. The calling thread is marked first so the later
 * stack dump can find it. Slots 0 to 3 are registered before any play, and diag is read only after
 * the plays and the stop.
 */
package com.soldelor.funrace;

import android.content.Context;

import com.soldelor.funrace.diag.FunRaceExit;
import com.soldelor.funrace.haptics.FunRaceHaptics;
import com.soldelor.funrace.power.FunRacePower;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stand-in for the game's calls: Unity's C# scripts call these static methods in this order
 * during a race, with the game's activity as the Context. Robolectric stands in for the device,
 * as it reports itself. Run with {@code mvn -B test -Dtest=UnityHostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void race() {
        Context context = RuntimeEnvironment.getApplication();
        // Without this mark, unityStack would report its fixed unmarked message instead of this
        // thread.
        FunRaceExit.markUnityThread();
        System.out.println("init: " + Arrays.toString(FunRaceHaptics.init(context, new float[] {0.5f, 1f, 1.5f})));
        System.out.println("registerPulse: " + FunRaceHaptics.registerPulse(0, 12));
        System.out.println("registerWaveform: " + FunRaceHaptics.registerWaveform(1, new long[] {0, 30, 20, 30}, new int[] {0, 120, 0, 200}));
        System.out.println("registerComposition: " + FunRaceHaptics.registerComposition(2, new int[] {1, 7}, new float[] {0.6f, 0.4f}, new int[] {0, 40}));
        System.out.println("registerEnvelope: " + FunRaceHaptics.registerEnvelope(3, new float[] {0.8f, 0f}, new float[] {0.5f, 0.5f}, new long[] {20, 40}, 0.5f));
        FunRaceHaptics.diagBeginRace();
        FunRaceHaptics.play(0, 1);
        FunRaceHaptics.play(1, 0);
        FunRaceHaptics.play(2, 2);
        FunRaceHaptics.stop();
        System.out.println("diag: " + Arrays.toString(FunRaceHaptics.diag()));
        System.out.println("power: " + Arrays.toString(FunRacePower.read(context, true)));
        // Integer division by the milliseconds in a day truncates the epoch time to UTC midnight;
        // for example, 1,000,000,000 becomes 11 × 86,400,000 = 950,400,000.
        long dayStart = System.currentTimeMillis() / 86_400_000L * 86_400_000L;
        String[] exits = FunRaceExit.exits(context, dayStart, 4096);
        System.out.println("exits since the start of the day: " + exits.length);
        for (String exit : exits) {
            // Fields arrive joined by U+001F, which is swapped for a pipe so the printout is
            // readable.
            System.out.println("exit: " + exit.replace('\u001f', '|'));
        }
        System.out.println("threadStacks:\n" + FunRaceExit.threadStacks(8));
        System.out.println("unityStack:\n" + FunRaceExit.unityStack(8));
        System.out.println("screen: " + FunRaceExit.screen(context));
    }
}
