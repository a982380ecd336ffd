/*
 * Calls the GrNfc plugin through Page on a MainActivity built for each test instance, with
 * Robolectric's NFC adapter shadow as the reader. reader() declares the NFC feature and sets
 * whether NFC is switched on; without the feature the plugin reports present false. The tests
 * follow status, enable, tag events and disable, and the no_nfc, nfc_disabled and missing-id
 * cases.
 */
package com.drarira.chudai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcPluginTest {

    private final Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();

    private ShadowNfcAdapter reader(boolean enabled) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter reader = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
        reader.setEnabled(enabled);
        return reader;
    }

    private static Tag card(byte... id) {
        // A tag with the given id bytes and no technologies; passing no bytes gives a tag without
        // an id.
        return Tag.createMockTag(id, new int[0], new Bundle[0], 0);
    }

    @Test
    public void readsACardFromEnableToDisable() throws Exception {
        ShadowNfcAdapter reader = reader(true);
        // Before enable, readerOn is false even though NFC is present and switched on.
        assertEquals("{\"present\":true,\"enabled\":true,\"readerOn\":false}",
                Page.call(bridge, "GrNfc", "status", "{}").toString());
        assertTrue(Page.call(bridge, "GrNfc", "enable", "{}").getBoolean("ok"));
        // A second enable while reader mode is already on still resolves ok.
        assertTrue(Page.call(bridge, "GrNfc", "enable", "{}").getBoolean("ok"));
        assertTrue(reader.isInReaderMode());
        assertTrue(Page.call(bridge, "GrNfc", "status", "{}").getBoolean("readerOn"));

        // Read before the page listens: kept until the listener comes.
        reader.dispatchTagDiscovered(card((byte) 0x04, (byte) 0xA1));
        // The uid is the id in uppercase hex, two digits per byte, so 0x04 and 0xA1 give 04A1.
        assertEquals("04A1", Page.call(bridge, "GrNfc", "addListener", "{\"eventName\":\"tag\"}").getString("uid"));

        assertTrue(Page.call(bridge, "GrNfc", "disable", "{}").getBoolean("ok"));
        assertFalse(reader.isInReaderMode());
        assertFalse(Page.call(bridge, "GrNfc", "status", "{}").getBoolean("readerOn"));
    }

    @Test
    public void enableFailsWithoutNfc() throws Exception {
        assertFalse(Page.call(bridge, "GrNfc", "status", "{}").getBoolean("present"));
        assertEquals("no_nfc", Page.call(bridge, "GrNfc", "enable", "{}").getString("reason"));
    }

    @Test
    public void enableFailsWhileNfcIsOffAndACardWithoutIdGivesNoEvent() throws Exception {
        ShadowNfcAdapter reader = reader(false);
        // With NFC switched off, enable resolves with reason nfc_disabled.
        assertEquals("nfc_disabled", Page.call(bridge, "GrNfc", "enable", "{}").getString("reason"));

        reader.setEnabled(true);
        Page.call(bridge, "GrNfc", "enable", "{}");
        Page.call(bridge, "GrNfc", "addListener", "{\"eventName\":\"tag\"}");
        reader.dispatchTagDiscovered(card());
        // The event for a tag without an id reaches the listener but carries no uid key.
        assertFalse(Page.last(bridge).has("uid"));
    }
}
