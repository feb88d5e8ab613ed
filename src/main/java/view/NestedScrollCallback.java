/*
 * Extends BaseNestedScrollCallback with a nested-scroll method taking consumed and unconsumed
 * distances, a scroll type and a non-null consumed array.
 */
package view;

import android.view.View;

import androidx.annotation.NonNull;

public interface NestedScrollCallback extends BaseNestedScrollCallback {
    void onNestedScroll(@NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, @NonNull int[] consumed);
}
