package com.drarira.chudai;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * DeepLink —— 把 VIEW Intent 的 URL 交给页面：事件 `url`：{ url }，保留到有监听为止。
 */
@CapacitorPlugin(name = "DeepLink")
public class DeepLinkPlugin extends Plugin {

    /** The instance that the current bridge registered. */
    private static DeepLinkPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    /** null（普通启动）不发送 */
    public static void deliverUrl(String url) {
        if (url == null || instance == null) return;
        JSObject ev = new JSObject();
        ev.put("url", url);
        instance.notifyListeners("url", ev, true);
    }
}
