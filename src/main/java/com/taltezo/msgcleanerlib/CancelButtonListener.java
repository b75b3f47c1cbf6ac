/*
 * Click handler for the progress dialog's negative button that marks the shared CancellationToken
 * as cancelled; the dialog itself is not touched.
 */
package com.taltezo.msgcleanerlib;

import android.content.DialogInterface;

final class CancelButtonListener implements DialogInterface.OnClickListener {
    final CancellationToken cancellationToken;

    CancelButtonListener(CancellationToken cancellationToken) {
        this.cancellationToken = cancellationToken;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.cancellationToken.cancel();
    }
}
