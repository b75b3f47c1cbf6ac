package com.taltezo.msgcleanerlib;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class NoClickListener implements DialogInterface.OnClickListener {
    /**
     * One flag per showConfirm call, shared with no other listener. onNo runs at most once per
     * call.
     */
    final Ref.BooleanRef confirmedFlag;
    final Function0 onNo;

    NoClickListener(Ref.BooleanRef confirmedFlag, Function0 onNo) {
        this.confirmedFlag = confirmedFlag;
        this.onNo = onNo;
    }

    @Override
    public void onClick(@NonNull DialogInterface dialog, int which) {
        if (!this.confirmedFlag.element) {
            this.confirmedFlag.element = true;
            this.onNo.invoke();
        }
    }
}
