/*
 * Restarts the game. MelbetixActivity.restart starts this activity in a process of its own with
 * the game's process id in "onceki"; the activity ends that process, waits off the UI thread until
 * it is gone, then opens MelbetixActivity in a new task and finishes. It shows no layout.
 */
package com.melbetix.oyun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.File;

public class YenidenBaslat extends Activity
{
    // Eski sürecin bitmesi en fazla bu kadar beklenir (milisaniye).
    private static final long BEKLEME_MS = 5000;

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);
        final int onceki = getIntent().getIntExtra("onceki", 0);
        android.os.Process.killProcess(onceki);
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // Süreç bitince /proc altındaki klasörü de kalkar.
                File proc = new File("/proc/" + onceki);
                long son = SystemClock.uptimeMillis() + BEKLEME_MS;
                while (proc.exists() && SystemClock.uptimeMillis() < son) SystemClock.sleep(50);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent(YenidenBaslat.this, MelbetixActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }, "yeniden-baslat").start();
    }
}
