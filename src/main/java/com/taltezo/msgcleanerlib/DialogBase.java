/*
 * Holds one lazily created dialog for an Activity. Subclasses call show() before using
 * getDialog(); destroy() makes the holder permanently unusable, so later show() calls return false
 * and the dialog reference is dropped.
 */
package com.taltezo.msgcleanerlib;

import android.app.Activity;
import android.app.Dialog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.taltezo.msgcleanerlib.logging.SafeLogger;

public abstract class DialogBase<D extends Dialog> {
    /**
     * Set only by destroy() and never cleared.
     */
    private boolean dismissed;
    private D dialog;
    private final Activity activity;

    public DialogBase(@NonNull Activity activity) {
        this.activity = activity;
    }

    public boolean show() {
        if (this.dismissed) {
            return false;
        } else {
            if (this.dialog == null) {
                this.dialog = this.createDialog();
            }
            return true;
        }
    }

    @NonNull
    protected abstract D createDialog();

    /**
     * Any Throwable from dismissing is logged as a warning and swallowed, so callers need not
     * guard the call.
     */
    public void dismiss() {
        try {
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
        } catch (Throwable e) {
            SafeLogger.INSTANCE.logWarning("DialogBase.dismiss", e, "");
        }
    }

    @NonNull
    protected final Activity getActivity() {
        return this.activity;
    }

    protected final boolean isDismissed() {
        return this.dismissed;
    }

    @Nullable
    protected final D getDialog() {
        return this.dialog;
    }

    public void destroy() {
        this.dismissed = true;
        // dismiss() runs before the reference is cleared; in the reverse order a showing dialog
        // could no longer be reached to close it.
        this.dismiss();
        this.dialog = null;
    }

}
