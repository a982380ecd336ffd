/*
 * Runs the BarcodeScanner plugin through Page on a real MainActivity and works the overlay it lays
 * over the window by clicking its views. Each camera test shuts CameraX down and configures it
 * again with an executor the test controls, so camera work runs only when the test lets it. The
 * tests cover manual entry, the close button, the plugin's cancel and a camera error in one
 * session, a scan closed before its camera tasks run, and a denied camera permission.
 */
package com.drarira.chudai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.camera.camera2.Camera2Config;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraState;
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
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final Bridge bridge = activity.getBridge();
    private final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();

    /** The page's scan: returns the overlay laid over the window. */
    private ViewGroup scan() throws Exception {
        Page.call(bridge, "BarcodeScanner", "scan", "{}");
        // The overlay is the last child added to the window's decor view.
        return (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
    }

    /** CameraX is one per process: start it afresh on the test's camera executor. */
    private static void restartCameraX(Executor camera) throws Exception {
        // Shutting down first lets configureInstance set up a fresh provider that uses the given
        // camera executor.
        ProcessCameraProvider.shutdown().get();
        ProcessCameraProvider.configureInstance(CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
                .setCameraExecutor(camera).build());
    }

    private static void enter(View manualButton, String text) {
        manualButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's result reach the page before the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanEndsByManualEntryCloseCancelOrCameraError() throws Exception {
        // CameraX's camera thread is held until the end, so the camera answers only a scan left waiting.
        List<Runnable> camera = new ArrayList<>();
        restartCameraX(camera::add);
        // Granted so that scan opens the overlay directly, without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        ViewGroup overlay = scan();
        assertTrue(overlay.getChildAt(1) instanceof FrameOverlay);
        // In the overlay, child 1 is the frame, child 3 holds the manual-entry button at index 2,
        // and child 2 holds the close button at index 1.
        View manual = ((ViewGroup) overlay.getChildAt(3)).getChildAt(2);
        enter(manual, "");
        // An empty entry resolves nothing and leaves the overlay attached.
        assertSame(decor, overlay.getParent());
        enter(manual, " ABC-123 ");
        // Surrounding spaces are trimmed, the source is MANUAL, and the overlay then detaches.
        assertEquals("{\"ok\":true,\"value\":\"ABC-123\",\"source\":\"MANUAL\"}", Page.last(bridge).toString());
        assertNull(overlay.getParent());

        ((ViewGroup) scan().getChildAt(2)).getChildAt(1).performClick();
        // The close button resolves the scan with reason cancelled.
        assertEquals("{\"ok\":false,\"reason\":\"cancelled\"}", Page.last(bridge).toString());

        overlay = scan();
        // The plugin's cancel resolves its own call with ok and detaches the open overlay.
        assertTrue(Page.call(bridge, "BarcodeScanner", "cancel", "{}").getBoolean("ok"));
        assertNull(overlay.getParent());

        overlay = scan();
        // Up to 500 rounds of about 10 ms each: run the queued camera tasks, sleep, then idle the
        // main looper, until the overlay detaches. With no camera added, the scan resolves with a
        // reason containing No available camera.
        for (int i = 0; i < 500 && overlay.getParent() != null; i++) {
            while (!camera.isEmpty()) camera.remove(0).run();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Page.last(bridge).getString("reason").contains("No available camera"));
    }

    @Test
    public void scanClosedBeforeTheCameraIsReadyLeavesItClosed() throws Exception {
        // One back-facing camera with a LIMITED hardware level, sensor orientation 90 and a single
        // 320x240 output size.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] { CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE });
        shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240)).addOutputSize(new Size(320, 240)).build());
        shadowOf(activity.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // CameraX's camera tasks are held until the scanner is closed, then run at once.
        List<Runnable> held = new ArrayList<>();
        AtomicBoolean holding = new AtomicBoolean(true);
        // While holding is true, tasks are kept in held; afterwards they run at once on the
        // calling thread.
        restartCameraX(r -> { if (holding.get()) held.add(r); else r.run(); });

        ((ViewGroup) scan().getChildAt(2)).getChildAt(1).performClick();
        assertEquals("{\"ok\":false,\"reason\":\"cancelled\"}", Page.last(bridge).toString());
        holding.set(false);
        // The held tasks run only after the scan was cancelled, and the camera must still end up
        // CLOSED.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        CameraInfo info = ProcessCameraProvider.getInstance(activity).get().getAvailableCameraInfos().get(0);
        assertEquals(CameraState.Type.CLOSED, info.getCameraState().getValue().getType());
    }

    @Test
    public void scanWithoutCameraPermissionGivesNoPermission() throws Exception {
        Page.call(bridge, "BarcodeScanner", "scan", "{}");
        // Without a granted permission, scan asks for CAMERA instead of opening the overlay.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Answering denied with the same request code reaches the plugin's permission callback,
        // which resolves with no_permission.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("{\"ok\":false,\"reason\":\"no_permission\"}", Page.last(bridge).toString());
    }
}
