package com.taltezo.msgcleanerlib;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * Invokes onNo on click. Built with a confirmedFlag (CheckboxDialog), onNo runs at most once per
 * showConfirm call; without one (ConfirmDialogHelper), on every click.
 */
public final class NoClickListener implements DialogInterface.OnClickListener {
    /**
     * One flag per showConfirm call, shared with no other listener. onNo runs at most once per
     * call.
     */
    final Ref.BooleanRef confirmedFlag;
    final Function0<Unit> onNo;

    NoClickListener(Function0<Unit> function) {
        this(null, function);
    }

    NoClickListener(Ref.BooleanRef confirmedFlag, Function0 onNo) {
        this.confirmedFlag = confirmedFlag;
        this.onNo = onNo;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(@NonNull DialogInterface dialog, int which) {
        if (this.confirmedFlag == null) {
            this.onNo.invoke();
        } else if (!this.confirmedFlag.element) {
            this.confirmedFlag.element = true;
            this.onNo.invoke();
        }
    }
}
