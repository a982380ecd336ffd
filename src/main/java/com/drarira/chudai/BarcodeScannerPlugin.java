/*
 * Without camera permission, scan asks for it and continues in cameraPermission; with it, show
 * builds the overlay on the UI thread and holds it in the overlay field until the overlay finishes
 * or is cancelled. Every outcome resolves the call rather than rejecting it, so the page reads ok
 * to tell a result from a failure.
 */
package com.drarira.chudai;

import android.Manifest;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * BarcodeScanner —— 原生扫码：scan({ qrOnly, barOnly }) 打开 ScannerOverlay，
 * 结果 { ok:true, value, source } 或 { ok:false, reason }；cancel() 关闭正在扫的界面。
 */
@CapacitorPlugin(name = "BarcodeScanner",
        permissions = @Permission(alias = "camera", strings = { Manifest.permission.CAMERA }))
public class BarcodeScannerPlugin extends Plugin {

    /** The open overlay, touched on the UI thread only. */
    private ScannerOverlay overlay;

    @PluginMethod
    public void scan(PluginCall call) {
        if (!ScannerOverlay.hasCameraPermission(getActivity())) {
            // The last argument names the callback method; the call is passed on to
            // cameraPermission once the user answers.
            requestPermissionForAlias("camera", call, "cameraPermission");
            return;
        }
        show(call);
    }

    @PermissionCallback
    private void cameraPermission(PluginCall call) {
        // Permission is checked again here, so a denial resolves with reason no_permission.
        if (ScannerOverlay.hasCameraPermission(getActivity())) show(call);
        else fail(call, "no_permission");
    }

    private void show(PluginCall call) {
        // Options are read before switching threads; both default to false, which scans QR and
        // one-dimensional codes.
        boolean qrOnly = call.getBoolean("qrOnly", false), barOnly = call.getBoolean("barOnly", false);
        getActivity().runOnUiThread(() -> {
            overlay = new ScannerOverlay(getActivity(), qrOnly, barOnly, new ScannerOverlay.Listener() {
                @Override public void onFinish(String value, String source) {
                    // Cleared first, so a later cancel() finds no overlay to close.
                    overlay = null;
                    // A failure comes as a null value and "ERROR:" plus the reason.
                    if (value == null) { fail(call, source.substring("ERROR:".length())); return; }
                    JSObject ret = new JSObject();
                    ret.put("ok", true);
                    ret.put("value", value);
                    ret.put("source", source);
                    call.resolve(ret);
                }
                @Override public void onCancel() { overlay = null; fail(call, "cancelled"); }
            });
            overlay.show();
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Resolves ok even when no scan is open; the overlay field is read on the UI thread, the
        // same thread that writes it.
        getActivity().runOnUiThread(() -> {
            if (overlay != null) overlay.cancelFromOutside();
            JSObject ret = new JSObject();
            ret.put("ok", true);
            call.resolve(ret);
        });
    }

    private static void fail(PluginCall call, String reason) {
        JSObject ret = new JSObject();
        ret.put("ok", false);
        ret.put("reason", reason);
        call.resolve(ret);
    }
}
