/*
 * Confirmation dialog with OK and Cancel buttons, created once through DialogBase and reused for
 * each showConfirm call. After destroy() showConfirm does nothing; otherwise it dismisses any
 * showing instance, unchecks the checkbox, replaces title, message and both button listeners, and
 * shows it again.
 */
package com.taltezo.msgcleanerlib;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class CheckboxDialog extends DialogBase<AlertDialog> {
    public CheckboxDialog(@NonNull Activity activity) {
        super(activity);
    }

    public final void showConfirm(@NonNull String title, @NonNull String message, @NonNull final Function1<? super Boolean, Unit> onYes, @NonNull final Function0<Unit> onNo) {
        // show() creates the dialog lazily on first use and returns false once destroy() has run.
        if (this.show()) {
            // Dismissing first lets a dialog still on screen be refilled and shown again with the
            // new text and callbacks.
            this.dismiss();
            // Keeps the cancel callback from running more than once
            final Ref.BooleanRef confirmedFlag = new Ref.BooleanRef();
            final AlertDialog alertDialog = this.getDialog();
            if (alertDialog != null) {
                // The checkbox exists only when createDialog attached the inflated view, hence the
                // null check.
                final CheckBox checkbox = alertDialog.findViewById(R.id.skip);
                if (checkbox != null) {
                    checkbox.setChecked(false);
                }
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getActivity().getString(android.R.string.ok), new YesClickListener(alertDialog, onYes));
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getActivity().getString(android.R.string.cancel), new NoClickListener(confirmedFlag, onNo));
                alertDialog.show();
            }
        }
    }

    @NonNull
    @Override
    protected AlertDialog createDialog() {
        final LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        final View checkboxView = inflater.inflate(R.layout.include_checkbox, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        if (FeatureFlags.INSTANCE.isDebugLogging()) {
            builder.setView(checkboxView);
        }
        return builder.create();
    }
}
