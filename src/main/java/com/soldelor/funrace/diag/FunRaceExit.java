package com.soldelor.funrace.diag;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Olum sonrasi tani: platformun kaydettigi surec cikislari, is parcacigi yiginlari ve ekran
 * durumu.
 */
public final class FunRaceExit {
    private FunRaceExit() {
    }

    /** Alan ayiraci (unit separator). */
    private static final char SEP = '\u001f';

    /** Unity is parcacigi; {@link #markUnityThread} ile isaretlenir. */
    private static volatile Thread unityThread;

    /**
     * Verilen zamandan sonraki surec cikislarini (en fazla 8 kayit icinden) {@link #SEP} ile
     * ayrilmis alanlar olarak verir: zaman, neden, durum, oncelik, pss, rss, aciklama, iz.
     * API 30 oncesinde bos dizi doner.
     *
     * @param izBaytSiniri okunacak iz baytlarinin ust siniri. 0 = hic okuma.
     */
    public static String[] exits(Context context, long esikZamani, int izBaytSiniri) {
        // Exit history exists only from API 30. Older devices and a missing context both get an
        // empty array rather than null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || context == null) {
            return new String[0];
        }
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                return new String[0];
            }
            // The package name with pid 0 asks for every process of this package, capped at the 8
            // newest records.
            List<ApplicationExitInfo> kayitlar = am.getHistoricalProcessExitReasons(
                    context.getPackageName(), 0, 8);
            // This first pass counts entries newer than the cutoff so the result array has exactly
            // that length. Entries at or before the cutoff are dropped in both passes.
            int sayi = 0;
            for (ApplicationExitInfo e : kayitlar) {
                if (e.getTimestamp() > esikZamani) {
                    sayi++;
                }
            }
            String[] donus = new String[sayi];
            int i = 0;
            for (ApplicationExitInfo e : kayitlar) {
                if (e.getTimestamp() <= esikZamani) {
                    continue;
                }
                // Iz yalniz ANR cikislarinda okunur.
                donus[i++] = e.getTimestamp() + "" + SEP
                        + e.getReason() + SEP
                        + e.getStatus() + SEP
                        + e.getImportance() + SEP
                        + e.getPss() + SEP
                        + e.getRss() + SEP
                        + (e.getDescription() != null ? e.getDescription() : "") + SEP
                        + (e.getReason() == ApplicationExitInfo.REASON_ANR ? trace(e, izBaytSiniri) : "");
            }
            return donus;
        } catch (Throwable ignore) {
            // Any failure throws away the partial result and returns an empty array.
            return new String[0];
        }
    }

    /**
     * Cikisin platform izini en fazla {@code izBaytSiniri} bayta kadar okur; iz yoksa ya da okunamazsa
     * bos metin doner.
     */
    private static String trace(ApplicationExitInfo e, int izBaytSiniri) {
        // The stream is closed on every path, including the early empty return for a zero or
        // negative limit.
        try (InputStream in = e.getTraceInputStream()) {
            if (in == null || izBaytSiniri <= 0) {
                return "";
            }
            // The buffer is sized to the full limit up front. The loop stops at the limit or at
            // end of stream, so a 1000-byte trace with a 4096 limit yields 1000 bytes.
            byte[] tampon = new byte[izBaytSiniri];
            int toplam = 0;
            while (toplam < izBaytSiniri) {
                int s = in.read(tampon, toplam, izBaytSiniri - toplam);
                if (s < 0) {
                    break;
                }
                toplam += s;
            }
            // A limit that cuts a multi-byte UTF-8 character leaves a malformed tail, which the
            // decoder turns into a replacement character.
            return new String(tampon, 0, toplam, StandardCharsets.UTF_8);
        } catch (Throwable ignore) {
            return "";
        }
    }

    /** Cagiran is parcacigini Unity is parcacigi olarak isaretler. */
    public static void markUnityThread() {
        // This is a volatile write, so the stack methods on other threads see it. A later call
        // replaces the earlier thread.
        unityThread = Thread.currentThread();
    }

    /**
     * Isaretli Unity is parcacigi ile "main" adli is parcaciklarinin yiginlarini, her biri en fazla
     * {@code kareSayisi} kare olarak verir.
     */
    public static String threadStacks(int kareSayisi) {
        StringBuilder sb = new StringBuilder(2048);
        try {
            // The field is read once so a concurrent markUnityThread cannot swap the thread
            // between the null check and its use.
            Thread unity = unityThread;
            if (unity != null) {
                append(sb, "unity " + unity.getName(), unity, unity.getStackTrace(), kareSayisi);
            }
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                Thread t = e.getKey();
                // Skipping here keeps the Unity thread from being printed twice when it is itself
                // named "main".
                if (t == unity) {
                    continue;
                }
                if ("main".equals(t.getName())) {
                    append(sb, t.getName(), t, e.getValue(), kareSayisi);
                }
            }
        } catch (Throwable e) {
            // Frames already appended are kept, and the error text follows them.
            sb.append("stack: ").append(e);
        }
        return sb.toString();
    }

    /** Yalniz isaretli Unity is parcaciginin yigini. */
    public static String unityStack(int kareSayisi) {
        Thread unity = unityThread;
        if (unity == null) {
            return "unity is parcacigi isaretlenmedi";
        }
        StringBuilder sb = new StringBuilder(1024);
        try {
            append(sb, "unity " + unity.getName(), unity, unity.getStackTrace(), kareSayisi);
        } catch (Throwable e) {
            sb.append("stack: ").append(e);
        }
        return sb.toString();
    }

    /** Baslik satirini ve en fazla {@code kareSayisi} yigin karesini ekler. */
    private static void append(StringBuilder sb, String ad, Thread t, StackTraceElement[] yigin, int kareSayisi) {
        sb.append(ad).append(" (").append(t.getState()).append(")\n");
        // The header is still written. A frame limit of zero or less prints only the header.
        if (yigin.length == 0) {
            sb.append("  (Java yigini bos: yerel kodda)\n");
        }
        for (int i = 0; i < yigin.length && i < kareSayisi; i++) {
            sb.append("  at ").append(yigin[i]).append('\n');
        }
    }

    /** Ekranin acik/kapali ve kilitli olup olmadigi. */
    public static String screen(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            String durum = pm == null ? "ekran ?" : (pm.isInteractive() ? "ekran acik" : "ekran kapali");
            // The lock note is added even when the power service was unavailable.
            if (km != null && km.isKeyguardLocked()) {
                durum += ", kilitli";
            }
            return durum;
        } catch (Throwable ignore) {
            return "ekran ?";
        }
    }
}
