/*
 * Builds a full-window scanner in code and attaches it to the activity's decor view. It binds a
 * CameraX back-camera preview and a BarcodeAnalyzer image analysis to the activity's lifecycle,
 * then reports one outcome to a Listener. show() builds the views and calls startCamera(), whose
 * provider future completes on the main thread and runs bindUseCases(). Analyzer results, the
 * manual-input dialog, the close button, camera errors and cancelFromOutside all go through exits
 * guarded by the finished flag, so teardown and the listener call happen at most once. Errors
 * reach the listener as onFinish with a null value and a source starting with "ERROR:".
 */
package com.drarira.chudai;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 原生扫码覆盖层 —— 覆盖整个窗口：
 *  - 相机预览 + 取景框 + 条码分析（BarcodeAnalyzer）
 *  - 点击取景区对焦 + 按分析器建议自动拉近
 *  - 底部按钮：手电 / 慢速识别 / 手动输入
 * finishOk / finishCancel / fail 是出口，只会生效一次。
 */
final class ScannerOverlay {

    /**
     * onFinish carries a scanned or typed value and its source. Failures also use onFinish, with a
     * null value.
     */
    interface Listener { void onFinish(String value, String source); void onCancel(); }

    private final Activity activity;
    /**
     * Null when the activity is not a LifecycleOwner; bindUseCases then fails instead of binding
     * the camera.
     */
    private final LifecycleOwner owner;
    private final boolean qrOnly, barOnly;  // 扫码筛码器：只认二维码/只认条形码
    private final Listener listener;

    /**
     * Every exit does compareAndSet(false, true). Only the first caller proceeds, whether it comes
     * from an analyzer callback, a click, the dialog or outside code.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    private PreviewView previewView;
    private View root;
    private ProcessCameraProvider provider;
    /**
     * A single-thread executor is created in startCamera, runs the analyzer and is shut down in
     * teardown.
     */
    private ExecutorService exec;
    private Camera camera;
    private ImageAnalysis analysis;
    private BarcodeAnalyzer analyzer;
    private TextView hintView;

    private boolean torchOn = false;
    /**
     * Wall-clock milliseconds of the last accepted zoom request, used for the 800 ms throttle in
     * autoZoom.
     */
    private long lastZoomAt = 0;

    ScannerOverlay(Activity activity, boolean qrOnly, boolean barOnly, Listener listener) {
        this.activity = activity;
        this.owner = (activity instanceof LifecycleOwner) ? (LifecycleOwner) activity : null;
        this.qrOnly = qrOnly;
        this.barOnly = barOnly;
        this.listener = listener;
    }

