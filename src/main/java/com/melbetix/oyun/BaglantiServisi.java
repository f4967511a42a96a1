/*
 * Keeps the game's connection going while MelbetixActivity is not in the foreground. It runs as a
 * foreground service with one ongoing notification, which keeps the process, and with it the
 * native connection, alive. Started with keep it stays until stop; started without keep it stays
 * only while setup is still under way. The setup percentage and readiness are kept for the life of
 * the process, so a service started later shows them too.
 */
package com.melbetix.oyun;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class BaglantiServisi extends Service
{
    private static final int BILDIRIM = 1;
    private static final String KANAL = "baglanti";

    // Son bildirilen kurulum yüzdesi ve kurulumun bitip bitmediği.
    static volatile int yuzde;
    static volatile boolean hazir;

    // Çalışan servis; yoksa null.
    private static volatile BaglantiServisi calisan;

    // keep ile başlatıldıysa kurulum bitse de durmaz.
    private volatile boolean kalici;

    public static void start(Context context, boolean keep)
    {
        context.startForegroundService(
            new Intent(context, BaglantiServisi.class).putExtra("keep", keep));
    }

    public static void stop(Context context)
    {
        context.stopService(new Intent(context, BaglantiServisi.class));
    }

    public static void progress(Context context, int percent)
    {
        yuzde = percent;
        guncelle();
    }

    public static void setupReady(Context context)
    {
        hazir = true;
        guncelle();
    }

    // Servis çalışıyorsa bildirimi yeniler; kalıcı olmayan servis kurulum bitince kendini durdurur.
    private static void guncelle()
    {
        BaglantiServisi servis = calisan;
        if (servis == null) return;
        if (hazir && !servis.kalici)
            servis.stopSelf();
        else
            servis.getSystemService(NotificationManager.class).notify(BILDIRIM, servis.bildirim());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Bildirim kanalı servis ilk kez çalıştığında kurulur; sonraki çağrılar bir şey değiştirmez.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
            KANAL, getString(R.string.baglanti_kanali), NotificationManager.IMPORTANCE_LOW));
        calisan = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        kalici = intent != null && intent.getBooleanExtra("keep", false);
        // startForegroundService'ten sonra startForeground her durumda çağrılmalı, durulacak olsa da.
        startForeground(BILDIRIM, bildirim());
        if (hazir && !kalici) stopSelf();
        // Süreç ölürse yerel bağlantı da gitmiştir; servis yeniden başlatılmaz.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        calisan = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private Notification bildirim()
    {
        Notification.Builder builder = new Notification.Builder(this, KANAL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(hazir ? R.string.kurulum_hazir : R.string.kurulum_suruyor))
            .setOngoing(true);
        if (!hazir) builder.setProgress(100, yuzde, false);
        return builder.build();
    }
}
