package com.drarira.chudai;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The web page: calls a plugin through the bridge's androidBridge handler and reads what came back. */
final class Page {

    private static int callbackId = 0;

    /** Calls a plugin method as the page does and returns the data of the answer that came back last. */
    static JSONObject call(Bridge bridge, String plugin, String method, String options) throws Exception {
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + (++callbackId) + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        done.await(5, TimeUnit.SECONDS);
        return last(bridge);
    }

    /** The data of the last answer sent to the page, or null when nothing was sent. */
    static JSONObject last(Bridge bridge) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        if (js == null) return null;
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1)).getJSONObject("data");
    }
}
