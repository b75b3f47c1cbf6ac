/*
 * Bottom sheet with yes, no and later buttons. Each tap is forwarded to the host activity through
 * FeedbackListener, and then the sheet closes. The fragment keeps no listener reference: it looks
 * up the activity at click time, so the host only has to implement the interface. showFeedbackAsk
 * displays the sheet through the given FragmentManager.
 */
package com.taltezo.msgcleanerlib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import kotlin.jvm.internal.Intrinsics;

public final class FeedbackAskFragment extends BottomSheetDialogFragment {

    /**
     * Implemented by the host activity. If the activity doesn't implement it, a tap still closes
     * the sheet but reports nothing.
     */
    public interface FeedbackListener {
        void onLater();

        void onNo();

        void onYes();
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Inflated with the fragment's context and no parent. The supplied inflater and container
        // are not used.
        View view = View.inflate(getContext(), R.layout.fragment_feedback_ask, null);
        // Each button notifies the activity, if it implements the listener, and then always calls
        // dismiss, even when the callback throws.
        view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                FeedbackAskFragment.FeedbackListener feedbackListener;
                try {
                    FragmentActivity activity = FeedbackAskFragment.this.getActivity();
                    // getActivity() may be null once the fragment is detached, and the instanceof
                    // check filters out hosts that don't implement the listener.
                    if (activity != null && (activity instanceof FeedbackAskFragment.FeedbackListener) && (feedbackListener = (FeedbackAskFragment.FeedbackListener) activity) != null) {
                        feedbackListener.onYes();
                    }
                } catch (Throwable unused) {
                }
                FeedbackAskFragment.this.dismiss();
            }
        });
        // Same flow as the yes button, reporting onNo.
        view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                FeedbackAskFragment.FeedbackListener feedbackListener;
                try {
                    FragmentActivity activity = FeedbackAskFragment.this.getActivity();
                    if (activity != null && (activity instanceof FeedbackAskFragment.FeedbackListener) && (feedbackListener = (FeedbackAskFragment.FeedbackListener) activity) != null) {
                        feedbackListener.onNo();
                    }
                } catch (Throwable unused) {
                }
                FeedbackAskFragment.this.dismiss();
            }
        });
        // Same flow again, reporting onLater.
        view.findViewById(R.id.later).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view2) {
                FeedbackAskFragment.FeedbackListener feedbackListener;
                try {
                    FragmentActivity activity = FeedbackAskFragment.this.getActivity();
                    if (activity != null && (activity instanceof FeedbackAskFragment.FeedbackListener) && (feedbackListener = (FeedbackAskFragment.FeedbackListener) activity) != null) {
                        feedbackListener.onLater();
                    }
                } catch (Throwable unused) {
                }
                FeedbackAskFragment.this.dismiss();
            }
        });
        return view;
    }

    public final void showFeedbackAsk(FragmentManager fragmentManager) {
        Intrinsics.checkNotNullParameter(fragmentManager, "fragmentManager");
        // getTag() is null for a fragment that has not been added before, so the first show uses
        // no tag.
        show(fragmentManager, getTag());
    }
}
