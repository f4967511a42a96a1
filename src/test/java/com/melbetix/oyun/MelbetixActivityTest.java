/*
 * Checks the window setup of MelbetixActivity and the platform services it offers the native side,
 * using Robolectric shadows. Native calls show up in the text that YerelKayit.sirasinda returns
 * for an action, one line per call, such as melbetix: onImeHeight with its arguments. setUp
 * launches through the package's launch intent and gives the window focus.
 */
package com.melbetix.oyun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Insets;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import android.os.Vibrator;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class MelbetixActivityTest
{
    private Application app;
    private MelbetixActivity activity;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MelbetixActivity.class, launch).setup().windowFocusChanged(true).get();
    }

    private int requestedBars()
    {
        // Masks the requested visible types down to the system bars; 0 means the bars are
        // requested hidden.
        return ((InsetsController)activity.getWindow().getInsetsController()).getRequestedVisibleTypes()
            & WindowInsets.Type.systemBars();
    }

    @Test
    public void launchKeepsScreenOnFillsCutoutAndHidesBars() throws Exception
    {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Launch must keep the screen on, lay out into the short-edge cutout and request no system
        // bar visible.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode);
        assertEquals(0, requestedBars());
    }

    @Test
    public void insetsReachNativeCodeAndBarsHideAgain() throws Exception
    {
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null);
        WindowInsets insets = new WindowInsets.Builder().setDisplayCutout(cutout)
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 600))
            .setVisible(WindowInsets.Type.statusBars(), true).build();
        // The bars are shown first so the test can see them hidden again.
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());

        String out = YerelKayit.sirasinda(() -> activity.getWindow().getDecorView().dispatchApplyWindowInsets(insets));
        // Safe insets come as left, top, right, bottom, so the 80 px cutout is second. The 600 px
        // IME height follows them.
        assertTrue(out, out.contains("melbetix: onSafeInsets 0 80 0 0\nmelbetix: onImeHeight 600"));
        // The bars stay visible until the main looper runs, so hiding them again is posted, not
        // done during the dispatch.
        assertTrue(requestedBars() != 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, requestedBars());

        // Empty insets report zeros, which tells native code the cutout and keyboard are gone.
        out = YerelKayit.sirasinda(() -> activity.getWindow().getDecorView().dispatchApplyWindowInsets(
            new WindowInsets.Builder().build()));
        assertTrue(out, out.contains("melbetix: onSafeInsets 0 0 0 0\nmelbetix: onImeHeight 0"));
    }

    @Test
    public void onlyCriticalTrimLevelsReachNativeCode() throws Exception
    {
        // 5 is TRIM_MEMORY_RUNNING_MODERATE and 15 is TRIM_MEMORY_RUNNING_CRITICAL; only 15 is
        // passed on, with the level as its argument.
        assertEquals("", YerelKayit.sirasinda(() -> activity.onTrimMemory(5)));
        assertEquals("melbetix: onMemoryLow 15\n", YerelKayit.sirasinda(() -> activity.onTrimMemory(15)));
    }

    @Test
    public void microphonePermissionIsAskedOnlyWhenMissing()
    {
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(activity.recordAudioAllowed());
        // With the permission granted, nothing is asked; once it is denied, RECORD_AUDIO alone is
        // asked for. The looper is idled before each check in case the request is posted.
        activity.requestRecordAudio();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadow.getLastRequestedPermission());

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertFalse(activity.recordAudioAllowed());
        activity.requestRecordAudio();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
            shadow.getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void versionComesFromTheManifest()
    {
        // The values must match the package's manifest, here 1.0 and 1.
        assertEquals("1.0", activity.versionName());
        assertEquals(1, activity.versionCode());
    }

    @Test
    public void clipboardReadsBackWhatWasWrittenAndNullWhenEmpty()
    {
        assertTrue(activity.setClipboardText("merhaba"));
        assertEquals("merhaba", activity.clipboardText());
        app.getSystemService(ClipboardManager.class).clearPrimaryClip();
        // An empty clipboard gives null, not an empty string.
        assertNull(activity.clipboardText());
    }

    @Test
    public void openLinkOpensOnlyWebLinksThatHaveAViewer()
    {
        assertTrue(activity.openLink("https://example.com/a"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/a", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A non-web scheme is refused. checkActivities(true) then makes the shadow resolve
        // intents, and with no activity for the link, openLink returns false.
        assertFalse(activity.openLink("ftp://example.com/a"));
        shadowOf(app).checkActivities(true);
        assertFalse(activity.openLink("https://example.com/a"));
    }

    @Test
    public void dnsServersOfTheActiveNetworkInOrder() throws Exception
    {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties props = new LinkProperties();
        props.addDnsServer(InetAddress.getByName("192.0.2.53"));
        props.addDnsServer(InetAddress.getByName("198.51.100.53"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), props);
        // Servers come from the active network's LinkProperties in the order added, as plain
        // address strings. With no active network the result is an empty array, not null.
        assertArrayEquals(new String[]{"192.0.2.53", "198.51.100.53"}, activity.dnsServers());

        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, activity.dnsServers().length);
    }

    @Test
    public void vibrationClampsStrengthAndZeroCancels()
    {
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        vibrator.setHasAmplitudeControl(true);
        // 1000 is above 255, the largest amplitude VibrationEffect accepts, yet the call must
        // still vibrate for the given 120 ms. A duration of 0 cancels.
        activity.vibrate(120, 1000);
        assertTrue(vibrator.isVibrating());
        assertEquals(120, vibrator.getMilliseconds());
        activity.vibrate(0, 0);
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void rotationSamplesComeOutAsQuaternionAndMatrix()
    {
        // With no rotation-vector sensor, rotationSensor(true) returns false.
        assertFalse(activity.rotationSensor(true));

        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(sensor);
        assertTrue(activity.rotationSensor(true));
        // No sample exists before the first event arrives.
        assertNull(activity.takeRotation());

        // A rotation by θ about z has z component sin(θ/2) and w component cos(θ/2); for 90
        // degrees both are sin 45°, about 0.7071.
        float half = (float)Math.sin(Math.PI / 4);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{0, 0, half, half})
            .setTimestamp(42).build());
        // The sample holds the timestamp at index 0, the quaternion x, y, z, w at 2 to 5 and the
        // matrix rows from 6 on; index 1 is not checked.
        double[] sample = activity.takeRotation();
        assertEquals(42, sample[0], 0);
        assertArrayEquals(new double[]{0, 0, Math.sin(Math.PI / 4), Math.cos(Math.PI / 4)},
            java.util.Arrays.copyOfRange(sample, 2, 6), 1e-6);
        // 90 degrees about z: the first row of the matrix is (0, -1, 0).
        assertArrayEquals(new double[]{0, -1, 0}, java.util.Arrays.copyOfRange(sample, 6, 9), 1e-6);

        assertTrue(activity.rotationSensor(false));
        // After the sensor is turned off, takeRotation returns null.
        assertNull(activity.takeRotation());
    }
}
