/*
 * Stand-in for android.app.NativeActivity's loading of native code, which Robolectric does not
 * shadow: its onCreate casts the class loader to BaseDexClassLoader. This shadow runs
 * Activity.onCreate and nothing native; MelbetixActivity loads libmelbetix itself. Like Android in
 * every app process, it also installs the device keystore's stand-in, AndroidKeyStoreProvider.
 * Registered with shadows= in robolectric.properties.
 */
package com.melbetix.oyun.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
    @RealObject
    private NativeActivity realActivity;

    @Implementation
    protected void onCreate(Bundle state)
    {
        AndroidKeyStoreProvider.install();
        reflector(ActivityReflector.class, realActivity).onCreate(state);
    }

    @ForType(Activity.class)
    interface ActivityReflector
    {
        @Direct
        void onCreate(Bundle state);
    }
}
