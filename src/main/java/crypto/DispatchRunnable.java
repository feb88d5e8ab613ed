package crypto;

import android.content.Context;

import com.valberen.romupdate.utils.TimeUtils;

import okhttp3.internal.connection.RealConnectionPool;
import okhttp3.internal.ws.RealWebSocket;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    /**
     * The target's type must match kind, or run throws ClassCastException.
     */
    public DispatchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kind 0 disables a SceneCipher, 1 refreshes via TimeUtils, 2 goes to RealConnectionPool,
        // and any other value goes to RealWebSocket.
        switch (this.kind) {
            case 0:
                SceneCipher.disable((SceneCipher) this.target);
                return;
            case 1:
                TimeUtils.refresh((Context) this.target);
                return;
            case 2:
                RealConnectionPool.a((RealConnectionPool) this.target);
                return;
            default:
                RealWebSocket.a((RealWebSocket) this.target);
                return;
        }
    }
}
