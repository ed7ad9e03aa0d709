/*
 * Checks under Robolectric that the package name, the app name string and the launcher and splash
 * drawables all resolve through the generated R ids.
 */
package com.renridor.slamrally;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppIdentityTest {

    @Test
    public void resourcesResolveAtTheIdsRHolds() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.renridor.slamrally", context.getPackageName());
        assertEquals("Slam Rally", context.getString(R.string.app_name));
        // Each id must load as a non-null drawable, so a resource renamed or removed without
        // updating R fails here.
        for (int id : new int[] {R.mipmap.app_icon, R.mipmap.ic_launcher_background,
                R.mipmap.ic_launcher_foreground, R.drawable.unity_static_splash}) {
            assertNotNull(context.getDrawable(id));
        }
    }
}
