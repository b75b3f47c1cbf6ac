/*
 * Shows the name, folder, size and modification time of one gallery item in an alert dialog, and
 * lets the user open the file in another app. createDialog builds the dialog with a title and a
 * Cancel button. Each call to showInfo fills in the message and an Open button, then shows the
 * dialog. openFile sends a view intent for a file URI and logs any failure instead of throwing it.
 */
package com.taltezo.msgcleanerlib.gallery;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.taltezo.msgcleanerlib.DialogBase;
import com.taltezo.msgcleanerlib.MediaFiles;
import com.taltezo.msgcleanerlib.R;
import com.taltezo.msgcleanerlib.logging.SafeLogger;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Shows a file info dialog
 */

public final class FileInfoDialog extends DialogBase<AlertDialog> {

    public FileInfoDialog(Activity activity) {
        super(activity);
    }

    /**
     * Displays file info
     *
     * @param item GalleryItem
     */
    public final void showInfo(final GalleryItem item) {
        // Stops here whenever show() returns false, and the dialog is left untouched.
        if (!show()) {
            return;
        }
        // getDialog may return null, and then nothing more happens.
        AlertDialog dialog = getDialog();
        if (dialog != null) {
            File file = new File(item.getPath());
            Date date = new Date(item.getDateModified());
            // The format string takes four arguments in order: file name, parent folder, size with
            // two decimals as formatted by MediaFiles, and the date-time in the default locale
            // format.
            String message = getActivity().getString(R.string.file_info_message, file.getName(),
                    file.getParent(),
                    MediaFiles.INSTANCE.formatSize(item.getSize(), 2),
                    DateFormat.getDateTimeInstance().format(date));
            dialog.setMessage(message);
            // Open sits next to the Cancel button set in createDialog.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.button_open),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // Captures this call's item, so each showInfo replaces the Open action
                            // with one for the latest item.
                            openFile(item.getPath());
                        }
                    });
            dialog.show();
        }
    }

    public final void openFile(String path) {
        try {
            // No MIME type is set, so the system matches a viewer from the file URI alone, with
            // read permission granted through the flag.
            Uri uri = Uri.fromFile(new File(path));
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(intent);
        } catch (Throwable e) {
            // Any failure, such as no app being able to handle the intent, is only logged and
            // never reaches the activity.
            SafeLogger.INSTANCE.logWarning("FileInfoDialog:openFile", e, "");
        }
    }

    @Override
    protected AlertDialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.file_info_title);
        // Cancel has a listener that does nothing, and the standard AlertDialog button handling
        // still dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, NoOpClickListener.INSTANCE);
        return builder.create();
    }

    /**
     * A shared listener with no state, so Cancel needs no new object per dialog.
     */
    static final class NoOpClickListener implements DialogInterface.OnClickListener {

        public static final NoOpClickListener INSTANCE = new FileInfoDialog.NoOpClickListener();

        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
        }
    }
}
