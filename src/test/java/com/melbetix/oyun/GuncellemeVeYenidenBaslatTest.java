/*
 * Checks the update path from installApk through GuncellemeAlici to installStatus, and the restart
 * path through YenidenBaslat. The tests send the installer's status broadcast themselves. They
 * idle the main looper so onReceive runs before the status is read.
 */
package com.melbetix.oyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GuncellemeVeYenidenBaslatTest
{
    private Application app;
    private MelbetixActivity activity;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MelbetixActivity.class).setup().get();
    }

    // Installs a temporary file and returns the new session's id.
    private int install() throws Exception
    {
        File apk = File.createTempFile("guncelleme", ".apk");
        // Only the file's existence matters here; a missing path makes installApk return false, as
        // the last assertion shows.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        assertTrue(activity.installApk(apk.getPath()));
        // installApk sets lastStatus to Integer.MIN_VALUE on each attempt, so before any broadcast
        // installStatus reads that value.
        assertEquals(Integer.MIN_VALUE, activity.installStatus());
        java.util.List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        // The newest session is last in the list; its id is the request code that finish looks the
        // PendingIntent up by.
        return sessions.get(sessions.size() - 1).getSessionId();
    }

    // Sends the session's status broadcast as the installer does, with the status filled in.
    private void finish(int session, int status) throws Exception
    {
        // FLAG_NO_CREATE finds only the PendingIntent installApk made for this session; with none
        // it gives null, which fails the test. FLAG_MUTABLE lets send fill in EXTRA_STATUS.
        PendingIntent.getBroadcast(app, session, new Intent(app, GuncellemeAlici.class),
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
            .send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installResultsReachInstallStatus() throws Exception
    {
        finish(install(), PackageInstaller.STATUS_SUCCESS);
        assertEquals(PackageInstaller.STATUS_SUCCESS, activity.installStatus());

        // Each attempt's status replaces the one before it.
        finish(install(), PackageInstaller.STATUS_FAILURE_STORAGE);
        assertEquals(PackageInstaller.STATUS_FAILURE_STORAGE, activity.installStatus());

        assertFalse(activity.installApk(new File(app.getCacheDir(), "yok.apk").getPath()));
    }

    @Test
    public void pendingUserActionOpensTheConfirmation()
    {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        app.sendBroadcast(new Intent(app, GuncellemeAlici.class)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageInstaller.STATUS_PENDING_USER_ACTION, activity.installStatus());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // A receiver has no activity task to start from, so the confirmation is started with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void restartEndsTheGameProcessAndOpensTheGameAgain() throws Exception
    {
        // No such process exists, as once the old game process has ended.
        ShadowProcess.setPid(Integer.MAX_VALUE);
        // restart starts YenidenBaslat with the current pid in onceki, here Integer.MAX_VALUE.
        activity.restart();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(YenidenBaslat.class.getName(), intent.getComponent().getClassName());
        assertEquals(Integer.MAX_VALUE, intent.getIntExtra("onceki", 0));

        // create alone runs onCreate, which kills that pid and starts the waiting thread.
        YenidenBaslat yeniden = Robolectric.buildActivity(YenidenBaslat.class, intent).create().get();
        assertTrue(ShadowProcess.wasKilled(Integer.MAX_VALUE));
        Intent next = null;
        // The thread posts its result to the main looper, so the test polls up to 100 times at 20
        // ms, about 2 seconds. It idles the looper each time.
        for (int i = 0; i < 100 && next == null; ++i)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(MelbetixActivity.class.getName(), next.getComponent().getClassName());
        // finish runs in the same posted runnable that starts MelbetixActivity.
        assertTrue(yeniden.isFinishing());
    }
}