    /** 是否已授予相机权限 */
    static boolean hasCameraPermission(Activity act) {
        // Only reports the permission state. show() does not check it and starts the camera
        // regardless.
        return ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** 展示扫码界面（挂到 DecorView 顶部） */
    void show() {
        FrameLayout frame = new FrameLayout(activity);
        frame.setBackgroundColor(0xFF000000);
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 预览层
        previewView = new PreviewView(activity);
        // FILL_CENTER scales the preview to cover the whole view and crops the overflowing edges.
        previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        previewView.setImplementationMode(PreviewView.ImplementationMode.PERFORMANCE);
        frame.addView(previewView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 取景框覆盖层
        frame.addView(new FrameOverlay(activity), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 顶部说明 + 关闭
        LinearLayout top = new LinearLayout(activity);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(16), dp(40), dp(16), dp(12));
        top.setBackgroundColor(0x66000000);
        hintView = new TextView(activity);
        // Hint text follows the filter flags, with qrOnly checked before barOnly.
        hintView.setText(qrOnly ? "\u5c06\u4e8c\u7ef4\u7801\u653e\u5165\u6846\u5185\uff0c\u81ea\u52a8\u8bc6\u522b" : barOnly ? "\u5c06\u6761\u5f62\u7801\u653e\u5165\u6846\u5185\uff0c\u81ea\u52a8\u8bc6\u522b" : "\u5c06\u4e8c\u7ef4\u7801\u6216\u6761\u5f62\u7801\u653e\u5165\u6846\u5185\uff0c\u81ea\u52a8\u8bc6\u522b");
        hintView.setTextColor(0xFFFFFFFF);
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        hintView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(hintView);
        TextView close = new TextView(activity);
        close.setText("\u2715");
        close.setTextColor(0xFFFFFFFF);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        close.setPadding(dp(14), dp(6), dp(6), dp(6));
        close.setOnClickListener(v -> finishCancel());
        top.addView(close);
        frame.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // 底部按钮条：手电、慢速识别、手动输入
        LinearLayout bottom = new LinearLayout(activity);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER);
        bottom.setPadding(dp(12), dp(14), dp(12), dp(36));
        bottom.setBackgroundColor(0x66000000);

        Button btnTorch = pillButton("\u624b\u7535\u7b52");
        btnTorch.setOnClickListener(v -> toggleTorch(btnTorch));
        bottom.addView(btnTorch);

        Button btnSlow = pillButton("\u6162\u901f\u8bc6\u522b");
        btnSlow.setOnClickListener(v -> {
            // The slow-mode state lives in the button's selected flag. Before the camera is bound
            // the analyzer is null, so a press changes only the button and hint.
            boolean on = !btnSlow.isSelected();
            btnSlow.setSelected(on);
            btnSlow.setBackground(makePill(on ? 0xCC2F6FE0 : 0x55FFFFFF, 0x66FFFFFF));
            if (analyzer != null) analyzer.setSlowMode(on);
            // Turning slow mode off restores the same filter-specific hint that show() set.
            hintView.setText(on ? "\u6162\u901f\u8bc6\u522b\uff1a\u66f4\u96be\u8bfb\u7684\u7801\u4e5f\u80fd\u8bc6\u522b\uff0c\u8bf7\u4fdd\u6301\u7a33\u5b9a"
                    : (qrOnly ? "\u5c06\u4e8c\u7ef4\u7801\u653e\u5165\u6846\u5185\uff0c\u81ea\u52a8\u8bc6\u522b" : barOnly ? "\u5c06\u6761\u5f62\u7801\u653e\u5165\u6846\u5185\uff0c\u81ea\u52a8\u8bc6\u522b" : "\u5c06\u4e8c\u7ef4\u7801\u6216\u6761\u5f62\u7801\u653e\u5165\u6846\u5185\uff0c\u81ea\u52a8\u8bc6\u522b"));
        });
        bottom.addView(btnSlow);

        Button btnManual = pillButton("\u624b\u52a8\u8f93\u5165");
        btnManual.setOnClickListener(v -> openManualInput());
        bottom.addView(btnManual);

        frame.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Kept so teardown can detach the whole overlay. It is set before the decor insert and
        // camera start.
        root = frame;

        // 挂到 DecorView 整个屏
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Added as the decor's last child, so it draws above the activity's content.
        decor.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 点击取景区 -> 对画面中心重新对焦
        previewView.setOnClickListener(v -> {
            // Taps do nothing until the camera is bound.
            if (camera == null) return;
            try {
                // Focuses on the view's centre, not on the tap point; for a 1080x1920 view the
                // point is (540, 960).
                float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
                FocusMeteringAction fma = new FocusMeteringAction.Builder(
                        previewView.getMeteringPointFactory().createPoint(cx, cy), FocusMeteringAction.FLAG_AF)
                        .setAutoCancelDuration(3, TimeUnit.SECONDS).build();
                camera.getCameraControl().startFocusAndMetering(fma);
            } catch (Exception ignored) {}
        });

        startCamera();
    }

    private void startCamera() {
        // Created before the future listener runs, so bindUseCases can hand it to the analysis use
        // case.
        exec = Executors.newSingleThreadExecutor();
        ListenableFuture<ProcessCameraProvider> fut = ProcessCameraProvider.getInstance(activity);
        // The listener runs on the main executor, so bindUseCases and fail touch views on the UI
        // thread. A scanner that has already exited binds nothing.
        fut.addListener(() -> {
            // If an exit already happened while the provider was loading, nothing is bound, so the
            // camera is not opened after teardown.
            if (finished.get()) return;
            try {
                provider = fut.get();
                bindUseCases();
            } catch (Exception e) {
                // Exceptions from fut.get() or from bindUseCases end up here.
                fail("\u76f8\u673a\u542f\u52a8\u5931\u8d25\uff1a" + e.getMessage());
            }
        }, ContextCompat.getMainExecutor(activity));
    }

    private void bindUseCases() {
        Preview preview = new Preview.Builder().build();
        // Preview frames are drawn into previewView.
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // 分析用 YUV 帧，目标分辨率 1280x720
        // KEEP_ONLY_LATEST drops frames while the analyzer is busy instead of queueing them. If
        // 1280x720 is unavailable, the nearest larger size is tried first, then the nearest
        // smaller one.
        analysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                .setResolutionSelector(new ResolutionSelector.Builder()
                        .setResolutionStrategy(new ResolutionStrategy(
                                new Size(1280, 720),
                                ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
                        .build())
                .build();

        // Null or empty results are ignored, so scanning keeps running.
        analyzer = new BarcodeAnalyzer(new BarcodeAnalyzer.Callback() {
            @Override public void onResult(String text, String source) {
                if (text != null && !text.isEmpty()) finishOk(text, source);
            }
            // Analyzer errors are swallowed and scanning continues.
            @Override public void onError(String reason) { /* 错误忽略，继续扫 */ }
            @Override public void onSuggestZoom(float suggested) { autoZoom(suggested); }
        }, qrOnly, barOnly);
        // A newly created analyzer always starts in normal mode.
        analyzer.setSlowMode(false);
        analysis.setAnalyzer(exec, analyzer);

        try {
            // The owner check sits inside the try, so a missing LifecycleOwner ends through fail
            // like any bind error.
            if (owner == null) { fail("\u5bbf\u4e3b\u4e0d\u652f\u6301\u76f8\u673a\u9884\u89c8"); return; }
            // unbindAll clears use cases already bound on this provider before the back camera is
            // bound.
            provider.unbindAll();
            // 使用后置摄像头
            camera = provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
        } catch (Exception e) {
            fail("\u76f8\u673a\u4e0d\u53ef\u7528\uff1a" + e.getMessage());
            return;
        }

        // 启动后对画面中心对焦一次
        try {
            FocusMeteringAction action = new FocusMeteringAction.Builder(
                    previewView.getMeteringPointFactory().createPoint(previewView.getWidth() / 2f, previewView.getHeight() / 2f),
                    FocusMeteringAction.FLAG_AF)
                    .setAutoCancelDuration(3, TimeUnit.SECONDS).build();
            // A failed initial focus is ignored. Scanning proceeds and a tap can retry.
            camera.getCameraControl().startFocusAndMetering(action);
        } catch (Exception ignored) {}
    }

    /** 按分析器建议的倍率自动拉近：800ms 节流，上限 3 倍且不超过相机最大倍率。 */
    private void autoZoom(float r) {
        // Suggestions arriving before the camera is bound or after an exit are dropped.
        if (camera == null || finished.get()) return;
        long now = System.currentTimeMillis();
        // Throttles to one request per 800 ms; after an accepted call at 1000 ms, a call at 1500
        // ms is dropped and one at 1900 ms is accepted.
        if (now - lastZoomAt < 800) return;
        lastZoomAt = now;
        try {
            ZoomState zs = camera.getCameraInfo().getZoomState().getValue();
            // A missing zoom state counts as 1x with a 1x maximum, so the target cannot exceed the
            // current ratio and no zoom is applied.
            float cur = zs == null ? 1f : zs.getZoomRatio();
            float max = zs == null ? 1f : zs.getMaxZoomRatio();
            // Example: with cur 1.5, r 2.5 and max 8, target is min(3.75, min(8, 3)) = 3.0.
            float target = Math.min(cur * r, Math.min(max, 3.0f));
            // Changes of 0.05 or less are skipped; at cur 2.98 the 3.0 target is not applied.
            if (target > cur + 0.05f) {
                camera.getCameraControl().setZoomRatio(target);
                if (hintView != null) hintView.setText("\u6b63\u5728\u81ea\u52a8\u62c9\u8fd1\u2026");
            }
        } catch (Exception ignored) {}
    }

    private void toggleTorch(Button btn) {
        // Presses before the camera is bound do nothing.
        if (camera == null) return;
        try {
            torchOn = !torchOn;
            camera.getCameraControl().enableTorch(torchOn);
            btn.setSelected(torchOn);
            // The button's selected state and fill colour follow torchOn.
            btn.setBackground(makePill(torchOn ? 0xCCF0A000 : 0x55FFFFFF, 0x66FFFFFF));
        } catch (Exception ignored) {}
    }

    /** 手动输入：直接把输入当结果返回 */
    private void openManualInput() {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(qrOnly ? "\u624b\u52a8\u8f93\u5165" : "\u624b\u52a8\u8f93\u5165\u7f16\u53f7");
        final EditText input = new EditText(activity);
        input.setHint("\u8f93\u5165\u540e\u70b9\u786e\u5b9a");
        FrameLayout wrap = new FrameLayout(activity);
        wrap.setPadding(dp(20), dp(4), dp(20), 0);
        wrap.addView(input);
        b.setView(wrap);
        b.setPositiveButton("\u786e\u5b9a", (d, w) -> {
            // Input is trimmed. Empty input returns early; the dialog still closes and the scanner
            // keeps running.
            String v = input.getText().toString().trim();
            if (v.isEmpty()) return;
            finishOk(v, "MANUAL");
        });
        // Cancel only closes the dialog; the scanner stays open.
        b.setNegativeButton("\u53d6\u6d88", (d, w) -> {});
        b.show();
    }

    /** 出口：成功 */
    private void finishOk(String value, String source) {
        // Teardown runs before the listener, so the overlay is already gone when onFinish is
        // called.
        if (!finished.compareAndSet(false, true)) return;
        teardown();
        listener.onFinish(value, source);
    }

    /** 出口：取消 */
    private void finishCancel() {
        if (!finished.compareAndSet(false, true)) return;
        teardown();
        listener.onCancel();
    }

    private void fail(String reason) {
        if (!finished.compareAndSet(false, true)) return;
        teardown();
        // Failures reuse onFinish with a null value and "ERROR:" plus the reason as the source.
        listener.onFinish(null, "ERROR:" + reason);
    }

    /** 停止分析、解绑相机、关闭线程并移除覆盖层 */
    void teardown() {
        try {
            if (analyzer != null) analyzer.stop();
            if (provider != null) provider.unbindAll();
        } catch (Exception ignored) {}
        // shutdownNow also interrupts the analyzer thread if a frame is being processed.
        try { if (exec != null) exec.shutdownNow(); } catch (Exception ignored) {}
        try {
            if (root != null && root.getParent() != null)
                ((ViewGroup) root.getParent()).removeView(root);
        } catch (Exception ignored) {}
        // Cleared so a repeated teardown skips view removal.
        root = null;
    }

    /** 由外部取消扫码 */
    void cancelFromOutside() {
        // Same path as finishCancel, for callers outside this class; it has no effect after any
        // other exit.
        if (!finished.compareAndSet(false, true)) return;
        teardown();
        listener.onCancel();
    }

    private int dp(int v) {
        // Rounds to whole pixels; at density 2.75, dp(42) = round(115.5) = 116.
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    private Button pillButton(String text) {
        Button b = new Button(activity);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        b.setTextColor(0xFFFFFFFF);
        b.setBackground(makePill(0x55FFFFFF, 0x66FFFFFF));
        // The 42 dp height pairs with makePill's 21 dp corner radius to give fully rounded ends.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(42));
        p.setMargins(dp(5), 0, dp(5), 0);
        b.setLayoutParams(p);
        b.setPadding(dp(16), 0, dp(16), 0);
        return b;
    }

    private GradientDrawable makePill(int fillColor, int strokeColor) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        // The radius is half the 42 dp button height.
        d.setCornerRadius(dp(21));
        d.setColor(fillColor);
        d.setStroke(dp(1), strokeColor);
        return d;
    }
}
