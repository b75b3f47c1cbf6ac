/*
 * Cancel handler for the progress dialog: a back press cancels the shared CancellationToken, just
 * as the negative button does.
 */
package com.taltezo.msgcleanerlib;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    final CancellationToken cancellationToken;

    ProgressCancelListener(CancellationToken cancellationToken) {
        this.cancellationToken = cancellationToken;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        this.cancellationToken.cancel();
    }
}
