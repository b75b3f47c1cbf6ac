/*
 * Shows the clear periods as a list of labels, and a tap passes that period's key to the host
 * through OnTypeSelectedListener. The listener is taken in onAttach only when the context
 * implements the interface; otherwise taps do nothing.
 */
package com.taltezo.msgcleanerlib

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class ClearTypeDialogFragment: DialogFragment() {

    private var listener: OnTypeSelectedListener? = null

    interface OnTypeSelectedListener {
        fun onTypeSelected(position: Int)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnTypeSelectedListener) {
            listener = context
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Throws if the fragment has no activity.
        val activity = this.activity!!
        val builder = AlertDialog.Builder(activity)

        // Each pair holds a key and a label; the labels are shown, and the tapped index maps back
        // to its key.
        val periods = ClearPeriods.INSTANCE.getLabels(activity).toTypedArray()
        val items = periods.map { it.second }.toTypedArray()


        builder.setTitle(R.string.clear_type)
        builder.setItems(items
        )
        { dialog, which ->
            if (which >= 0 && which < periods.size)
                listener?.onTypeSelected(periods[which].first)
        }

        return builder.create()
    }

}
