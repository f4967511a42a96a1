/*
 * Connects a native game activity to Android services. The native library loaded in onCreate calls
 * the public methods here for the clipboard, links, DNS servers, vibration, version info,
 * self-update installs, a background connection service, a hidden text view and a rotation sensor.
 * Window insets and memory callbacks flow the other way, through the static native methods. The
 * lifecycle callbacks share keepRunning, restarting and resumed to decide whether BaglantiServisi
 * is started or stopped as the activity leaves or returns to the foreground. Rotation samples are
 * written by the sensor callback and read by takeRotation under a lock on the rotation array.
 */
package com.melbetix.oyun;

import android.Manifest;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MelbetixActivity extends NativeActivity
{
    /**
     * Request code that identifies the microphone permission prompt.
     */
    private static final int RECORD_AUDIO_REQUEST = 1;

    private ClipboardManager clipboard;
    /**
     * Created on the UI thread by the first showTextMirror call and reused after that;
     * reportImeHeight calls dismissed on it when the keyboard closes.
     */
    private TextMirror mirror;

    // Son bildirilen klavye yüksekliği (piksel); sıfıra düşmesi klavyenin kapandığını gösterir.
    private int imeHeight;

    // Etkinlik ön planda değilken BaglantiServisi'nin bağlantıyı sürdürüp sürdürmeyeceği.
    private volatile boolean keepRunning;
    // Yeniden başlatma sırasında onPause servisi başlatmasın diye.
    private volatile boolean restarting;
    /**
     * True only between onResume and onPause; keepRunning(false) uses it to choose between
     * stopping the service and restarting it without persistence.
     */
    private volatile boolean resumed;

    /**
     * Checked on every call, so a grant or revocation made in system settings is seen at once.
     */
    public boolean recordAudioAllowed() { return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED; }

    // İzin istemi ana iş parçacığında açılır.
    public void requestRecordAudio()
    {
        // Returns early when permission is already granted, so no prompt is shown.
        if (recordAudioAllowed()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST);
            }
        });
    }

    /**
     * Receives the keyboard's bottom inset in pixels on every inset pass, zero included.
     */
    private static native void onImeHeight(int height);

    /**
     * Only trim levels at or above TRIM_MEMORY_RUNNING_CRITICAL reach this; see onTrimMemory.
     */
    private static native void onMemoryLow(int level);

    /**
     * Safe insets of the display cutout in pixels, or all zeros when there is no cutout.
     */
    private static native void onSafeInsets(int left, int top, int right, int bottom);

    @Override
    protected void onCreate(Bundle state)
    {
        // Yerel kütüphane, NativeActivity kurulmadan önce yüklenmeli.
        System.loadLibrary("melbetix");
        super.onCreate(state);
        clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        // Keeps the display from dimming or sleeping while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Çentikli ekranlarda pencere kısa kenarlarda çentiğin yanına kadar uzanır (Android 9+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
        // Güvenli alan ve klavye yüksekliği her boşluk değişiminde yerel koda bildirilir.
        getWindow().getDecorView().setOnApplyWindowInsetsListener(
            new android.view.View.OnApplyWindowInsetsListener()
            {
                @Override
                public android.view.WindowInsets onApplyWindowInsets(
                    android.view.View v, android.view.WindowInsets insets)
                {
                    // Native code sees the insets first; returning the view's own result keeps the
                    // normal inset handling.
                    reportInsets(v, insets);
                    return v.onApplyWindowInsets(insets);
                }
            });
        // Bars are hidden once here; onWindowFocusChanged and the inset listener hide them again
        // whenever they come back.
        hideSystemBars();
    }

    /**
     * Native code gets every height, but the mirror is told only when the height drops from
     * positive to zero. For example, 600 then 0 calls dismissed once, and a second 0 does nothing
     * because imeHeight is already 0.
     */
    private void reportImeHeight(int bottom)
    {
        onImeHeight(bottom);
        // Yükseklik sıfıra düştüyse klavye kapanmıştır; ayna bundan haberdar edilir.
        if (imeHeight > 0 && bottom == 0 && mirror != null) mirror.dismissed();
        // Stored after the check, so the comparison above uses the previous height.
        imeHeight = bottom;
    }

    private void reportInsets(android.view.View v, android.view.WindowInsets insets)
    {
        // Below API 28 onSafeInsets is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            android.view.DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null)
                onSafeInsets(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                    cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
            else
                onSafeInsets(0, 0, 0, 0);
        }
        // Before API 30, getSystemWindowInsetBottom stands in for the keyboard height; it covers
        // everything the system draws at the bottom, not only the keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            reportImeHeight(insets.getInsets(android.view.WindowInsets.Type.ime()).bottom);
            // Sistem çubukları yeniden göründüyse bir sonraki karede tekrar gizlenir.
            if (insets.isVisible(android.view.WindowInsets.Type.navigationBars())
                || insets.isVisible(android.view.WindowInsets.Type.statusBars()))
                v.post(new Runnable() {
                    @Override
                    public void run() { hideSystemBars(); }
                });
        }
        else
            reportImeHeight(insets.getSystemWindowInsetBottom());
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onWindowFocusChanged(boolean focus)
    {
        super.onWindowFocusChanged(focus);
        // Odak geri geldikçe sistem çubukları yeniden gizlenir.
        if (focus) hideSystemBars();
    }

    @Override
    protected void onPause()
    {
        // Cleared first, so a keepRunning call that arrives during the pause treats the activity
        // as backgrounded.
        resumed = false;
        // The listener is dropped while paused; onResume registers it again only if rotationOn is
        // set.
        if (sensors != null) sensors.unregisterListener(rotationListener);
        // The service starts on every pause, and keepRunning tells it whether to keep the
        // connection; restart sets restarting so this step is skipped while the process is being
        // replaced.
        if (!restarting) BaglantiServisi.start(this, keepRunning);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        resumed = true;
        // Artalanda bağlı kalma istenmediyse servis ön plana dönünce durdurulur.
        if (!keepRunning) BaglantiServisi.stop(this);

        // rotationSensor can only be non-null after sensors was obtained, so sensors is safe to
        // use here.
        if (rotationSensor != null && rotationOn)
            sensors.registerListener(rotationListener, rotationSensor, ROTATION_PERIOD_US);
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Lower trim levels go to the superclass alone.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) onMemoryLow(level);
    }

    @Override
    protected void onDestroy()
    {
        // Etkinlik kapanınca servis durdurulur ve süreç tümüyle sonlandırılır.
        keepRunning = false;
        BaglantiServisi.stop(this);
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    private void hideSystemBars()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            android.view.WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null)
            {
                // With this behaviour a swipe shows the bars for a short time, and they hide again
                // on their own.
                controller.hide(android.view.WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
        else
            getWindow().getDecorView().setSystemUiVisibility(
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Directory holding the app's extracted native libraries.
     */
    public String nativeLibraryDir() { return getApplicationInfo().nativeLibraryDir; }

    /**
     * Path to the installed base APK.
     */
    public String apkPath() { return getApplicationInfo().sourceDir; }

    /**
     * Returns null if the package lookup fails.
     */
    public String versionName()
    {
        try
        {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /**
     * On API 28+ returns the full 64-bit code, with versionCodeMajor in the upper 32 bits; before
     * that returns the int field. Returns -1 on lookup failure or any runtime error.
     */
    public long versionCode()
    {
        try
        {
            android.content.pm.PackageInfo info =
                getPackageManager().getPackageInfo(getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                return info.getLongVersionCode();
            return info.versionCode;
        }
        catch (PackageManager.NameNotFoundException | RuntimeException e)
        {
            return -1;
        }
    }

    // Verilen APK'yı PackageInstaller oturumuyla kurar; sonuç GuncellemeAlici'ya gelir.
    public boolean installApk(String source)
    {
        // Reset first, so installStatus reports Integer.MIN_VALUE until GuncellemeAlici stores a
        // result for this attempt.
        GuncellemeAlici.lastStatus = Integer.MIN_VALUE;
        PackageInstaller.Session session = null;
        try
        {
            File file = new File(source);
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Limits the session to an APK with this app's own package name.
            params.setAppPackageName(getPackageName());
            // Declaring the size lets the installer check free space before the bytes are written.
            params.setSize(file.length());
            params.setInstallReason(PackageManager.INSTALL_REASON_USER);
            // The session id is also the PendingIntent request code, so each session gets its own
            // broadcast.
            int id = installer.createSession(params);
            session = installer.openSession(id);
            // Copies the file in 64 KiB chunks into one session entry; fsync forces the written
            // bytes to storage before commit.
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = session.openWrite("melbetix.apk", 0, file.length()))
            {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
                session.fsync(out);
            }
            // Kurulum durumu sistem tarafından doldurulduğu için Android 12+ üzerinde değiştirilebilir olmalı.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            // commit returns straight away, and the result arrives later as a broadcast to
            // GuncellemeAlici. A true result only means the session was committed.
            session.commit(PendingIntent.getBroadcast(this, id,
                new Intent(this, GuncellemeAlici.class), flags).getIntentSender());
            // Closing the local handle after commit does not cancel the install.
            session.close();
            return true;
        }
        catch (IOException | RuntimeException e)
        {
            Log.w("melbetix", "the update could not be installed", e);
            // Abandoning deletes the partial session; a failure while abandoning is ignored, so
            // false is still returned.
            if (session != null) try { session.abandon(); } catch (RuntimeException ignored) { }
            return false;
        }
    }

    // Son kurulumun durumu; henüz sonuç gelmediyse Integer.MIN_VALUE.
    public int installStatus() { return GuncellemeAlici.lastStatus; }

    /**
     * With on, the service starts in persistent mode. With off in the foreground it is stopped, as
     * onResume would do. With off in the background it is restarted without persistence, as
     * onPause would do.
     */
    public void keepRunning(boolean on)
    {
        keepRunning = on;
        if (on)
            BaglantiServisi.start(this, true);
        else if (resumed)
            BaglantiServisi.stop(this);
        else
            BaglantiServisi.start(this, false);
    }

    public void setupReady()
    {
        BaglantiServisi.setupReady(this);
    }

    /**
     * The percentage is passed to BaglantiServisi unchanged.
     */
    public void setupProgress(int percent)
    {
        BaglantiServisi.progress(this, percent);
    }

    // YenidenBaslat etkinliği, bu sürecin kimliğini alıp onun bitmesinden sonra oyunu yeniden açar.
    public void restart()
    {
        // Set before the new activity starts, so the onPause that follows skips
        // BaglantiServisi.start; keepRunning is cleared for the same reason.
        restarting = true;
        keepRunning = false;
        BaglantiServisi.stop(this);
        Intent intent = new Intent(this, YenidenBaslat.class);
        intent.putExtra("onceki", android.os.Process.myPid());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

    }

    //region Android

    public String clipboardText()
    {
        // clipboard stays null if the service was unavailable in onCreate; that case, an empty
        // clip and a non-text result all return null.
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return null;

        // Only the first item is read; coerceToText turns non-text items, such as URIs or intents,
        // into text.
        CharSequence text = clip.getItemAt(0).coerceToText(this);
        return text == null ? null : text.toString();
    }

    public boolean setClipboardText(String text)
    {
        if (clipboard == null) return false;
        // "Melbetix" is the clip's label, not its content.
        clipboard.setPrimaryClip(ClipData.newPlainText("Melbetix", text));
        return true;
    }

    // Yalnızca http ve https bağlantıları açılır.
    public boolean openLink(String url)
    {
        if (!url.startsWith("https://") && !url.startsWith("http://")) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK opens the viewer in its own task instead of on top of the game.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            startActivity(intent);
            return true;
        }
        catch (android.content.ActivityNotFoundException | SecurityException e)
        {
            return false;
        }
    }

    public String[] dnsServers()
    {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        Network network = cm == null ? null : cm.getActiveNetwork();
        // Any missing link in the chain (service, active network or link properties) leads to the
        // empty-array return.
        LinkProperties props = network == null ? null : cm.getLinkProperties(network);

        // Etkin ağ yoksa boş dizi döner.
        if (props == null) return new String[0];

        java.util.List<java.net.InetAddress> servers = props.getDnsServers();
        String[] result = new String[servers.size()];
        for (int i = 0; i < result.length; ++i)
            result[i] = servers.get(i).getHostAddress();
        return result;
    }

    @SuppressWarnings("deprecation")
    public void vibrate(int milliseconds, int strength)
    {
        Vibrator vibrator;
        // From API 31 the default vibrator comes from VibratorManager instead of the deprecated
        // VIBRATOR_SERVICE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            VibratorManager manager =
                (VibratorManager)getSystemService(VIBRATOR_MANAGER_SERVICE);
            vibrator = manager == null ? null : manager.getDefaultVibrator();
        }
        else
            vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        if (vibrator == null || !vibrator.hasVibrator()) return;
        // A zero or negative duration cancels any running vibration.
        if (milliseconds <= 0) { vibrator.cancel(); return; }

        // Şiddet desteklenmiyorsa ya da verilmediyse varsayılan genlik kullanılır.
        vibrator.vibrate(VibrationEffect.createOneShot(milliseconds,
            strength > 0 && vibrator.hasAmplitudeControl()
                ? Math.min(strength, 255) : VibrationEffect.DEFAULT_AMPLITUDE));
    }

    /**
     * The first call creates and attaches the mirror; later calls only pass new flags and a new
     * maximum length to show.
     */
    public void showTextMirror(final int flags, final int maxLength)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if (mirror == null)
                {
                    mirror = new TextMirror(MelbetixActivity.this);
                    // Ayna görünmez denecek kadar küçük (1x1) bir görünüm olarak eklenir.
                    addContentView(mirror, new android.view.ViewGroup.LayoutParams(1, 1));
                }
                mirror.show(flags, maxLength);
            }
        });
    }

    public void hideTextMirror()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Does nothing if the mirror was never shown.
                if (mirror != null) mirror.hide();
            }
        });
    }

    //endregion

    private SensorManager sensors;
    private Sensor rotationSensor;
    /**
     * Remembers the last request, so onResume registers the listener again only when native code
     * asked for it.
     */
    private boolean rotationOn;

    // [0] zaman damgası, [1] ekran dönüşü, [2..5] dördey (x, y, z, w), [6..14] dönme matrisi.
    private final double[] rotation = new double[15];
    /**
     * Tells whether the rotation array holds a sample; it is only read or written under the
     * rotation lock.
     */
    private boolean rotationRead;

    /**
     * Scratch buffers used only by the sensor callback, outside the lock. The 9-element size makes
     * getRotationMatrixFromVector produce a row-major 3x3 matrix.
     */
    private final float[] matrix = new float[9];

    private final float[] quaternion = new float[4];

    private final SensorEventListener rotationListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            SensorManager.getRotationMatrixFromVector(matrix, event.values);
            SensorManager.getQuaternionFromVector(quaternion, event.values);

            synchronized (rotation)
            {

                // Sensor timestamp in nanoseconds, stored as a double.
                rotation[0] = event.timestamp;

                // getQuaternionFromVector w'yi başa koyar; burada x, y, z, w sırasına çevrilir.
                rotation[2] = quaternion[1];
                rotation[3] = quaternion[2];
                rotation[4] = quaternion[3];
                rotation[5] = quaternion[0];

                for (int i = 0; i < 9; ++i) rotation[6 + i] = matrix[i];
                // Set last, under the lock, so takeRotation never sees a partly written sample as
                // ready.
                rotationRead = true;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    };

    // Yaklaşık 60 Hz örnekleme aralığı (mikrosaniye).
    private static final int ROTATION_PERIOD_US = 16667;

    public boolean rotationSensor(boolean on)
    {
        // The SensorManager is fetched once and kept.
        if (sensors == null) sensors = (SensorManager)getSystemService(SENSOR_SERVICE);
        if (sensors == null) return false;

        // Önce oyun dönme vektörü, yoksa olağan dönme vektörü denenir.
        if (rotationSensor == null)
        {
            rotationSensor = sensors.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            if (rotationSensor == null) rotationSensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        // Returns false if the device has neither sensor; rotationOn is left unchanged.
        if (rotationSensor == null) return false;

        rotationOn = on;
        if (on)
            sensors.registerListener(rotationListener, rotationSensor, ROTATION_PERIOD_US);
        else
        {
            sensors.unregisterListener(rotationListener);
            // Eski okumalar yeniden açılışta kullanılmasın.

            synchronized (rotation) { rotationRead = false; }

        }
        return true;
    }

    // Son okunan dönme verisinin kopyası; henüz okuma yoksa null.
    public double[] takeRotation()
    {
        // Display rotation is read when the sample is taken out, so slot [1] shows the current
        // screen orientation (0 to 3 for 0° to 270°), not the orientation at sample time.
        @SuppressWarnings("deprecation")
        int displayRotation = getWindowManager().getDefaultDisplay().getRotation();

        synchronized (rotation)
        {
            if (!rotationRead) return null;
            // Slot [1] is never written in the shared array; it is filled only on the returned
            // copy, so callers cannot change the shared state.
            double[] copy = rotation.clone();
            copy[1] = displayRotation;
            return copy;
        }
    }

}
