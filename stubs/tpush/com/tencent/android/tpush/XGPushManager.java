/*
 * Stand-in for the Tencent push SDK's XGPushManager (the SDK is not served by any registry here).
 * registerPush gives this install its device token, made once and kept in the stand-in's own
 * preferences; with no network it fails as the real registration would. The callback comes on
 * the main thread.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {
    public static final int ERROR_NETWORK = -502;

    public static void registerPush(Context context, XGIOperateCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            main.post(() -> callback.onFail(null, ERROR_NETWORK, "network unavailable"));
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("tpush_stand_in", Context.MODE_PRIVATE);
        String token = sp.getString("deviceToken", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("deviceToken", token).apply();
        }
        String deviceToken = token;
        main.post(() -> callback.onSuccess(deviceToken, 0));
    }
}
