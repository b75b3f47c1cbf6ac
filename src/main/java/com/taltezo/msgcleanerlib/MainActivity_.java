/*
 * Extends MainActivity to wire its views, menu and local broadcasts and to move selected methods
 * onto the right thread. onCreate swaps in a private OnViewChangedNotifier around init_ and
 * super.onCreate, so this activity registers on it, then inflates the main layout; each
 * setContentView overload notifies that notifier, which runs onViewChanged to bind fields, attach
 * click handlers and call showScanning. init_ also registers two LocalBroadcastManager receivers,
 * removed in onDestroy. Scan, file and consent work is pushed to BackgroundExecutor, while UI
 * updates are posted to the main thread through UiThreadExecutor.
 */
package com.taltezo.msgcleanerlib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.List;

@SuppressLint("Registered")
public final class MainActivity_ extends MainActivity
    implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier onViewChangedNotifier_ =
      new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // init_ runs before super.onCreate so settings exist and both receivers are registered by the
    // time the base onCreate runs.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Inflating here triggers onViewChanged before onCreate returns, so view fields, listeners and
    // the scanning state are set up immediately.
    setContentView(R.layout.activity_main);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Listeners are notified only after the base call so the new views can be found.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  private void init_(Bundle savedInstanceState) {
    settings = new AppSettings(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // Each receiver fires only for intents whose action equals these strings: event_load_done
    // leads to reloadFilesAction, event_clear_app_cache_done to onClearCacheDone.
    loadDoneFilter.addAction("event_load_done");
    clearCacheFilter.addAction("event_clear_app_cache_done");
    // Registered during onCreate and unregistered only in onDestroy, so events reach the activity
    // for its whole lifetime, including while it is stopped.
    LocalBroadcastManager.getInstance(this).registerReceiver(loadDoneReceiver, loadDoneFilter);
    LocalBroadcastManager.getInstance(this).registerReceiver(clearCacheReceiver, clearCacheFilter);
  }

  /**
   * Field initializers run when the object is constructed, before onCreate calls init_, so both
   * filters and both receivers are non-null there even though they are declared below it.
   */
  private final IntentFilter loadDoneFilter = new IntentFilter();

  @Override
  protected void loadAds() {
    // Already on the main thread: run directly
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.loadAds();
      return;
    }
    // Off the main thread the call is posted with zero delay, so it runs later rather than before
    // loadAds returns.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        MainActivity_.super.loadAds();
      }
    }, 0);
  }

  @Override
  public void startScan() {
    // Runs the base scan on a background thread with no delay, so startScan returns at once;
    // anything thrown is handed to the default uncaught exception handler instead of being lost on
    // the worker thread.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          MainActivity_.super.startScan();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void showNoPermission() {
    // Posted even when already on the main thread, so the base method runs after the current
    // message finishes.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        MainActivity_.super.showNoPermission();
      }
    }, 0);
  }

  @Override
  public void onPermissionGranted() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        MainActivity_.super.onPermissionGranted();
      }
    }, 0);
  }

  @Override
  public void showContent() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        MainActivity_.super.showContent();
      }
    }, 0);
  }

  /**
   * Receivers are kept in fields so the same instances can be unregistered in onDestroy.
   */
  private final BroadcastReceiver loadDoneReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      reloadFilesAction();
    }
  };
  private final IntentFilter clearCacheFilter = new IntentFilter();
  private final BroadcastReceiver clearCacheReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      onClearCacheDone();
    }
  };

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  @Override
  protected void updateProgress(final int current, final int total, final FileInfo file, final boolean saved) {
    // Progress updates are tagged onProgress, unlike the other posted tasks whose id is empty; the
    // parameters are final so the posted runnable can capture them.
    UiThreadExecutor.runTask("onProgress", new Runnable() {
      @Override
      public void run() {
        MainActivity_.super.updateProgress(current, total, file, saved);
      }
    }, 0);
  }

  @Override
  protected void setTotalSize(final long totalSize) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        MainActivity_.super.setTotalSize(totalSize);
      }
    }, 0);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Each lookup returns null if the id is absent from the inflated layout; the listener blocks
    // below check for that, while the plain field assignments simply leave the field null.
    progressContainer = hasViews.internalFindViewById(R.id.stat_progress);
    mainContainer = hasViews.internalFindViewById(R.id.stat_container);
    noPermissionContainer = hasViews.internalFindViewById(R.id.stat_no_permissions);
    rowsWrapper = ((LinearLayout) hasViews.internalFindViewById(R.id.rows_wrapper));
    viewStorePeriod = ((Button) hasViews.internalFindViewById(R.id.stat_clear_type));
    viewEstimation = ((TextView) hasViews.internalFindViewById(R.id.stat_estimation));
    viewAutoClear = hasViews.internalFindViewById(R.id.stat_info_schedule);
    buttonSchedule = ((Button) hasViews.internalFindViewById(R.id.stat_button_schedule));
    buttonGallery = ((FloatingActionButton) hasViews.internalFindViewById(R.id.stat_button_gallery));
    progressMessage = ((TextView) hasViews.internalFindViewById(R.id.progress_message));
    permissionMessage = ((TextView) hasViews.internalFindViewById(R.id.permission_message));
    // These three views are needed only for their click handlers, so they stay local instead of
    // becoming fields.
    View
        view_button_ask_permissions =
        hasViews.internalFindViewById(R.id.stat_button_ask_permissions);
    View view_button_clear = hasViews.internalFindViewById(R.id.stat_button_clear);
    View view_button_unschedule = hasViews.internalFindViewById(R.id.stat_button_unschedule);
    if (view_button_ask_permissions != null) {
      view_button_ask_permissions.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          MainActivity_.this.onPermissionRequested();
        }
      });
    }
    if (view_button_clear != null) {
      view_button_clear.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          MainActivity_.this.onClearClicked();
        }
      });
    }
    if (viewStorePeriod != null) {
      viewStorePeriod.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          MainActivity_.this.showStorePeriodPicker();
        }
      });
    }
    if (buttonSchedule != null) {
      buttonSchedule.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          MainActivity_.this.onScheduleClicked();
        }
      });
    }
    if (view_button_unschedule != null) {
      view_button_unschedule.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          MainActivity_.this.onUnscheduleClicked();
        }
      });
    }
    if (buttonGallery != null) {
      buttonGallery.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          MainActivity_.this.onGalleryClicked();
        }
      });
    }
    // showScanning runs last, after every field and listener is in place, and again on each
    // setContentView call.
    showScanning();
  }

  @Override
  protected void setFiles(final List<FileInfo> files) {
    // The base setFiles runs on a background thread after a 1000 ms delay, so the caller returns
    // at once; failures go to the default uncaught exception handler.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
      @Override
      public void execute() {
        try {
          MainActivity_.super.setFiles(files);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void onFilesLoaded(final List<FileInfo> files) {
    // Posting to the main thread lets this be called from a background thread while the base
    // method still touches views on the UI thread.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        MainActivity_.super.onFilesLoaded(files);
      }
    }, 0);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The menu is inflated before the base call so the base method sees its items.
    getMenuInflater().inflate(R.menu.menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDestroy() {
    // Receivers are removed before super.onDestroy, matching their registration in init_.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(loadDoneReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(clearCacheReceiver);
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Each known item id is handled here and returns true to consume the click; any other id falls
    // through to the base handler.
    if (id == R.id.menu_feedback) {
      onFeedbackClicked();

      return true;
    }

    if (id == R.id.menu_about) {
      onAboutClicked();

      return true;
    }

    if (id == R.id.menu_clear_cache) {
      onClearCacheClicked();

      return true;
    }

    if (id == R.id.menu_more_apps) {
      onMoreAppsClicked();

      return true;
    }

    if (id == R.id.menu_memory_settings) {
      onMemorySettingsClicked();

      return true;
    }

    if (id == R.id.menu_buy) {
      onBuyClicked();

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void renderFiles() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        MainActivity_.super.renderFiles();
      }
    }, 0);
  }

  @Override
  protected void checkConsent() {
    // The consent check runs on a background thread immediately; failures go to the default
    // uncaught exception handler as in startScan.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          MainActivity_.super.checkConsent();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  protected void updateAdsState() {
    // Already on the main thread: run directly
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      super.updateAdsState();
      return;
    }
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        MainActivity_.super.updateAdsState();
      }
    }, 0);
  }

}
