// Stand-in for the push service's client: registration answers at once with a new register id, and
// the result code is the global setting "push_register_code" (0 when unset).
package com.heytap.msp.push;

import android.content.Context;
import android.provider.Settings;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public final class HeytapPushManager {
    public static boolean isSupportPush(Context context) {
        return true;
    }

    public static void init(Context context, boolean debug) {
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        int code = Settings.Global.getInt(context.getContentResolver(), "push_register_code", 0);
        callback.onRegister(code, code == 0 ? UUID.randomUUID().toString() : null);
    }
}
