/*
 * The start. On a device Android starts the launcher entry of the manifest, MelbetixActivity; here
 * Robolectric is the host, and this does the host's part: it takes the launch intent, brings the
 * activity it names through create, start, resume and window focus, and prints the version.
 * Not named like a test, so mvn test leaves it out; run it alone with: mvn test -Dtest=Baslat
 */
package com.melbetix.oyun;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Baslat
{
    @Test
    public void baslat() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> entry = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        MelbetixActivity activity = (MelbetixActivity)Robolectric.buildActivity(entry, launch)
            .setup().windowFocusChanged(true).get();
        System.out.println("versionName " + activity.versionName() + ", versionCode " + activity.versionCode());
    }
}
