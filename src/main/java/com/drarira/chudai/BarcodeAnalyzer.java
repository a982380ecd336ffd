/*
 * Each frame's luminance is copied row by row from the first plane, turned upright by the rotation
 * the frame reports, binarized, and decoded by one of two ZXing readers: the fast one, or a copy
 * with TRY_HARDER while slow mode is on. A decode posts onResult, a miss on an analyzer that
 * accepts QR codes may post onSuggestZoom, and a runtime failure posts onError. slowMode is read
 * once per frame; stopped is read at the start of each frame and again before each posted callback
 * runs.
 */
package com.drarira.chudai;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.detector.Detector;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * 条码分析器：用 ZXing 识别每一帧 YUV_420_888 的亮度（Y 平面）。
 *  - qrOnly 只认二维码，barOnly 只认一维条形码，否则都认
 *  - 慢速模式让 ZXing 更努力地识别难读的码
 *  - 找到了二维码却读不出（太小）时，按它在画面中的大小建议拉近倍率
 * 回调都在主线程；stop() 之后不再回调。
 */
final class BarcodeAnalyzer implements ImageAnalysis.Analyzer {

    /**
     * source is the ZXing format name, such as QR_CODE or EAN_13; onError gets the string form of
     * the runtime exception; onSuggestZoom gets how many times larger the QR code should appear.
     */
    interface Callback {
        void onResult(String text, String source);
        void onError(String reason);
        void onSuggestZoom(float suggested);
    }

    private static final Set<BarcodeFormat> ONE_D = EnumSet.of(BarcodeFormat.CODABAR, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13,
            BarcodeFormat.ITF, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E);

    private final Callback callback;
    /**
     * True when QR codes are among the decoded formats; only then does a failed decode look for QR
     * finder patterns to suggest a zoom.
     */
    private final boolean qr;
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private final MultiFormatReader fast = new MultiFormatReader();
    private final MultiFormatReader slow = new MultiFormatReader();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean slowMode = false;
    private volatile boolean stopped = false;

    BarcodeAnalyzer(Callback callback, boolean qrOnly, boolean barOnly) {
        this.callback = callback;
        // qrOnly wins over barOnly, as in ScannerOverlay's hint text.
        qr = qrOnly || !barOnly;
        // Worked cases: qrOnly true gives QR only, whatever barOnly is; qrOnly false with barOnly
        // true gives the one-dimensional set and qr false; both false give QR plus the
        // one-dimensional set.
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        if (qr) formats.add(BarcodeFormat.QR_CODE);
        if (!qrOnly) formats.addAll(ONE_D);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        fast.setHints(hints);
        Map<DecodeHintType, Object> harder = new EnumMap<>(hints);
        harder.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        slow.setHints(harder);
    }

    void setSlowMode(boolean on) { slowMode = on; }

    void stop() { stopped = true; }

    @Override
    public void analyze(@NonNull ImageProxy image) {
        // The outer try makes image.close run for every frame, even for a stopped analyzer or a
        // failed read, since CameraX's image analysis delivers no new frame while one stays open.
        try {
            if (stopped) return;
            int w = image.getWidth(), h = image.getHeight();
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            ByteBuffer buf = plane.getBuffer();
            // Rows may be padded: copy w bytes from the start of each row.
            byte[] y = new byte[w * h];
            for (int row = 0; row < h; row++) {
                // Example: width 640 with a row stride of 656 starts row 2 at byte 1312 of the
                // buffer and writes it at 1280 in y, leaving out the 16 padding bytes.
                buf.position(row * plane.getRowStride());
                buf.get(y, row * w, w);
            }
            int rotation = image.getImageInfo().getRotationDegrees();
            // For 90 or 270 degrees the upright frame swaps width and height, so 640x480 becomes
            // 480x640, which is the size rotate expects.
            if (rotation % 180 != 0) { int t = w; w = h; h = t; }
            y = rotate(y, w, h, rotation);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(y, w, h, 0, 0, w, h, false)));
            MultiFormatReader reader = slowMode ? slow : fast;
            try {
                Result r = reader.decodeWithState(bitmap);
                post(() -> callback.onResult(r.getText(), r.getBarcodeFormat().name()));
            } catch (ReaderException e) {
                if (qr) suggestZoom(bitmap, Math.min(w, h));
            } finally {
                // Runs after both a result and a miss, so the reader reused for the next frame
                // carries no decode state over.
                reader.reset();
            }
        } catch (RuntimeException e) {
            post(() -> callback.onError(String.valueOf(e)));
        } finally {
            image.close();
        }
    }

    /** A QR code whose finder patterns are found but which did not decode: zoom until it spans half the frame. */
    private void suggestZoom(BinaryBitmap bitmap, int shortSide) {
        try {
            ResultPoint[] p = new Detector(bitmap.getBlackMatrix()).detect(hints).getPoints();
            // p[0], p[1], p[2]: the bottom-left, top-left and top-right finder patterns.
            float size = Math.max(ResultPoint.distance(p[0], p[1]), ResultPoint.distance(p[1], p[2]));
            // Example: a shorter side of 480 and a size of 60 suggest 480 * 0.5 / 60 = 4.0, while
            // a code already 300 pixels across gives 0.8; a size of zero posts nothing.
            if (size > 0) post(() -> callback.onSuggestZoom(shortSide * 0.5f / size));
        } catch (ReaderException ignored) {
            // No code in the frame.
        }
    }

    /** Turns the frame clockwise by the given degrees; w and h are the turned frame's. */
    private static byte[] rotate(byte[] src, int w, int h, int degrees) {
        if (degrees % 360 == 0) return src;
        byte[] dst = new byte[src.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int from;
                // The source is h wide and w tall. For 90, dst (0, 0) reads source row w - 1,
                // column 0, so the bottom-left pixel becomes the top-left: a clockwise turn. The
                // last branch, used for 270, puts the source's top-right pixel at the top-left.
                if (degrees == 90) from = (w - 1 - x) * h + y;
                else if (degrees == 180) from = (h - 1 - y) * w + (w - 1 - x);
                else from = x * h + (h - 1 - y);
                dst[y * w + x] = src[from];
            }
        }
        return dst;
    }

    private void post(Runnable r) {
        // stopped is checked again on the main thread when the callback runs, so a callback posted
        // just before stop() is never delivered.
        main.post(() -> { if (!stopped) r.run(); });
    }
}
