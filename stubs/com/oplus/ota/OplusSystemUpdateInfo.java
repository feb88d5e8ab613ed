// Stand-in for the device's system update record: global settings "ota_update_type" and "ota_update_succ" (1 = success).
package com.oplus.ota;

import android.content.ContentResolver;
import android.provider.Settings;

public final class OplusSystemUpdateInfo {
    private final int updateType;
    private final boolean updateSucc;

    public OplusSystemUpdateInfo(ContentResolver resolver) {
        updateType = Settings.Global.getInt(resolver, "ota_update_type", 0);
        updateSucc = Settings.Global.getInt(resolver, "ota_update_succ", 0) == 1;
    }

    public int getUpdateType() {
        return updateType;
    }

    public boolean isUpdateSucc() {
        return updateSucc;
    }
}
