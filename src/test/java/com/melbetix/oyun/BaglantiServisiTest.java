/*
 * Checks when MelbetixActivity asks for BaglantiServisi to start or stop, and what the service's
 * notification shows. Each test reads the requests recorded in the shadow application. It then
 * builds the requested service itself through create and onStartCommand, so the service's own
 * lifecycle runs.
 */
package com.melbetix.oyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BaglantiServisiTest
{
    private ShadowApplication app;
    private ActivityController<MelbetixActivity> controller;
    private MelbetixActivity activity;

    @Before
    public void setUp()
    {
        // hazir and yuzde are static and can keep a value from an earlier test. A leftover true
        // hazir would make a service without keep stop itself in onStartCommand.
        BaglantiServisi.hazir = false;
        BaglantiServisi.yuzde = 0;
        app = shadowOf(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MelbetixActivity.class).setup();
        activity = controller.get();
        // The start and stop requests made during setup are dropped; the empty loop takes
        // stopped-service entries until none remain.
        app.clearStartedServices();
        while (app.getNextStoppedService() != null) { }
    }

    // The service that the activity asked for, as Android would create and start it.
    private BaglantiServisi startedService(boolean keep)
    {
        Intent intent = app.getNextStartedService();
        assertEquals(BaglantiServisi.class.getName(), intent.getComponent().getClassName());
        // The default of !keep makes a missing extra fail the check as well.
        assertEquals(keep, intent.getBooleanExtra("keep", !keep));
        return Robolectric.buildService(BaglantiServisi.class, intent).create().startCommand(0, 1).get();
    }

    private Notification notification()
    {
        // Id 1 matches BILDIRIM, the id the service posts its notification under.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void pauseStartsWithoutKeepAndResumeStops()
    {
        controller.pause();
        BaglantiServisi service = startedService(false);
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        controller.resume();
        assertEquals(BaglantiServisi.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void keepRunningDecidesWhatThePauseLeaves()
    {
        // keepRunning(true) starts the service before any pause. Pause and resume then start it
        // again with keep and record no stop.
        activity.keepRunning(true);
        startedService(true);
        controller.pause().resume();
        startedService(true);
        assertNull(app.getNextStoppedService());

        controller.pause();
        app.clearStartedServices();
        activity.keepRunning(false);
        startedService(false);
        controller.resume();
        activity.keepRunning(false);
        assertEquals(BaglantiServisi.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void progressAndReadinessShowInTheNotification()
    {
        activity.keepRunning(true);
        BaglantiServisi service = startedService(true);
        // guncelle reposts the notification, so the progress bar shows 40 of 100.
        activity.setupProgress(40);
        assertEquals(40, notification().extras.getInt(Notification.EXTRA_PROGRESS));

        activity.setupReady();
        // With keep, readiness does not stop the service; the text changes to the ready string and
        // the progress bar is left out.
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals("Kurulum hazır", notification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void serviceWithoutKeepStopsOnceSetupIsReady()
    {
        controller.pause();
        BaglantiServisi service = startedService(false);
        // Without keep, setupReady makes guncelle call stopSelf. A service asked for afterwards
        // finds hazir already true and stops itself right after startForeground.
        activity.setupReady();
        assertTrue(shadowOf(service).isStoppedBySelf());

        activity.keepRunning(false);
        assertTrue(shadowOf(startedService(false)).isStoppedBySelf());
    }

    @Test
    public void restartAndDestroyStopTheService()
    {
        activity.keepRunning(true);
        app.clearStartedServices();
        // restart stops the service even with keepRunning on, and a later pause starts nothing.
        // Destroying the activity stops the service and kills the game's process.
        activity.restart();
        assertEquals(BaglantiServisi.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        controller.pause();
        assertNull(app.getNextStartedService());

        controller.stop().destroy();
        assertEquals(BaglantiServisi.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
