// Stand-in for the device's id provider: the GUID is the secure setting "device_guid", null when unset.
package com.android.id.impl;

import android.content.Context;
import android.provider.Settings;

public final class IdProviderImpl {
    public String getGUID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "device_guid");
    }
}
