/*
 * getRoute reads the route from the gr_notify preferences and removes it in the same call, so a
 * second call resolves with route null until a new route is stored.
 */
package com.drarira.chudai;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * ZtjcNotify —— 通知点击带来的路由：MainActivity 把 gr_route 存在 gr_notify 里，页面取一次即删除。
 */
@CapacitorPlugin(name = "ZtjcNotify")
public class ZtjcNotifyPlugin extends Plugin {

    /** { route }，没有时为 null */
    @PluginMethod
    public void getRoute(PluginCall call) {
        SharedPreferences sp = getContext().getSharedPreferences("gr_notify", Context.MODE_PRIVATE);
        String route = sp.getString("route", null);
        sp.edit().remove("route").apply();
        JSObject ret = new JSObject();
        // JSONObject.NULL keeps the key in the answer as JSON null, which the page reads as a null
        // route.
        ret.put("route", route == null ? JSONObject.NULL : route);
        call.resolve(ret);
    }
}
