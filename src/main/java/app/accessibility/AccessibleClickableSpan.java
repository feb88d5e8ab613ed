/*
 * A clickable text span that, when tapped, forwards one fixed accessibility action to a listener
 * and passes its own span id in a bundle.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

public final class AccessibleClickableSpan extends ClickableSpan {
    private final SpanActionListener listener;
    private final int spanId;
    private final int actionId;

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public AccessibleClickableSpan(int spanId, SpanActionListener listener, int actionId) {
        this.spanId = spanId;
        this.listener = listener;
        this.actionId = actionId;
    }

    @Override
    public final void onClick(@NonNull View widget) {
        Bundle arguments = new Bundle();
        // The receiving listener reads the span id under this key to tell which span was clicked.
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        listener.performAction(actionId, arguments);
    }
}
