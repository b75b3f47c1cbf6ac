/*
 * Cancel handler that runs the callback once, sharing the handled flag with OkClickListener.
 * Whichever of OK or cancel fires first invokes the callback, and the other then does nothing. A
 * null callback leaves the flag unset.
 */
package com.taltezo.msgcleanerlib;

import android.content.DialogInterface;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

final class CancelListener implements DialogInterface.OnCancelListener {
    final Ref.BooleanRef handled;
    final Function0<Unit> callback;

    CancelListener(Ref.BooleanRef handled, Function0<Unit> callback) {
        this.handled = handled;
        this.callback = callback;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        if (!this.handled.element && this.callback != null) {
            this.handled.element = true;
            this.callback.invoke();
        }
    }
}
