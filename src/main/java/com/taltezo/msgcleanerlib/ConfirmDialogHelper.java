/*
 * Shows a yes/no confirmation built on DialogBase. createDialog fixes the message, and each
 * showConfirm call binds fresh button listeners before showing.
 */
package com.taltezo.msgcleanerlib;

import android.app.Activity;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ConfirmDialogHelper extends DialogBase<AlertDialog> {
    public ConfirmDialogHelper(Activity activity) {
        super(activity);
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    public final void showConfirm(Function0<Unit> onYes, Function0<Unit> onNo) {
        Intrinsics.checkNotNullParameter(onYes, "onYes");
        Intrinsics.checkNotNullParameter(onNo, "onNo");
        // show() comes from DialogBase. When it returns false nothing is displayed and neither
        // callback runs.
        if (show()) {
            AlertDialog dialog = getDialog();
            if (dialog != null) {
                // The positive button is OK and runs onYes. The negative button is Cancel and
                // runs onNo. Both callbacks are required and must be non-null.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok), new YesClickListener(onYes));
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), new NoClickListener(onNo));
                dialog.show();
            }
        }
    }

    @Override // com.taltezo.msgcleanerlib.DialogBase
    protected AlertDialog createDialog() {
        // The message is set once when the dialog is built, so every confirmation shows the
        // feedback_ask_send text. showConfirm only replaces the buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.feedback_ask_send);
        return builder.create();
    }
}
