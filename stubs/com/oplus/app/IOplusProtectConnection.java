// Stand-in for the device's process-protect callback interface.
package com.oplus.app;

public interface IOplusProtectConnection {
    void onError(int errorCode);

    void onSuccess();

    void onTimeout();

    abstract class Stub implements IOplusProtectConnection {
    }
}
