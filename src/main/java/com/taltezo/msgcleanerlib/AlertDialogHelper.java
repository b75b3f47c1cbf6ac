package com.taltezo.msgcleanerlib;

import android.app.Activity;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/**
 * Wraps an AlertDialog and shows a message with one OK button. The OK click and a cancel share one
 * flag, so onOk runs at most once per showDialog call.
 */
public final class AlertDialogHelper extends DialogBase<AlertDialog> {
    private AlertDialog untitledDialog;

    public AlertDialogHelper(Activity activity) {
        super(activity);
    }

    /**
     * Applies parameter defaults: bit 4 clears onOk and bit 8 sets iconResId to 0. For example, a
     * mask of 12 clears both.
     */
    public static void showDialog$default(AlertDialogHelper alertDialogHelper, String title, String message, Function0 onOk, int iconResId, int defaultMask, Object marker) {
        if ((defaultMask & 4) != 0) {
            onOk = null;
        }
        if ((defaultMask & 8) != 0) {
            iconResId = 0;
        }
        alertDialogHelper.showDialog(title, message, onOk, iconResId);
    }

    public final void showDialog(String title, String message, Function0<Unit> onOk, int iconResId) {
        AlertDialog dialog;
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(message, "message");
        if (show()) {
            Ref.BooleanRef handled = new Ref.BooleanRef();
            handled.element = false;
            // A blank title uses untitledDialog instead of getDialog(), and no title is set on it.
            if (StringsKt.isBlank(title)) {
                dialog = untitledDialog;
            } else {
                dialog = getDialog();
            }
            if (dialog != null) {
                dialog.setIcon(iconResId);
                dialog.setMessage(message);
                // The OK listener and the cancel listener share the handled flag.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(android.R.string.ok), new OkClickListener(handled, onOk));
                dialog.setOnCancelListener(new CancelListener(handled, onOk));
                if (!StringsKt.isBlank(title)) {
                    dialog.setTitle(title);
                }
                dialog.show();
            }
        }
    }

    @Override // com.taltezo.msgcleanerlib.DialogBase
    public boolean show() {
        // untitledDialog is created lazily, and only after the base class allows showing.
        if (!super.show()) {
            return false;
        }
        if (this.untitledDialog == null) {
            this.untitledDialog = createDialog();
        }
        return true;
    }

    @Override // com.taltezo.msgcleanerlib.DialogBase
    protected AlertDialog createDialog() {
        return new AlertDialog.Builder(getActivity()).create();
    }

    @Override // com.taltezo.msgcleanerlib.DialogBase
    public void dismiss() {
        super.dismiss();
        // Throwables from dismissing untitledDialog are swallowed, so dismiss never fails here.
        try {
            AppCompatDialog current = this.untitledDialog;
            if (current != null) {
                current.dismiss();
            }
        } catch (Throwable unused) {
        }
    }

    @Override // com.taltezo.msgcleanerlib.DialogBase
    public void destroy() {
        super.destroy();
        // After destroy, the next show() builds a fresh untitledDialog.
        this.untitledDialog = null;
    }
}
