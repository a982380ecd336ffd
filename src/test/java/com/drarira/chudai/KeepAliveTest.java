/*
 * Drives the GrForeground plugin through the page bridge of a real MainActivity and follows the
 * keep-alive service it asks for. Robolectric records startService and stopService without running
 * the service, so the test builds the service from the recorded intent and destroys it itself.
 * Status is checked while the service exists and again after it is destroyed.
 */
package com.drarira.chudai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    @Test
    public void thePageStartsAndStopsTheKeepAliveService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Posted beforehand, so the assertNull below shows that creating and starting the service
        // removed any notification under NOTI_ID.
        nm.notify(GrKeepAliveService.NOTI_ID, new Notification());

        assertTrue(Page.call(bridge, "GrForeground", "start", "{}").getBoolean("ok"));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(GrKeepAliveService.class.getName(), start.getComponent().getClassName());
        ServiceController<GrKeepAliveService> service = Robolectric.buildService(GrKeepAliveService.class, start).create();
        // onStartCommand is called directly, with start id 1, and must ask to be restarted with
        // START_STICKY.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(start, 0, 1));
        assertNull(shadowOf(nm).getNotification(GrKeepAliveService.NOTI_ID));
        assertTrue(Page.call(bridge, "GrForeground", "status", "{}").getBoolean("running"));

        assertTrue(Page.call(bridge, "GrForeground", "stop", "{}").getBoolean("ok"));
        assertEquals(start.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        service.destroy();
        // After onDestroy has run, isRunning must report false.
        assertFalse(Page.call(bridge, "GrForeground", "status", "{}").getBoolean("running"));
    }
}
