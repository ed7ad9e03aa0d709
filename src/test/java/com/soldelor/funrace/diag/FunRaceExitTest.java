/*
 * Tests FunRaceExit against Robolectric shadows in three areas. The first is exit records,
 * filtered by timestamp and written as separator-joined fields with optional trace text. The
 * second is stack dumps of the marked thread and the other threads. The third is screen-state text
 * built from the power and keyguard state.
 */
package com.soldelor.funrace.diag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class FunRaceExitTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every record shares status 3, importance 100, PSS 11, RSS 22 and the same trace text, so the
     * expected strings differ only in timestamp, reason and description.
     */
    private void addExit(long timestamp, int reason, String description) {
        shadowOf(context.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder()
                        .setTimestamp(timestamp)
                        .setReason(reason)
                        .setStatus(3)
                        .setImportance(100)
                        .setPss(11)
                        .setRss(22)
                        .setDescription(description)
                        .setTraceInputStream(new ByteArrayInputStream("trace text".getBytes(StandardCharsets.UTF_8)))
                        .build());
    }

    @Test
    public void exitsNewerThanTheCutoffWithTracesForAnrOnly() {
        addExit(1000, ApplicationExitInfo.REASON_CRASH, "old");
        addExit(2000, ApplicationExitInfo.REASON_ANR, "anr");
        addExit(3000, ApplicationExitInfo.REASON_CRASH, null);
        // The record at exactly 1000 is dropped, so the cutoff is exclusive; a limit of 0 adds no
        // trace text.
        String[] none = FunRaceExit.exits(context, 1000, 0);
        String[] cut = FunRaceExit.exits(context, 1000, 5);
        // Sorting keeps the comparison independent of the order in which records are returned.
        Arrays.sort(none);
        Arrays.sort(cut);
        String anr = "2000\u001f" + ApplicationExitInfo.REASON_ANR + "\u001f3\u001f100\u001f11\u001f22\u001fanr\u001f";
        // A null description becomes an empty field, which leaves two separators at the end.
        String crash = "3000\u001f" + ApplicationExitInfo.REASON_CRASH + "\u001f3\u001f100\u001f11\u001f22\u001f\u001f";
        assertArrayEquals(new String[] {anr, crash}, none);
        // With a limit of 5, only the ANR record gains trace text, cut to its first five
        // characters; the crash record gains none.
        assertArrayEquals(new String[] {anr + "trace", crash}, cut);
    }

    @Test
    public void stacksOfTheMarkedUnityThreadAndMainThreads() throws InterruptedException {
        assertEquals("unity is parcacigi isaretlenmedi", FunRaceExit.unityStack(5));
        Thread unity = new Thread(FunRaceExit::markUnityThread, "race");
        unity.start();
        unity.join();
        // The marked thread has already finished, so it shows as TERMINATED, with a fixed line in
        // place of Java frames.
        assertEquals("unity race (TERMINATED)\n  (Java yigini bos: yerel kodda)\n", FunRaceExit.unityStack(5));
        FunRaceExit.markUnityThread();
        String own = Thread.currentThread().getName();
        // A depth of 1 gives the header line and exactly one frame for the running thread.
        String[] lines = FunRaceExit.unityStack(1).split("\n");
        assertEquals("unity " + own + " (RUNNABLE)", lines[0]);
        assertTrue(lines.length == 2 && lines[1].startsWith("  at "));
        String stacks = FunRaceExit.threadStacks(0);
        // The marked thread comes first and the main thread is included, the Finalizer thread is
        // left out, and a depth of 0 prints no frames.
        assertTrue(stacks, stacks.startsWith("unity " + own + " (RUNNABLE)\n") && stacks.contains("\nmain (")
                && !stacks.contains("Finalizer") && !stacks.contains("  at "));
    }

    @Test
    public void screenOnOffAndLocked() {
        assertEquals("ekran acik", FunRaceExit.screen(context));
        // The default shadows report the screen as on; turning interactivity off and locking the
        // keyguard switches the text.
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        assertEquals("ekran kapali, kilitli", FunRaceExit.screen(context));
    }
}
