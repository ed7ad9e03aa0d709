/*
 * Packs the device's power state into three ints, leaving a sentinel in any slot that the service
 * or the platform level cannot fill.
 */
package com.soldelor.funrace.power;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/** Thermal state + battery power save. */
public final class FunRacePower {
    private FunRacePower() {}

    /** {thermalStatus (-1 n/a), powerSaveOn (0/1), thermalHeadroom*1000 (-1 n/a)} */
    public static int[] read(Context context, boolean withHeadroom) {
        // These defaults are returned unchanged if the service is missing or any call throws.
        int[] out = { -1, 0, -1 };
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return out;
            out[1] = pm.isPowerSaveMode() ? 1 : 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                out[0] = pm.getCurrentThermalStatus();
            }
            if (withHeadroom && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Asks for headroom forecast 10 seconds ahead; NaN means no forecast, and 0.8536
                // is stored as 854.
                float h = pm.getThermalHeadroom(10);
                if (!Float.isNaN(h) && h >= 0f) out[2] = Math.round(h * 1000f);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }
}
