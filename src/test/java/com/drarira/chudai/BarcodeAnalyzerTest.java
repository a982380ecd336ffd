/*
 * Builds CameraX frames from codes drawn by ZXing, answering ImageProxy, its plane and its
 * ImageInfo with dynamic proxies. It runs the analyzer on a thread of its own and then drains the
 * main looper. Callbacks are logged into seen in arrival order and closes are counted, so each
 * test checks both what was reported and that every frame was closed.
 */
package com.drarira.chudai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarcodeAnalyzerTest {

    private final List<String> seen = new ArrayList<>();
    /**
     * Counts calls to any ImageProxy method other than the four answered by name; besides those
     * four, analyze calls only close.
     */
    private int closed = 0;

    private final BarcodeAnalyzer.Callback callback = new BarcodeAnalyzer.Callback() {
        @Override public void onResult(String text, String source) {
            // Fails unless the analyzer posted the result to the main looper.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            seen.add(source + ":" + text);
        }
        @Override public void onError(String reason) { seen.add("error:" + reason); }
        @Override public void onSuggestZoom(float suggested) { seen.add("zoom"); }
    };

    /**
     * The camera's frame of a code drawn by ZXing: its Y plane, stored turned back by the rotation
     * that the frame reports, with 16 bytes of padding at the end of each row.
     */
    private ImageProxy frame(BarcodeFormat format, String text, int rotation) throws Exception {
        BitMatrix code = new MultiFormatWriter().encode(text, format, 400, 200);
        // Only a rotation of 90 stores the code turned; any other rotation stores it as drawn.
        boolean turned = rotation == 90;
        int w = turned ? code.getHeight() : code.getWidth(), h = turned ? code.getWidth() : code.getHeight();
        // Sixteen padding bytes per row exercise the analyzer's row-by-row copy.
        int stride = w + 16;
        byte[] y = new byte[stride * h];
        for (int row = 0; row < h; row++) {
            for (int x = 0; x < w; x++) {
                // Turned storage is the drawn code turned counter-clockwise: code pixel (0, 0)
                // lands at row width - 1, column 0, so the analyzer's clockwise turn restores the
                // drawing.
                boolean black = turned ? code.get(code.getWidth() - 1 - row, x) : code.get(x, row);
                y[row * stride + x] = black ? 0 : (byte) 255;
            }
        }
        // Every other plane method, getBuffer included, gets a new buffer over y positioned at 0.
        ImageProxy.PlaneProxy plane = proxy(ImageProxy.PlaneProxy.class, name ->
                name.equals("getRowStride") ? stride : name.equals("getPixelStride") ? 1 : ByteBuffer.wrap(y));
        // Every ImageInfo method answers with the rotation; the analyzer calls only
        // getRotationDegrees.
        ImageInfo info = proxy(ImageInfo.class, name -> rotation);
        return proxy(ImageProxy.class, name -> {
            switch (name) {
                case "getWidth": return w;
                case "getHeight": return h;
                case "getPlanes": return new ImageProxy.PlaneProxy[] { plane };
                case "getImageInfo": return info;
                default: closed++; return null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (p, method, args) -> answer.apply(method.getName()));
    }

    /** Hands the frame over on the analysis thread, as CameraX does, then lets the main thread run. */
    private void analyze(BarcodeAnalyzer analyzer, ImageProxy frame) throws Exception {
        // join finishes the analyzer's posts before idle runs them, so every callback is logged
        // when this method returns.
        Thread analysis = new Thread(() -> analyzer.analyze(frame));
        analysis.start();
        analysis.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsQrCodesAndTurnedBarcodesOnTheMainThread() throws Exception {
        BarcodeAnalyzer analyzer = new BarcodeAnalyzer(callback, false, false);
        analyze(analyzer, frame(BarcodeFormat.QR_CODE, "GR-0042", 0));
        analyze(analyzer, frame(BarcodeFormat.EAN_13, "4006381333931", 90));
        assertEquals(List.of("QR_CODE:GR-0042", "EAN_13:4006381333931"), seen);
        assertEquals(2, closed);
    }

    @Test
    public void passesOverFilteredFormatsAndStopsCallingBack() throws Exception {
        // qrOnly ignores the EAN-13 frame, and the detector finds no QR finder patterns in it, so
        // nothing is posted.
        analyze(new BarcodeAnalyzer(callback, true, false), frame(BarcodeFormat.EAN_13, "4006381333931", 0));
        // barOnly leaves qr false, so the QR frame neither decodes nor leads to a zoom suggestion.
        analyze(new BarcodeAnalyzer(callback, false, true), frame(BarcodeFormat.QR_CODE, "GR-0042", 0));
        BarcodeAnalyzer stopped = new BarcodeAnalyzer(callback, false, false);
        stopped.stop();
        // A stopped analyzer returns at once but still closes the frame, which makes three closes
        // in all.
        analyze(stopped, frame(BarcodeFormat.QR_CODE, "GR-0042", 0));
        assertEquals(List.of(), seen);
        assertEquals(3, closed);
    }
}
