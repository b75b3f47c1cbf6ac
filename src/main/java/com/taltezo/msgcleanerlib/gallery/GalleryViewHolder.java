/*
 * Holds the views of one gallery row, looked up once when the holder is created. The same class
 * serves both the tile layout and the header layout. Any view missing from the inflated layout
 * stays null, and callers check for null before using it. The adapter reads the label with no
 * check, so both layouts need one. Header switchers fade their text in over 300 ms and out over
 * 100 ms.
 */
package com.taltezo.msgcleanerlib.gallery;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taltezo.msgcleanerlib.R;
import com.facebook.drawee.view.SimpleDraweeView;

public final class GalleryViewHolder extends RecyclerView.ViewHolder {
    private SimpleDraweeView thumbnail;
    private ImageView checkButton;
    private ImageView lockButton;
    private ImageView videoIcon;
    private TextView label;
    private TextSwitcher headerSwitcher;

    public GalleryViewHolder(View itemView) {
        super(itemView);
        // findViewById returns null when this layout has no view with that id, and that is how
        // header holders and tile holders differ.
        this.thumbnail = (SimpleDraweeView) itemView.findViewById(R.id.drawee_view);
        this.checkButton = (ImageView) itemView.findViewById(R.id.btn_check);
        this.lockButton = (ImageView) itemView.findViewById(R.id.btn_lock);
        this.videoIcon = (ImageView) itemView.findViewById(R.id.ico_video);
        View labelView = itemView.findViewById(R.id.label);
        this.label = (TextView) labelView;
        this.headerSwitcher = (TextSwitcher) itemView.findViewById(R.id.header_select_link);
        if (headerSwitcher != null) {
            // These durations replace the platform animations' own durations.
            Animation inAnimation = AnimationUtils.loadAnimation(itemView.getContext(), android.R.anim.fade_in);
            inAnimation.setDuration(300L);
            Animation outAnimation = AnimationUtils.loadAnimation(itemView.getContext(), android.R.anim.fade_out);
            outAnimation.setDuration(100L);
            if (headerSwitcher != null) headerSwitcher.setInAnimation(inAnimation);
            if (headerSwitcher != null) headerSwitcher.setOutAnimation(outAnimation);
        }

    }

    public final ImageView getCheckButton() {
        return this.checkButton;
    }

    public final ImageView getLockButton() {
        return this.lockButton;
    }

    public final ImageView getVideoIcon() {
        return this.videoIcon;
    }

    public final TextView getLabel() {
        return this.label;
    }

    public final SimpleDraweeView getThumbnail() {
        return this.thumbnail;
    }

    public final TextSwitcher getHeaderSwitcher() {
        return this.headerSwitcher;
    }
}
