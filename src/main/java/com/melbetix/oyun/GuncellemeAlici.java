/*
 * Receives the status broadcast of the PackageInstaller session that MelbetixActivity.installApk
 * commits. The status is kept for installStatus; when the installer needs the user's confirmation,
 * its confirmation screen is opened.
 */
package com.melbetix.oyun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public class GuncellemeAlici extends BroadcastReceiver
{
    // Son kurulumun durumu; installApk her denemede Integer.MIN_VALUE yapar.
    static volatile int lastStatus = Integer.MIN_VALUE;

    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent)
    {
        lastStatus = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // Kullanıcı onayı gerekiyorsa sistemin onay ekranı yeni bir görevde açılır.
        if (lastStatus == PackageInstaller.STATUS_PENDING_USER_ACTION)
        {
            Intent onay = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (onay != null) context.startActivity(onay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
