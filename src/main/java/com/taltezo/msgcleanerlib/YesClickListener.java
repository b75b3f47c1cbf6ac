package com.taltezo.msgcleanerlib;

import android.content.DialogInterface;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Always invokes onYes on click.
 */
final class YesClickListener implements DialogInterface.OnClickListener {
    final Function0<Unit> onYes;

    YesClickListener(Function0<Unit> function) {
        this.onYes = function;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.onYes.invoke();
    }
}
