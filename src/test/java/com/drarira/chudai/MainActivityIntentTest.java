/*
 * Builds MainActivity with intents, or hands it new ones, and reads through Page what reaches the
 * page: a VIEW link arrives as a DeepLink url event, and a gr_route extra as the route that
 * ZtjcNotify getRoute returns once.
 */
package com.drarira.chudai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the intents that reach MainActivity bring to the page: deep links and notification routes. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityIntentTest {

    private static Intent link(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("com.drarira.chudai://" + path));
    }

    @Test
    public void deepLinksReachThePageAtColdStartAndWhileRunning() throws Exception {
        // The manifest must route a link with this scheme to MainActivity.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link("a"), 0).activityInfo.name);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, link("a")).setup();
        Bridge bridge = app.get().getBridge();
        // The link from the cold start was kept until this listener registered, and Page.call
        // returns that event's data.
        assertEquals("com.drarira.chudai://a",
                Page.call(bridge, "DeepLink", "addListener", "{\"eventName\":\"url\"}").getString("url"));
        // While the activity runs, a new link goes straight to the listener already registered.
        app.newIntent(link("b"));
        assertEquals("com.drarira.chudai://b", Page.last(bridge).getString("url"));
    }

    @Test
    public void anOrdinaryLaunchDeliversNoLink() throws Exception {
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        // With no link, registering the listener sends nothing, so Page finds no evaluated script
        // and returns null.
        assertNull(Page.call(bridge, "DeepLink", "addListener", "{\"eventName\":\"url\"}"));
    }

    @Test
    public void aNotificationRouteReachesThePageOnce() throws Exception {
        ActivityController<MainActivity> app =
                Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("gr_route", "a")).setup();
        Bridge bridge = app.get().getBridge();
        assertEquals("a", Page.call(bridge, "ZtjcNotify", "getRoute", "{}").getString("route"));
        assertTrue(Page.call(bridge, "ZtjcNotify", "getRoute", "{}").isNull("route"));

        app.newIntent(new Intent().putExtra("gr_route", "b"));
        // An empty route must not replace the stored b, which the next getRoute still returns.
        app.newIntent(new Intent().putExtra("gr_route", ""));
        assertEquals("b", Page.call(bridge, "ZtjcNotify", "getRoute", "{}").getString("route"));
    }
}
