/*
 * Resolves the package's launcher intent, checks that it targets MainActivity, then runs that
 * activity through Robolectric's setup and inspects its Capacitor bridge. It prints the loaded URL
 * and the class behind each of eight plugin names, and requires the web view to have loaded the
 * bridge's local URL.
 */
package com.drarira.chudai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does and prints what came up (the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIntentBuildsTheBridgeWithAllPlugins() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> activity = Class.forName(launch.getComponent().getClassName());
        assertEquals(MainActivity.class, activity);

        Bridge bridge = Robolectric.buildActivity(MainActivity.class, launch).setup().get().getBridge();
        assertNotNull(bridge);
        System.out.println("MainActivity started; bridge loaded " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        for (String name : new String[] { "CloudProxy", "ApkUpdate", "ZtjcNotify", "BarcodeScanner", "DeepLink",
                "GrNfc", "GrFileStore", "GrForeground" }) {
            // getPlugin gives null for a name the bridge has no plugin for, so an unregistered
            // name ends the test with an exception here.
            System.out.println("  plugin " + name + ": " + bridge.getPlugin(name).getInstance().getClass().getName());
        }
        assertEquals(bridge.getLocalUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
