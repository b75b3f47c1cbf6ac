/*
 * Extends VideoActivity so that its player and text fields get bound and tapping the file-info
 * view copies the path. onCreate puts viewInjector in place while registering this activity, runs
 * the base onCreate, restores the earlier notifier, then sets R.layout.activity_video. Setting
 * that layout notifies onViewChanged, which looks up the player, meta and name views, wires the
 * tap handler and ends with prepareContent. VideoIntentBuilder builds the Intent that opens this
 * subclass.
 */
package com.taltezo.msgcleanerlib.gallery;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;

import com.taltezo.msgcleanerlib.R;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VideoActivity_ extends VideoActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    /**
     * Callers open the video screen through this builder, whose Intent names VideoActivity_.
     */
    public static VideoIntentBuilder createIntentBuilder(Context context) {
        return new VideoIntentBuilder(context);
    }

    /**
     * Registration reaches viewInjector only because onCreate has swapped it in as the current
     * notifier beforehand.
     */
    private void initialize(Bundle bundle) {
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The result is cast without a check, so the type the caller expects must match the view
        // stored under that id.
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fields for ids the layout lacks stay null; file_info gets its listener only when found.
        this.playerView = (PlayerView) hasViews.internalFindViewById(R.id.player_view);
        this.metaView = (TextView) hasViews.internalFindViewById(R.id.file_meta);
        this.nameView = (TextView) hasViews.internalFindViewById(R.id.file_name);
        View fileInfo = hasViews.internalFindViewById(R.id.file_info);
        if (fileInfo != null) {
            fileInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoActivity_.this.copyPath();
                }
            });
        }
        // Called once the player and both text views are bound, so it can use them.
        prepareContent();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The swap must surround initialize and the base onCreate, and the layout is set only
        // after the old notifier is back, so onViewChanged sees this activity's views.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.viewInjector);
        initialize(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_video);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after every content change makes onViewChanged bind the fields again for the
        // new view tree.
        this.viewInjector.notifyViewChanged((HasViews) this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.viewInjector.notifyViewChanged((HasViews) this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
        this.viewInjector.notifyViewChanged((HasViews) this);
    }

    public static class VideoIntentBuilder extends ActivityIntentBuilder<VideoIntentBuilder> {
        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public VideoIntentBuilder(Context context) {
            super(context, VideoActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            androidx.fragment.app.Fragment fragment = this.supportFragment;
            if (fragment != null) {
                fragment.startActivityForResult(this.intent, requestCode);
            } else {
                Fragment fragment2 = this.fragment;
                if (fragment2 != null) {
                    fragment2.startActivityForResult(this.intent, requestCode, this.lastOptions);
                } else {
                    Context context = this.context;
                    if (context instanceof Activity) {
                        androidx.core.app.ActivityCompat.startActivityForResult((Activity) context, this.intent, requestCode, this.lastOptions);
                    } else {
                        context.startActivity(this.intent, this.lastOptions);
                    }
                }
            }
            return new PostActivityStarter(this.context);
        }
    }
}
