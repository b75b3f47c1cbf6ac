/*
 * Feeds a RecyclerView grid of gallery items. Group entries become header rows, and all other
 * entries become fixed-size tiles that show an image thumbnail, an audio icon or a text label.
 * onCreateViewHolder wires click listeners once per holder. onBindViewHolder stores the current
 * GalleryItem as the tag of each clickable view, and the click handlers read that tag back instead
 * of the adapter position. Lock, check and group clicks change the item's own flags, keep the
 * excluded-path list in step with locks, and report to the OnItemActionListener. The adapter
 * changes items inside the caller's list and finds them with indexOf.
 */
package com.taltezo.msgcleanerlib.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.taltezo.msgcleanerlib.AppSettings;
import com.taltezo.msgcleanerlib.AppCacheManager;
import com.taltezo.msgcleanerlib.R;
import com.taltezo.msgcleanerlib.logging.SafeLogger;

import java.util.List;

public final class GalleryGridAdapter extends RecyclerView.Adapter<GalleryViewHolder> {
    /**
     * View type codes. getItemViewType returns 2 for group entries and 1 otherwise, and Companion
     * exposes the header code.
     */
    private static int TYPE_ITEM = 1;
    private static int TYPE_HEADER = 2;
    private List<GalleryItem> images;
    private final OnItemActionListener listener;
    /**
     * The decode size for thumbnails. It stays null until setThumbnailSize is called with non-zero
     * values.
     */
    private ResizeOptions resizeOptions;
    /**
     * Tile size in pixels, applied to the layout params of every non-group row. It is 100 by 100
     * until setThumbnailSize changes it.
     */
    private int thumbnailWidth;
    private int thumbnailHeight;
    private Drawable lockedIcon;
    private Drawable unlockedIcon;
    private Drawable checkedIcon;
    private Drawable uncheckedIcon;
    private Drawable playIcon;
    private Drawable audioIcon;
    /**
     * Cleared after the first lock, so the hint toast appears at most once for each adapter
     * instance.
     */
    private boolean showProtectHint;
    private final Context context;
    public static final Companion Companion = new Companion();

    /**
     * Callbacks through which the owner learns about user actions on tiles and headers.
     */
    public interface OnItemActionListener {
        void onSelectionChanged(int index, GalleryItem item);

        void onThumbnailOpen(GalleryItem item);

        void onGroupToggled(int position, GalleryItem item);
    }

    private final void toggleSelection(View v) {
        Object tag = v.getTag();
        // The tag is the item set during binding, so the handler works on whatever item the view
        // shows now.
        GalleryItem item = tag instanceof GalleryItem ? (GalleryItem) tag : null;
        if (item != null) {
            item.setSelected(!item.isSelected());

            int index = images.indexOf(item);
            // notifyItemChanged(index) is called only for a valid position, so a stale tag never reaches the
            // adapter.
            if (index >= 0)
                notifyItemChanged(index);

            // The listener is told even when the item is no longer in the list, and then index is
            // -1.
            listener.onSelectionChanged(index, item);
        }
    }

    /**
     * Audio tiles hide the thumbnail and use the overlay icon slot to show the audio symbol.
     */
    private void bindAudioItem(final GalleryViewHolder holder, final GalleryItem item) {
        if (holder.getThumbnail() != null)
            holder.getThumbnail().setVisibility(View.GONE);

        holder.getLabel().setVisibility(View.GONE);

        if (holder.getVideoIcon() != null) {
            holder.getVideoIcon().setVisibility(View.VISIBLE);
        }
        if (holder.getVideoIcon() != null) {
            holder.getVideoIcon().setImageDrawable(audioIcon);
        }
    }

    private void openThumbnail(View v) {
        Object tag = v.getTag();
        GalleryItem item = tag instanceof GalleryItem ? (GalleryItem) tag : null;

        // Items with no URI, such as headers built by the group constructor, are not opened.
        if (item != null && item.getUri() != null)
            listener.onThumbnailOpen(item);
    }

