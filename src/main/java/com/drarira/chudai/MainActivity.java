/*
 * A Capacitor host activity. It registers this app's native plugins, then on cold start and on
 * every later intent it does two things: it forwards any VIEW-intent URL to DeepLinkPlugin and
 * stores a non-empty gr_route extra in the gr_notify preferences.
 */
package com.drarira.chudai;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // 插件须在 super.onCreate() 之前注册
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(CloudProxyPlugin.class);
        registerPlugin(ApkUpdatePlugin.class);
        registerPlugin(ZtjcNotifyPlugin.class);
        registerPlugin(BarcodeScannerPlugin.class);
        registerPlugin(DeepLinkPlugin.class);
        registerPlugin(NfcPlugin.class);
        registerPlugin(GrFileStorePlugin.class);
        registerPlugin(GrForegroundPlugin.class);
        super.onCreate(savedInstanceState);
        // 冷启动：转交深链，并把 Intent 带来的路由写入 SharedPreferences
        DeepLinkPlugin.deliverUrl(urlOf(getIntent()));
        // Runs after super.onCreate, so the bridge and plugins already exist when the launch
        // intent is handled.
        saveRoute(getIntent());
    }

    // Activity 已存在时的新 Intent 走这里
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the activity's current intent, so later getIntent() calls see this intent
        // instead of the launch one.
        setIntent(intent);
        DeepLinkPlugin.deliverUrl(urlOf(intent));
        saveRoute(intent);
    }

    /** 从 Intent extras 里提取 gr_route，存 SharedPreferences */
    private void saveRoute(Intent intent) {
        // A missing intent, a missing gr_route or an empty gr_route returns early, and the
        // previously stored route stays in place.
        if (intent == null) return;
        String route = intent.getStringExtra("gr_route");
        if (route == null || route.length() == 0) return;
        // 新 route 覆盖旧 route
        getSharedPreferences("gr_notify", MODE_PRIVATE).edit().putString("route", route).apply();
    }

    private String urlOf(Intent intent) {
        if (intent == null) return null;
        // Returns a URL only for ACTION_VIEW intents that carry data. Any other intent yields
        // null, and that null is still passed to deliverUrl.
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) return null;
        if (intent.getData() == null) return null;
        return intent.getData().toString();
    }
}
