package com.drarira.chudai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraXConfig;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final Bridge bridge = activity.getBridge();
    private final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();

    /** The page's scan: returns the overlay laid over the window. */
    private ViewGroup scan() throws Exception {
        Page.call(bridge, "BarcodeScanner", "scan", "{}");
        return (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
    }

    private static void enter(View manualButton, String text) {
        manualButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanEndsByManualEntryCloseCancelOrCameraError() throws Exception {
        // CameraX's camera thread is held until the end, so the camera answers only a scan left waiting.
        List<Runnable> camera = new ArrayList<>();
        ProcessCameraProvider.shutdown().get();
        ProcessCameraProvider.configureInstance(CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
                .setCameraExecutor(camera::add).build());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        ViewGroup overlay = scan();
        assertTrue(overlay.getChildAt(1) instanceof FrameOverlay);
        View manual = ((ViewGroup) overlay.getChildAt(3)).getChildAt(2);
        enter(manual, "");
        assertSame(decor, overlay.getParent());
        enter(manual, " ABC-123 ");
        assertEquals("{\"ok\":true,\"value\":\"ABC-123\",\"source\":\"MANUAL\"}", Page.last(bridge).toString());
        assertNull(overlay.getParent());

        ((ViewGroup) scan().getChildAt(2)).getChildAt(1).performClick();
        assertEquals("{\"ok\":false,\"reason\":\"cancelled\"}", Page.last(bridge).toString());

        overlay = scan();
        assertTrue(Page.call(bridge, "BarcodeScanner", "cancel", "{}").getBoolean("ok"));
        assertNull(overlay.getParent());

        overlay = scan();
        for (int i = 0; i < 500 && overlay.getParent() != null; i++) {
            while (!camera.isEmpty()) camera.remove(0).run();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Page.last(bridge).getString("reason").contains("No available camera"));
    }

    @Test
    public void scanWithoutCameraPermissionGivesNoPermission() throws Exception {
        Page.call(bridge, "BarcodeScanner", "scan", "{}");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("{\"ok\":false,\"reason\":\"no_permission\"}", Page.last(bridge).toString());
    }
}