    private void bindImageItem(final GalleryViewHolder holder, final GalleryItem item) {
        holder.getLabel().setVisibility(View.GONE);
        if (holder.getThumbnail() != null)
            holder.getThumbnail().setVisibility(View.VISIBLE);

        // The thumbnail's tag still holds the item from the previous bind, because
        // onBindViewHolder sets the new tag only after this call.
        Object tag = holder.getThumbnail() != null ? holder.getThumbnail().getTag() : null;
        GalleryItem tagItem = tag instanceof GalleryItem ? (GalleryItem) tag : null;
        String tagPath = null;
        if (tagItem != null) {
            tagPath = tagItem.getPath();
        }

        // only reload the thumbnail when the view shows another file
        if (tagPath == null || !tagPath.equals(item.getPath())) {
            // The request decodes the image at resizeOptions, which is the tile size minus twice
            // the item margin.
            ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(item.getUri());
            requestBuilder.setResizeOptions(resizeOptions);
            ImageRequest request = requestBuilder.build();
            if (holder.getThumbnail() != null)
                holder.getThumbnail().setImageRequest(request);
        }

        // Type 2 gets the play overlay and type 1 clears it, since a recycled holder may still
        // show a play or audio icon.
        if (item.getType() == 2) {
            if (holder.getVideoIcon() != null) {
                holder.getVideoIcon().setVisibility(View.VISIBLE);
            }
            if (holder.getVideoIcon() != null)
                holder.getVideoIcon().setImageDrawable(playIcon);
        } else {
            if (holder.getVideoIcon() != null) {
                holder.getVideoIcon().setVisibility(View.GONE);
            }
            if (holder.getVideoIcon() != null)
                holder.getVideoIcon().setImageDrawable(null);
        }
    }

