/*
 * Keeps one default vibrator and its attributes, both set by init, and stores ready-made vibration
 * runnables in fixed slots. Each register method builds one runnable per speed step from sSteps
 * and replaces the slot's array. play picks the runnable for a requested step and hands it to a
 * single worker thread, so the caller never blocks on the vibrate call. stop queues a cancel on
 * the same thread. init should run first: until sVibrator is set, every register call fails.
 * Timing and count fields feed diag().
 */
package com.soldelor.funrace.haptics;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.os.vibrator.VibratorEnvelopeEffectInfo;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Titresim desenlerini yuvalara onceden kaydeder; {@link #play} yalniz hazir calistiriciyi tek
 * is parcacikli yurutucuye verir.
 */
public final class FunRaceHaptics {
    private FunRaceHaptics() {
    }

    private static final String TAG = "FunRaceHaptics";

    /**
     * Slots 0..127 are accepted by valid(), which matches the size of sPlays.
     */
    private static final int MAX_SLOTS = 128;

    /** {@link #init} yetenek dizisinin uzunlugu. */
    private static final int CAPS_LENGTH = 16;

    /** API 31'den itibaren VibratorManager'dan alinir. */
    private static volatile Vibrator sVibrator;

    /** {@code VibrationAttributes} (33+) ya da {@code AudioAttributes}. */
    private static Object sAttributes;

    /** Yuva basina, her hiz kademesi icin bir calistirici. */
    private static final Runnable[][] sPlays = new Runnable[MAX_SLOTS][];

    /** Titresim cagrilarini sirayla yuruten tek daemon is parcacigi. */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread does not keep the JVM alive, so queued vibrations never delay process
        // exit.
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });

    /** Durdurma da {@link #sExecutor}dan gecer, siradaki titresimlerden sonra calisir. */
    private static final Runnable sCancel = () -> {
        try {
            // The volatile field is read once, so the null check and cancel use the same
            // reference.
            Vibrator v = sVibrator;
            if (v != null) {
                v.cancel();
            }
        } catch (Throwable t) {
            Log.w(TAG, "cancel: " + t);
        }
    };

    // ------------------------------------------------------------------
    // Tani sayaclari, bkz. diag()
    // ------------------------------------------------------------------

    private static long sRegisterNs;

    /**
     * Holds the duration of the latest init only. It is written in a finally block, so it is set
     * even when initInner throws.
     */
    private static long sInitNs;

    /** Basarili kayitlar */
    private static int sRegistered;

    /** Basarisiz kayitlar */
    private static int sRegisterFailed;

    /** play cagri sayisi */
    private static volatile int sPlayCount;

    /** En uzun play cagrisi (ns) */
    private static volatile long sPlayCallMaxNs;

    /**
     * Longest single vibrate call as measured on the executor thread; this is separate from
     * sPlayCallMaxNs, which only covers the handoff in play.
     */
    private static volatile long sVibrateMaxNs;

    /** Hiz kademesi carpanlari.  {@code {1}} = tek kademe. */
    private static float[] sSteps = {1f};

    /**
     * Yetenek dizisi doner: [0] SDK, [1] titresim var, [2] genlik kontrolu, [3..6] zarf bilgisi,
     * [7] primitif maskesi, [8..15] primitif sureleri.
     */
    public static int[] init(Context context, float[] hizKademeleri) {
        long t0 = System.nanoTime();
        try {
            return initInner(context, hizKademeleri);
        } finally {
            sInitNs = System.nanoTime() - t0;
        }
    }

    /**
     * Any entry beyond [0] stays 0 when its feature is absent or a query throws. After a failure
     * the caller still gets whatever was filled before it.
     */
    private static int[] initInner(Context context, float[] hizKademeleri) {
        int[] caps = new int[CAPS_LENGTH];
        caps[0] = Build.VERSION.SDK_INT;
        try {
            if (hizKademeleri != null && hizKademeleri.length > 0) {
                // The array is copied, so later caller changes do not alter step counts. A null or
                // empty array keeps the previous steps. Slots already registered keep the runnable
                // count they were built with.
                sSteps = hizKademeleri.clone();
            }

            Vibrator v;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                v = vm != null ? vm.getDefaultVibrator() : null;
            } else {
                v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            // Returning here leaves sVibrator unset, so register calls return 0 and play finds
            // empty slots.
            if (v == null || !v.hasVibrator()) {
                return caps;
            }
            sVibrator = v;
            caps[1] = 1;
            caps[2] = v.hasAmplitudeControl() ? 1 : 0;

            // The attribute type chosen here must match the cast in vibration(), which uses the
            // same TIRAMISU threshold.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                sAttributes = VibrationAttributes.createForUsage(VibrationAttributes.USAGE_MEDIA);
            } else {
                sAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA && v.areEnvelopeEffectsSupported()) {
                VibratorEnvelopeEffectInfo env = v.getEnvelopeEffectInfo();
                caps[3] = 1;
                // long sureler int'e kenetlenir.
                caps[4] = (int) Math.min(Integer.MAX_VALUE, env.getMinControlPointDurationMillis());
                caps[5] = (int) Math.min(Integer.MAX_VALUE, env.getMaxControlPointDurationMillis());
                caps[6] = env.getMaxSize();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int mask = 0;
                // The mask bit index is the primitive constant itself, so a supported primitive
                // with value 3 sets bit 3.
                for (int p = VibrationEffect.Composition.PRIMITIVE_CLICK;
                        p <= VibrationEffect.Composition.PRIMITIVE_LOW_TICK; p++) {
                    // THUD, SPIN ve LOW_TICK API 31 oncesinde sorgulanmaz.
                    if ((p == VibrationEffect.Composition.PRIMITIVE_THUD
                                || p == VibrationEffect.Composition.PRIMITIVE_SPIN
                                || p == VibrationEffect.Composition.PRIMITIVE_LOW_TICK)
                            && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        continue;
                    }
                    if (v.areAllPrimitivesSupported(p)) {
                        mask |= 1 << p;
                    }
                }
                caps[7] = mask;
                // Primitif sureleri API 31'den itibaren sorgulanabilir.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mask != 0) {
                    // Durations map to caps[7 + id], so primitive 1 lands in caps[8] and primitive
                    // 8 in caps[15]. This fills the last eight entries of the 16-entry array.
                    int[] primitifler = {1, 2, 3, 4, 5, 6, 7, 8};
                    int[] sureler = v.getPrimitiveDurations(primitifler);
                    // Bounded by both lengths, so a shorter result array leaves the remaining
                    // durations at 0.
                    for (int i = 0; i < primitifler.length && i < sureler.length; i++) {
                        caps[7 + primitifler[i]] = sureler[i];
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "init: " + t);
        }
        return caps;
    }

    /**
     * Zarf deseni kaydeder (API 36+): genlik, frekans ve keskinlik 0..1, sureler ms. Son kontrol
     * noktasinin genligi 0'dir.
     */
    public static int registerEnvelope(int yuva, float[] genlik, float[] frek, long[] sure, float keskinlik) {
        long t0 = System.nanoTime();
        // Failed preconditions are still timed and counted as failures through reg.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BAKLAVA || sVibrator == null || !valid(yuva)) {
            return reg(t0, 0);
        }
        try {
            // One runnable per current speed step, each with amplitudes scaled by that step's
            // multiplier.
            Runnable[] calistiricilar = new Runnable[sSteps.length];
            for (int k = 0; k < sSteps.length; k++) {
                VibrationEffect.BasicEnvelopeBuilder b = new VibrationEffect.BasicEnvelopeBuilder()
                        .setInitialSharpness(clamp01(keskinlik));
                for (int i = 0; i < genlik.length; i++) {
                    // Example with genlik {0.5, 0.8, 0.6} and step 1.5: amplitudes are 0.75, then
                    // 1.0 (clamped from 1.2), then 0 because the last point is forced off.
                    float a = i == genlik.length - 1 ? 0f : clamp01(genlik[i] * sSteps[k]);
                    // frek and sure are indexed by genlik's length, so shorter arrays throw and
                    // the registration fails. Durations below 1 ms become 1.
                    b.addControlPoint(a, clamp01(frek[i]), Math.max(1L, sure[i]));
                }
                calistiricilar[k] = vibration(b.build());
            }
            // The slot is replaced only after every step has been built, so a failure keeps the
            // slot's earlier registration.
            sPlays[yuva] = calistiricilar;
            return reg(t0, 1);
        } catch (Throwable t) {
            Log.w(TAG, "registerEnvelope " + yuva + ": " + t);
            return reg(t0, 0);
        }
    }

    /** Primitif dizisi kaydeder (API 30+); gecikmeler ms. */
    public static int registerComposition(int yuva, int[] primitifler, float[] olcek, int[] gecikmeler) {
        long t0 = System.nanoTime();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || sVibrator == null || !valid(yuva)) {
            return reg(t0, 0);
        }
        try {
            Runnable[] calistiricilar = new Runnable[sSteps.length];
            for (int k = 0; k < sSteps.length; k++) {
                VibrationEffect.Composition c = VibrationEffect.startComposition();
                for (int i = 0; i < primitifler.length; i++) {
                    // Negative delays become 0. olcek and gecikmeler must be at least as long as
                    // primitifler, or the registration fails.
                    c.addPrimitive(primitifler[i], clamp01(olcek[i] * sSteps[k]), Math.max(0, gecikmeler[i]));
                }
                // compose() can throw on invalid primitives; the catch then returns 0 and leaves
                // the slot unchanged.
                calistiricilar[k] = vibration(c.compose());
            }
            sPlays[yuva] = calistiricilar;
            return reg(t0, 1);
        } catch (Throwable t) {
            Log.w(TAG, "registerComposition " + yuva + ": " + t);
            return reg(t0, 0);
        }
    }

    /** Dalga bicimi kaydeder; genlikler 0..255, tekrar yok. */
    public static int registerWaveform(int yuva, long[] sureler, int[] genlikler) {
        long t0 = System.nanoTime();
        if (sVibrator == null || !valid(yuva)) {
            return reg(t0, 0);
        }
        try {
            Runnable[] calistiricilar = new Runnable[sSteps.length];
            for (int k = 0; k < sSteps.length; k++) {
                int[] g = new int[genlikler.length];
                for (int i = 0; i < genlikler.length; i++) {
                    // Non-positive amplitudes stay 0 so silent segments remain silent. Positive
                    // ones are scaled, rounded and kept within 1..255. Examples: 200 at step 1.5
                    // gives 255, 100 gives 150, and 1 at step 0.3 rounds to 0 and is raised to 1.
                    g[i] = genlikler[i] <= 0 ? 0 : Math.max(1, Math.min(255, Math.round(genlikler[i] * sSteps[k])));
                }
                // A repeat index of -1 plays once. sureler is shared by all steps, and a length
                // mismatch with g throws and is caught below.
                calistiricilar[k] = vibration(VibrationEffect.createWaveform(sureler, g, -1));
            }
            sPlays[yuva] = calistiricilar;
            return reg(t0, 1);
        } catch (Throwable t) {
            Log.w(TAG, "registerWaveform " + yuva + ": " + t);
            return reg(t0, 0);
        }
    }

    /** Tek darbe kaydeder, sure 1..20 ms; tum hiz kademeleri ayni darbeyi kullanir. */
    public static int registerPulse(int yuva, long sure) {
        long t0 = System.nanoTime();
        if (sVibrator == null || !valid(yuva)) {
            return reg(t0, 0);
        }
        try {
            // Duration is clamped to 1..20 ms, so 50 becomes 20 and 0 becomes 1, at the platform
            // default amplitude. Because all steps share one runnable, the speed step has no
            // effect.
            Runnable calistirici = vibration(VibrationEffect.createOneShot(
                    Math.max(1L, Math.min(20, sure)), VibrationEffect.DEFAULT_AMPLITUDE));
            // The array still has one entry per step, so play's index clamp works the same as for
            // other slot types.
            Runnable[] hepsi = new Runnable[sSteps.length];
            for (int k = 0; k < hepsi.length; k++) {
                hepsi[k] = calistirici;
            }
            sPlays[yuva] = hepsi;
            return reg(t0, 1);
        } catch (Throwable t) {
            Log.w(TAG, "registerPulse " + yuva + ": " + t);
            return reg(t0, 0);
        }
    }

    /** Yuvanin hiz kademesine karsilik gelen titresimi yurutucuye verir. */
    public static void play(int yuva, int hiz) {
        long t0 = System.nanoTime();
        try {
            // Out-of-range or never-registered slots make play a no-op.
            Runnable[] calistiricilar = valid(yuva) ? sPlays[yuva] : null;
            if (calistiricilar == null || calistiricilar.length == 0) {
                return;
            }
            // The step index is clamped into range: with 3 steps, hiz 5 picks index 2 and hiz -1
            // picks index 0. execute only queues the runnable; vibrate runs later on the worker.
            sExecutor.execute(calistiricilar[Math.max(0, Math.min(calistiricilar.length - 1, hiz))]);
            // Counted only after the task was queued, so early returns and rejected tasks are not
            // counted.
            sPlayCount++;
        } catch (Throwable t) {
            Log.w(TAG, "play: " + t);
        } finally {
            // The finally block measures the call even on early return or failure.
            long dt = System.nanoTime() - t0;
            if (dt > sPlayCallMaxNs) {
                sPlayCallMaxNs = dt;
            }
        }
    }

    /** Titresimi yurutucu sirasinda iptal eder. */
    public static void stop() {
        try {
            if (sVibrator != null) {
                // Because the cancel is queued, it runs after vibrations already waiting in the
                // queue.
                sExecutor.execute(sCancel);
            }
        } catch (Throwable t) {
            Log.w(TAG, "stop: " + t);
        }
    }

    private static Runnable vibration(VibrationEffect effect) {
        // The vibrator is read when the task runs rather than when it is registered.
        return () -> {
            try {
                Vibrator v = sVibrator;
                if (v != null) {
                    long t0 = System.nanoTime();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        v.vibrate(effect, (VibrationAttributes) sAttributes);
                    } else {
                        v.vibrate(effect, (AudioAttributes) sAttributes);
                    }
                    long dt = System.nanoTime() - t0;
                    if (dt > sVibrateMaxNs) {
                        sVibrateMaxNs = dt;
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, "vibrate: " + t);
            }
        };
    }

    /**
     * Tani degerleri: [0] init ns, [1] toplam kayit ns, [2] basarili kayit, [3] basarisiz kayit,
     * [4] play sayisi, [5] en uzun play ns, [6] en uzun vibrate ns.
     */
    public static long[] diag() {
        // The int counters widen to long so all values fit in one array.
        return new long[] {sInitNs, sRegisterNs, sRegistered, sRegisterFailed, sPlayCount, sPlayCallMaxNs, sVibrateMaxNs};
    }

    /** Yaris basinda oynatma sayaclarini sifirlar. */
    public static void diagBeginRace() {
        // Only play counters reset; init and registration totals keep accumulating across races.
        sPlayCount       = 0;
        sPlayCallMaxNs   = 0;
        sVibrateMaxNs    = 0;
    }

    /**
     * Adds the elapsed registration time and counts the outcome, then returns r unchanged so
     * callers can return it directly.
     */
    private static int reg(long t0, int r) {
        sRegisterNs += System.nanoTime() - t0;
        if (r == 1) {
            sRegistered++;
        } else {
            sRegisterFailed++;
        }
        return r;
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    private static boolean valid(int yuva) {
        return yuva >= 0 && yuva < MAX_SLOTS;
    }
}
