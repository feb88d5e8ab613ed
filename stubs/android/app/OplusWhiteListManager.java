// Stand-in for the device's process-protect whitelist: every request succeeds at once.
package android.app;

import android.content.Context;

import com.oplus.app.IOplusProtectConnection;

public final class OplusWhiteListManager {
    public OplusWhiteListManager(Context context) {
    }

    public void addStageProtectInfo(String packageName, String desc, long timeoutMillis, IOplusProtectConnection callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void removeStageProtectInfo(String packageName) {
    }
}
