/*
 * OK-button handler that shares the handled flag with CancelListener, so the callback runs at most
 * once per showDialog call. A null callback does nothing and leaves the flag unset.
 */
package com.taltezo.msgcleanerlib;

import android.content.DialogInterface;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class OkClickListener implements DialogInterface.OnClickListener {
    final Ref.BooleanRef handled;
    final Function0<Unit> callback;

    OkClickListener(Ref.BooleanRef handled, Function0<Unit> callback) {
        this.handled = handled;
        this.callback = callback;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        // A null dialog fails this check with an exception before the flag is read.
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        if (!this.handled.element && this.callback != null) {
            this.handled.element = true;
            this.callback.invoke();
        }
    }
}
