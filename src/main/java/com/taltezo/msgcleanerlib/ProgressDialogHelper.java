/*
 * Shows a horizontal, determinate progress dialog built on DialogBase. showProgress wires a
 * CancellationToken to both the cancel button and back-press cancelling, then shows the dialog at
 * progress 0. setProgress then updates it from the caller.
 */
package com.taltezo.msgcleanerlib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import kotlin.jvm.internal.Intrinsics;

public final class ProgressDialogHelper extends DialogBase<ProgressDialog> {
    public ProgressDialogHelper(Activity activity) {
        super(activity);
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    public final void setProgress(int progress) {
        ProgressDialog dialog;
        // Updates are dropped when the helper is dismissed or the dialog isn't showing, so callers
        // may keep calling this after the dialog has closed.
        if (!isDismissed() && (dialog = getDialog()) != null && dialog.isShowing()) {
            dialog.setProgress(progress);
        }
    }

    public final void showProgress(String message, int max, CancellationToken cancellationToken) {
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(cancellationToken, "cancellationToken");
        if (show()) {
            ProgressDialog dialog = getDialog();
            if (dialog != null) {
                // The negative button and a back or outside cancel both cancel the same token.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.button_cancel), new CancelButtonListener(cancellationToken));
                dialog.setOnCancelListener(new ProgressCancelListener(cancellationToken));
                dialog.setMessage(message);
                dialog.setMax(max);
                dialog.show();
                // Reset after show so each showing starts at 0 whatever earlier progress was set.
                dialog.setProgress(0);
            }
        }
    }

    @Override // com.taltezo.msgcleanerlib.DialogBase
    protected ProgressDialog createDialog() {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.msd_files_deleting));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Back press cancels the dialog and so trips the token, but a touch outside does not.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        // The counter text format comes from a string resource.
        progressDialog.setProgressNumberFormat(getActivity().getString(R.string.msg_progress_counter));
        progressDialog.setProgress(0);
        return progressDialog;
    }
}
