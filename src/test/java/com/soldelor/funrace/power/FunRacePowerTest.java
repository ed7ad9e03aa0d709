/*
 * Tests FunRacePower.read under Robolectric: it returns the thermal status, power save as 0 or 1,
 * and -1 in the third slot for both boolean arguments.
 */
package com.soldelor.funrace.power;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FunRacePowerTest {

    @Test
    public void readsThermalStatusAndPowerSave() {
        Context context = RuntimeEnvironment.getApplication();
        PowerManager pm = context.getSystemService(PowerManager.class);
        assertArrayEquals(new int[] {PowerManager.THERMAL_STATUS_NONE, 0, -1}, FunRacePower.read(context, true));
        // Turning power save on and raising the thermal status to severe change only the first two
        // entries.
        shadowOf(pm).setIsPowerSaveMode(true);
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        assertArrayEquals(new int[] {PowerManager.THERMAL_STATUS_SEVERE, 1, -1}, FunRacePower.read(context, false));
    }
}
