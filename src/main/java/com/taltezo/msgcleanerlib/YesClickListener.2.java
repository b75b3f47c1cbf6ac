package com.taltezo.msgcleanerlib;

import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.functions.Function1;

public final class YesClickListener implements DialogInterface.OnClickListener {
    final AlertDialog alertDialog;
    final Function1 onYes;

    YesClickListener(AlertDialog alertDialog, Function1 onYes) {
        this.alertDialog = alertDialog;
        this.onYes = onYes;
    }

    @Override
    public void onClick(@NonNull DialogInterface dialog, int which) {
        final CheckBox checkbox = this.alertDialog.findViewById(IdRes.skip);
        // Passes false when the skip checkbox is not in the layout.
        this.onYes.invoke(checkbox != null && checkbox.isChecked());
    }

}
