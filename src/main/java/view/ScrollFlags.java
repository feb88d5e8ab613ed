/*
 * Keeps touch and non-touch scroll flags in separate fields and reports their union.
 */
package view;

public final class ScrollFlags {
    private int touchFlags;
    private int nonTouchFlags;

    public final int getFlags() {
        // For example, touch 0b01 and non-touch 0b10 give 0b11; after resetFlags(1) the result is
        // 0b01.
        return this.nonTouchFlags | this.touchFlags;
    }

    /**
     * Sets the touch flags directly, the same as setFlags with any type other than 1.
     */
    public final void setTouchFlags(int flags) {
        this.touchFlags = flags;
    }

    // type 1 selects the non-touch flags, anything else the touch flags
    public final void setFlags(int flags, int type) {
        if (type == 1) {
            this.nonTouchFlags = flags;
        } else {
            this.touchFlags = flags;
        }

    }

    public final void resetFlags(int type) {
        if (type == 1) {
            this.nonTouchFlags = 0;
        } else {
            this.touchFlags = 0;
        }

    }
}
