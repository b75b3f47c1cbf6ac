/*
 * One-way flag: once cancel() is called it stays set and can't be reset.
 */
package com.taltezo.msgcleanerlib;

public final class CancellationToken {
    private boolean cancelled;

    public final boolean isCancelled() {
        return this.cancelled;
    }

    public final void cancel() {
        this.cancelled = true;
    }
}
