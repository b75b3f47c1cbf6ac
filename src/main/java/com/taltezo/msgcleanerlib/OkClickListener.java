package com.taltezo.msgcleanerlib;

import android.content.DialogInterface;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Runs the callback on the first OK click only, and only if the shared flag is still unset. A null
 * callback does nothing.
 */
public final class OkClickListener implements DialogInterface.OnClickListener {
    final Ref.BooleanRef handled;
    final Function0<Unit> callback;

    OkClickListener(Ref.BooleanRef handled, Function0<Unit> callback) {
        this.handled = handled;
        this.callback = callback;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int which) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        Ref.BooleanRef booleanRef = this.handled;
        Function0<Unit> function0 = this.callback;
        if (!booleanRef.element && function0 != null) {
            // The flag is set before invoking, so a later cancel on the same dialog does not run
            // the callback again.
            booleanRef.element = true;
            function0.invoke();
        }
    }
}
