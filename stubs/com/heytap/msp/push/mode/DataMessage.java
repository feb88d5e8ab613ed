// Stand-in for the push service's data message: its fields come from the extras that deliver it.
package com.heytap.msp.push.mode;

import android.os.Bundle;

public final class DataMessage {
    private final Bundle extras;

    public DataMessage(Bundle extras) {
        this.extras = extras;
    }

    public int getType() {
        return extras.getInt("type");
    }

    public String getMessageID() {
        return extras.getString("messageID");
    }

    public String getTaskID() {
        return extras.getString("taskID");
    }

    public String getAppId() {
        return extras.getString("appId");
    }

    public String getGlobalId() {
        return extras.getString("globalId");
    }

    public String getAppPackage() {
        return extras.getString("appPackage");
    }

    public String getDescription() {
        return extras.getString("description");
    }

    public String getContent() {
        return extras.getString("content");
    }
}
