/*
 * Extends GalleryActivity with view lookup, listener wiring and thread routing. onCreate registers
 * this object for view-change callbacks and a local receiver for event_load_done, then sets the
 * layout. Each setContentView notifies onViewChanged, which binds fields, attaches click and
 * spinner listeners and finally calls setupViews. The overridden hooks hand their super call
 * either to the main thread through UiThreadExecutor or to a worker through BackgroundExecutor, so
 * their bodies run on a fixed thread whoever calls them. The receiver is unregistered in
 * onDestroy, which ties its lifetime to the activity.
 */
package com.taltezo.msgcleanerlib.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taltezo.msgcleanerlib.R;
import com.taltezo.msgcleanerlib.FileInfo;
import com.taltezo.msgcleanerlib.MenuResourceIds;
import com.taltezo.msgcleanerlib.AppSettings;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.List;

/**
 * Lint's Registered check is suppressed here; the screen is started through GalleryIntentBuilder,
 * whose Intent targets this subclass.
 */
@SuppressLint("Registered")
public final class GalleryActivity_ extends GalleryActivity implements HasViews, OnViewChangedListener {
    /**
     * Collects this activity's view-change listener during onCreate and is notified after every
     * setContentView.
     */
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();
    private final IntentFilter filter = new IntentFilter();
    /**
     * Reloads files when a load-done event arrives. AppCacheManager sends that event with
     * sendBroadcastSync from its loader thread, so reloadFiles may run on that worker thread
     * rather than the main thread.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GalleryActivity_.this.reloadFiles();
        }
    };

    public static GalleryIntentBuilder createIntentBuilder(Context context) {
        return new GalleryIntentBuilder(context);
    }

    /**
     * Runs before super.onCreate, so settings and the receiver exist before the base onCreate
     * runs. Registration lands on viewInjector only because onCreate has made it the current
     * notifier.
     */
    private void initialize(Bundle bundle) {
        this.settings = new AppSettings(this);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        this.filter.addAction("event_load_done");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, this.filter);
    }

    @Override
    protected void initAds() {
        // Runs the base initAds on a background executor with no delay; any throwable is passed to
        // the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    GalleryActivity_.super.initAds();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void loadBannerAd() {
        // Runs inline when already on the main thread and posts to it otherwise, so the base
        // method always runs on the main thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            super.loadBannerAd();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    GalleryActivity_.super.loadBannerAd();
                }
            }, 0L);
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's expected type must match the view found by that id, or a
        // ClassCastException arises where the result is used.
        return (T) findViewById(id);
    }

    @Override
    protected void applyMetrics(final int imageSize, final int spanCount) {
        // Always posted, even from the main thread, with a 5 ms delay, so the base applyMetrics
        // runs on a later pass of the main loop.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GalleryActivity_.super.applyMetrics(imageSize, spanCount);
            }
        }, 5L);
    }

    @Override
    protected void onFileCleared(final int progress, final int total, final FileInfo file, final boolean removed) {
        // Progress updates are posted to the main thread under the id onProgress, which lets
        // UiThreadExecutor cancel pending ones by that id.
        UiThreadExecutor.runTask("onProgress", new Runnable() {
            @Override
            public void run() {
                GalleryActivity_.super.onFileCleared(progress, total, file, removed);
            }
        }, 0L);
    }

    @Override
    protected void onClearFinished(final long size) {
        // Posted to the main thread with no delay, so the base method may touch views whichever
        // thread reports the result.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GalleryActivity_.super.onClearFinished(size);
            }
        }, 0L);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Binds the view fields. An id missing from the current layout leaves its field null,
        // which is why each listener is attached only after a null check.
        this.recyclerView = (RecyclerView) hasViews.internalFindViewById(R.id.grid);
        this.bottomSheet = hasViews.internalFindViewById(R.id.bottom_sheet);
        this.sortOrderSpinner = (Spinner) hasViews.internalFindViewById(R.id.spinner_sort_order);
        this.fileTypeSpinner = (Spinner) hasViews.internalFindViewById(R.id.spinner_tile_type);
        this.commandSelectView = hasViews.internalFindViewById(R.id.command_select);
        this.commandSelectImage = (ImageView) hasViews.internalFindViewById(R.id.select_img);
        this.commandSelectText = (TextView) hasViews.internalFindViewById(R.id.select_text);
        this.modalBackdrop = hasViews.internalFindViewById(R.id.modal_backdrop);
        this.loadProgress = hasViews.internalFindViewById(R.id.gallery_load_progress);
        // These two views are used only for their click listeners and are not kept in fields.
        View commandOptions = hasViews.internalFindViewById(R.id.command_options);
        View commandDelete = hasViews.internalFindViewById(R.id.command_delete);
        if (commandOptions != null) {
            commandOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GalleryActivity_.this.onOptionsClick();
                }
            });
        }
        View view = this.modalBackdrop;
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    GalleryActivity_.this.onBottomSheetDismiss();
                }
            });
        }
        View view2 = this.commandSelectView;
        if (view2 != null) {
            view2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view3) {
                    GalleryActivity_.this.onSelectAllClick();
                }
            });
        }
        if (commandDelete != null) {
            commandDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view3) {
                    GalleryActivity_.this.onDeleteClick();
                }
            });
        }
        Spinner spinner = this.sortOrderSpinner;
        if (spinner != null) {
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view3, int position, long id) {
                    // A selection passes true and the position; onNothingSelected passes false
                    // with -1 as the no-position value.
                    GalleryActivity_.this.onSortChanged(true, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    GalleryActivity_.this.onSortChanged(false, -1);
                }
            });
        }
        Spinner spinner2 = this.fileTypeSpinner;
        if (spinner2 != null) {
            spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view3, int position, long id) {
                    GalleryActivity_.this.onFilterChanged(true, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    GalleryActivity_.this.onFilterChanged(false, -1);
                }
            });
        }
        // Called last, after every field and listener is in place.
        setupViews();
    }

    @Override
    protected void clearFilesInBackground(final List<FileInfo> list) {
        // Starts the base clearing on a background executor after a 1000 ms delay; throwables go
        // to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    GalleryActivity_.super.clearFilesInBackground(list);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void deleteFiles(final List<FileInfo> list) {
        // Posted to the main thread even when called from a worker, so the base deletion runs
        // where views can be updated.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GalleryActivity_.super.deleteFiles(list);
            }
        }, 0L);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Swaps in viewInjector so initialize registers this activity on it, then restores the
        // previous notifier after super.onCreate. setContentView comes afterwards and triggers
        // onViewChanged through viewInjector.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.viewInjector);
        initialize(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_gallery);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The gallery menu is inflated before the base method adds to or returns on it.
        getMenuInflater().inflate(MenuResourceIds.gallery, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Unregistering before the base teardown stops reloadFiles from being called on a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies viewInjector after the content changes, so onViewChanged rebinds
        // fields and listeners for the new view tree.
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

    @Override
    protected void hideLoadProgress() {
        // Posted with no delay, so hiding the progress view happens on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                GalleryActivity_.super.hideLoadProgress();
            }
        }, 0L);
    }

    /**
     * Builds Intents aimed at GalleryActivity_ and starts them from a fragment or a context.
     */
    public static class GalleryIntentBuilder extends ActivityIntentBuilder<GalleryIntentBuilder> {
        private Fragment fragment;
        private androidx.fragment.app.Fragment supportFragment;

        public GalleryIntentBuilder(Context context) {
            super(context, GalleryActivity_.class);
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