    private void toggleProtection(View v) {
        Object tag = v.getTag();
        GalleryItem item = tag instanceof GalleryItem ? (GalleryItem) tag : null;
        if (item != null) {
            // Locking adds the path to the cache manager's excluded paths and clears the
            // selection, and unlocking removes the path again. The next bind hides the check
            // button of a locked tile.
            item.setLocked(!item.isLocked());
            if (item.isLocked()) {
                AppCacheManager.Companion.getInstance().addExcludedPath(item.getPath());
                item.setSelected(false);
            } else
                AppCacheManager.Companion.getInstance().removeExcludedPath(item.getPath());

            int index = images.indexOf(item);
            if (index >= 0)
                notifyItemChanged(index);

            // Example: on launch 0 or 1, the first lock shows the toast and later locks show
            // nothing.
            if (item.isLocked() && showProtectHint) {
                showProtectHint = false;
                Toast.makeText(context, context.getString(R.string.gallery_protect_label), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void bindTextItem(GalleryViewHolder holder, GalleryItem item) {
        if (holder.getThumbnail() != null)
            holder.getThumbnail().setVisibility(View.GONE);
        if (holder.getVideoIcon() != null) {
            holder.getVideoIcon().setVisibility(View.GONE);
        }
        holder.getLabel().setVisibility(View.VISIBLE);
        holder.getLabel().setText(item.getDisplayName());
    }

    private void toggleGroupSelection(View v) {
        Object tag = v.getTag();
        GalleryItem item = tag instanceof GalleryItem ? (GalleryItem) tag : null;
        // The clicked view is the header's TextSwitcher, whose tag is the group item.
        TextSwitcher link = v instanceof TextSwitcher ? (TextSwitcher) v : null;
        if (item != null) {
            int position = images.indexOf(item);

            if (link != null) {
                // Picks the opposite of the text onBindViewHolder shows for the current state, so
                // the link fades to its new text before onGroupToggled is called.
                link.setText(context.getString(item.isSelected() ?
                        R.string.gallery_select_group :
                        R.string.gallery_unselect_group));
            }
            listener.onGroupToggled(position, item);
        }
    }

    public GalleryGridAdapter(Context context, List<GalleryItem> images, OnItemActionListener actionListener) {
        this.context =context;
        this.images = images;
        this.listener = actionListener;
        this.thumbnailWidth = 100;
        this.thumbnailHeight = 100;
        lockedIcon = ContextCompat.getDrawable(context, R.drawable.btn_locked);
        unlockedIcon = ContextCompat.getDrawable(context, R.drawable.btn_unlocked);
        checkedIcon = ContextCompat.getDrawable(context, R.drawable.btn_checked);
        uncheckedIcon = ContextCompat.getDrawable(context, R.drawable.btn_unchecked);
        playIcon = ContextCompat.getDrawable(context, R.drawable.ic_play);
        audioIcon = ContextCompat.getDrawable(context, R.drawable.ic_audio);
        // The protect hint is enabled only while the launch count is 0 or 1.
        showProtectHint = new AppSettings(context).getLaunchTimes().getOr(0) < 2;
    }

    @Override
    public long getItemId(int position) {
        // GalleryItem does not override hashCode, so the id is the object's identity hash and does
        // not come from its path.
        return images.get(position).hashCode();
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup view, int type) {
        // Header rows get only the select-group link listener, while tiles get the lock, check and
        // open listeners.
        if (type == TYPE_HEADER) {
            View v = LayoutInflater.from(view.getContext()).inflate(R.layout.gallery_header, view, false);
            final GalleryViewHolder vh = new GalleryViewHolder(v);
            if (vh.getHeaderSwitcher() != null) {
                vh.getHeaderSwitcher().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        handleGroupClick(GalleryGridAdapter.this, v);
                    }
                });
            }
            return vh;
        } else {
            View v = LayoutInflater.from(view.getContext()).inflate(R.layout.gallery_item, view, false);
            final GalleryViewHolder vh = new GalleryViewHolder(v);
            if (vh.getLockButton() != null) {
                vh.getLockButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        handleProtectClick(GalleryGridAdapter.this, v);
                    }
                });
            }
            if (vh.getCheckButton() != null) {
                vh.getCheckButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        handleCheckClick(GalleryGridAdapter.this, v);
                    }
                });
            }
            if (vh.getThumbnail() != null) {
                vh.getThumbnail().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        handleThumbnailClick(GalleryGridAdapter.this, v);
                    }
                });
            }
            // The overlay icon and the label open the item just like the thumbnail does.
            if (vh.getVideoIcon() != null) {
                vh.getVideoIcon().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        handleThumbnailClick(GalleryGridAdapter.this, v);
                    }
                });
            }
            vh.getLabel().setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    handleThumbnailClick(GalleryGridAdapter.this, v);
                }
            });
            return vh;
        }
    }

    @Override
    public final void onBindViewHolder(GalleryViewHolder holder, int position) {
        // Positions outside the list are skipped, and any exception while binding is logged, so
        // one bad item cannot stop the list from drawing.
        if (position >= 0 && position < images.size()) {
            try {
                final GalleryItem item = images.get(position);
                if (item.isGroup()) {
                    holder.getLabel().setText(item.getDisplayName());
                    if (holder.getHeaderSwitcher() != null) {
                        if (holder.getHeaderSwitcher() != null) {
                            TextSwitcher switcher = holder.getHeaderSwitcher();
                            if (switcher != null) {
                                // setCurrentText changes the text without the switcher's fade,
                                // which only setText in toggleGroupSelection runs.
                                switcher.setCurrentText(
                                        context.getString(item.isSelected() ?
                                        R.string.gallery_unselect_group :
                                        R.string.gallery_select_group));
                            }
                        }
                        if (holder.getHeaderSwitcher() != null){
                            TextSwitcher switcher = holder.getHeaderSwitcher();
                            if (switcher != null) {
                                switcher.setTag(item);

                            }
                        }
                    }
                } else {
                    View itemView = holder.itemView;
                    // Every tile is set to the current thumbnail size, so all tiles share the size
                    // given to setThumbnailSize.
                    itemView.getLayoutParams().height = thumbnailHeight;
                    itemView = holder.itemView;
                    itemView.getLayoutParams().width = thumbnailWidth;
                    // Types 1 and 2 load a thumbnail and type 3 shows the audio icon. Any other
                    // type falls back to the display name as text.
                    if (item.getType() == 1 || item.getType() == 2) {
                        bindImageItem(holder, item);
                    } else if (item.getType() == 3) {
                        bindAudioItem(holder, item);
                    } else {
                        bindTextItem(holder, item);
                    }

                    if (holder.getLockButton() != null) {
                        holder.getLockButton().setImageDrawable(item.isLocked() ? lockedIcon : unlockedIcon);
                        holder.getLockButton().setTag(item);
                    }
                    if (holder.getCheckButton() != null) {
                        holder.getCheckButton().setImageDrawable(item.isSelected() ? checkedIcon : uncheckedIcon);
                        holder.getCheckButton().setTag(item);
                        // Locked tiles hide the check button but keep its space, so they cannot be
                        // selected from the grid.
                        holder.getCheckButton().setVisibility(item.isLocked() ? View.INVISIBLE : View.VISIBLE);
                    }
                    // Tags are set again on every bind, so the click handlers find the item this
                    // recycled holder shows now.
                    if (holder.getVideoIcon()   != null)
                        holder.getVideoIcon().setTag(item);
                    if (holder.getThumbnail() != null)
                        holder.getThumbnail().setTag(item);
                    holder.getLabel().setTag(item);
                }
            } catch (Throwable e) {
                SafeLogger.INSTANCE.logWarning("GalleryGridAdapter:onBindViewHolder", e, "");
            }
        }
    }

    @Override
    public final int getItemCount() {
        return this.images.size();
    }

    /**
     * Replaces the list reference without copying it, then redraws every row.
     */
    public final void setImages(List<GalleryItem> newImages) {
        this.images = newImages;

        notifyDataSetChanged();
    }

    @Override
    public final int getItemViewType(int position) {
        if (position >= 0 && position < this.images.size()) {
            // A position outside the list counts as a normal item instead of throwing.
            return this.images.get(position).isGroup() ? TYPE_HEADER : TYPE_ITEM;
        } else {
            return TYPE_ITEM;
        }
    }

    public final void setThumbnailSize(int width, int height) {
        // A zero width or height is ignored, and the previous size and resize options stay in
        // place.
        if (width != 0 && height != 0) {
            this.thumbnailWidth = width;
            this.thumbnailHeight = height;
            // Example: width 300 with an item margin of 8 px gives a decode width of 300 - 16 =
            // 284. The int cast truncates any fraction.
            int resizeWidth = (int) ((float) width - 2.0F * context.getResources().getDimension(R.dimen.gallery_item_margin));
            int resizeHeight = (int) ((float) height - 2.0F * context.getResources().getDimension(R.dimen.gallery_item_margin));
            this.resizeOptions = new ResizeOptions(resizeWidth, resizeHeight);
        }
    }

    /**
     * Static entry points used by the listeners wired in onCreateViewHolder. Each one forwards to
     * the matching private handler.
     */
    public static final void handleProtectClick(GalleryGridAdapter adapter, View v) {
        adapter.toggleProtection(v);
    }

    public static final void handleCheckClick(GalleryGridAdapter adapter, View v) {
        adapter.toggleSelection(v);
    }

    public static final void handleThumbnailClick(GalleryGridAdapter adapter, View v) {
        adapter.openThumbnail(v);
    }

    public static final void handleGroupClick(GalleryGridAdapter adapter, View v) {
        adapter.toggleGroupSelection(v);
    }

    public static final class Companion {

        private Companion() {

        }

        /**
         * Lets callers compare against the header view type without reaching the private constant.
         */
        public final int getHeaderType() {
            return TYPE_HEADER;
        }
    }
}
