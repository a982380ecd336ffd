/*
 * start and stop resolve with ok true right after handing the intent to the system, without
 * waiting for the service to start or stop. status reports GrKeepAliveService.isRunning() at the
 * moment of the call.
 */
package com.drarira.chudai;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * GrForeground —— 启停后台保活 GrKeepAliveService（普通 startService，不走前台服务）。
 */
@CapacitorPlugin(name = "GrForeground")
public class GrForegroundPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        // Both intents name GrKeepAliveService explicitly, so stop targets the same component that
        // start launched.
        getContext().startService(new Intent(getContext(), GrKeepAliveService.class));
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getContext().stopService(new Intent(getContext(), GrKeepAliveService.class));
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    /** { running } */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("running", GrKeepAliveService.isRunning());
        call.resolve(ret);
    }
}
