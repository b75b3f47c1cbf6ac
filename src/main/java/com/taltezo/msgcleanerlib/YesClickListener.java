/*
 * Click handler whose mode is fixed by the constructor used. The no-argument callback, when
 * present, takes priority; otherwise the checkbox-aware callback runs.
 */
package com.taltezo.msgcleanerlib;

import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Invokes onYes on click: with no argument (ConfirmDialogHelper), or with the state of the
 * dialog's skip checkbox (CheckboxDialog).
 */
public final class YesClickListener implements DialogInterface.OnClickListener {
    final AlertDialog alertDialog;
    final Function1 onYesChecked;
    final Function0<Unit> onYes;

    YesClickListener(Function0<Unit> function) {
        this.alertDialog = null;
        this.onYesChecked = null;
        this.onYes = function;
    }

    YesClickListener(AlertDialog alertDialog, Function1 onYes) {
        this.alertDialog = alertDialog;
        this.onYesChecked = onYes;
        this.onYes = null;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(@NonNull DialogInterface dialog, int which) {
        if (this.onYes != null) {
            this.onYes.invoke();
            return;
        }
        // The checkbox is looked up in the dialog at click time. If it is missing, false is
        // passed.
        final CheckBox checkbox = this.alertDialog.findViewById(R.id.skip);
        this.onYesChecked.invoke(checkbox != null && checkbox.isChecked());
    }
}
