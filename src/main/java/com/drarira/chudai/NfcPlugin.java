/*
 * A Capacitor plugin exposed to JS as GrNfc that reports NFC hardware state and turns reader mode
 * on the host activity on and off. Each discovered tag's id is emitted on the "tag" event as an
 * uppercase hex uid. The adapter is cached in mAdapter: status re-queries it on every call, while
 * enable looks it up only when the cache is empty. readerOn records whether enable registered the
 * reader callback. A repeated enable then returns ok without registering again, and disable calls
 * disableReaderMode only while it is set.
 */
package com.drarira.chudai;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * GrNfc —— NFC 读卡接口。
 * 使用前台 reader mode（enableReaderMode），读卡期间由本 Activity 接收标签。
 * JS 侧监听 `tag`：{ uid }（大写 hex）。
 */
@CapacitorPlugin(name = "GrNfc")
public class NfcPlugin extends Plugin {

    private NfcAdapter mAdapter = null;
    private boolean readerOn = false;

    /**
     * Each byte becomes two uppercase hex digits, with negative bytes shown as their unsigned
     * value; for example {0x04, (byte)0xA1} gives "04A1". A null or empty id gives "", which the
     * callback treats as no tag.
     */
    private static String uidHex(byte[] uid) {
        if (uid == null || uid.length == 0) return "";
        StringBuilder sb = new StringBuilder(uid.length * 2);
        for (byte b : uid) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /** 硬件概况：{ present, enabled, readerOn } */
    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        // Refreshes the cached adapter on every call. Any exception is treated as a device without
        // NFC.
        try { mAdapter = NfcAdapter.getDefaultAdapter(getContext()); }
        catch (Exception e) { mAdapter = null; }
        ret.put("present", mAdapter != null);
        // Reported false when there is no adapter, without calling isEnabled.
        ret.put("enabled", mAdapter != null && mAdapter.isEnabled());
        ret.put("readerOn", readerOn);
        call.resolve(ret);
    }

    /** 开始读卡（前台 reader mode）：{ ok } 或 { ok:false, reason: no_nfc/nfc_disabled/no_activity/enable_failed } */
    @PluginMethod
    public void enable(PluginCall call) {
        JSObject ret = new JSObject();
        // Reuses the adapter cached by an earlier status or enable call.
        if (mAdapter == null) {
            try { mAdapter = NfcAdapter.getDefaultAdapter(getContext()); }
            catch (Exception e) { mAdapter = null; }
        }
        // Failures resolve with ok false and a reason instead of rejecting, so JS has to check ok.
        if (mAdapter == null) { ret.put("ok", false); ret.put("reason", "no_nfc"); call.resolve(ret); return; }
        if (!mAdapter.isEnabled()) { ret.put("ok", false); ret.put("reason", "nfc_disabled"); call.resolve(ret); return; }
        // When reader mode is already on, registration is skipped and the call falls through to ok
        // true.
        if (!readerOn) {
            final AppCompatActivity activity = getActivity();
            if (activity == null) { ret.put("ok", false); ret.put("reason", "no_activity"); call.resolve(ret); return; }
            try {
                // The flags cover NFC-A, B, F and V tags and skip the NDEF check, so the callback
                // gets the tag without the platform reading NDEF first. No extras bundle is
                // passed.
                mAdapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {
                    @Override public void onTagDiscovered(Tag tag) {
                        if (tag == null) return;
                        String uid = uidHex(tag.getId());
                        // A tag with a null or empty id produces no event.
                        if (uid.isEmpty()) return;
                        JSObject ev = new JSObject();
                        ev.put("uid", uid);
                        // The final true asks Capacitor to retain the event until a listener
                        // consumes it, so a tag seen before JS subscribes is not lost.
                        notifyListeners("tag", ev, true);
                    }
                }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F
                        | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
                // Set only after enableReaderMode returns without throwing. A failed attempt
                // leaves it false so the next enable tries again.
                readerOn = true;
            } catch (Exception e) {
                ret.put("ok", false); ret.put("reason", "enable_failed"); call.resolve(ret); return;
            }
        }
        ret.put("ok", true);
        call.resolve(ret);
    }

    /** 停止读卡：撤掉 reader mode */
    @PluginMethod
    public void disable(PluginCall call) {
        // Errors while leaving reader mode are ignored.
        try {
            if (mAdapter != null && readerOn) {
                final AppCompatActivity activity = getActivity();
                if (activity != null) mAdapter.disableReaderMode(activity);
            }
        } catch (Exception ignored) {}
        // Cleared in every case, even with no activity or after an exception, so the next enable
        // registers afresh. The call always resolves ok true.
        readerOn = false;
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }
}
