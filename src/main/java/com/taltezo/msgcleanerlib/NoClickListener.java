package com.taltezo.msgcleanerlib;

import android.content.DialogInterface;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Always invokes onNo on click.
 */
final class NoClickListener implements DialogInterface.OnClickListener {
    final Function0<Unit> onNo;

    NoClickListener(Function0<Unit> function) {
        this.onNo = function;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.onNo.invoke();
    }
}
