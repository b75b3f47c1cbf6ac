/*
 * Extends AboutActivity to create its settings, inflate the about layout and fill its five text
 * view fields from that layout. During onCreate a private OnViewChangedNotifier is swapped in so
 * that init_ registers this activity as its listener, and the previous notifier is restored
 * afterwards. Every setContentView overload then notifies that private notifier, which calls
 * onViewChanged to bind the views and run populateViews. IntentBuilder starts the activity from a
 * support fragment, a platform fragment or any context.
 */
package com.taltezo.msgcleanerlib;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AboutActivity_ extends AboutActivity
    implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier onViewChangedNotifier_ =
      new OnViewChangedNotifier();

  /**
   * Returns a builder whose intent targets AboutActivity_ rather than the base class, so the view
   * binding in this class runs.
   */
  public static IntentBuilder intentBuilder(Context context) {
    return new IntentBuilder(context);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The swap must bracket init_ so registerOnViewChangedListener attaches this activity to its
    // own notifier; afterwards the previously active notifier is put back for later registrations.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Inflating the layout here fires notifyViewChanged, so the view fields are bound and
    // populateViews runs before onCreate returns.
    setContentView(R.layout.activity_about);
  }

  @Override
  public void setContentView(int layoutResID) {
    // The base content is set first so the inflated views exist before listeners look them up.
    super.setContentView(layoutResID);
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
    // Settings are created before super.onCreate, so AboutActivity can already use them there.
    settings = new AppSettings(this);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    viewVersion = ((TextView) hasViews.internalFindViewById(R.id.about_version));
    viewText = ((TextView) hasViews.internalFindViewById(R.id.about_text));
    viewRate = ((TextView) hasViews.internalFindViewById(R.id.about_ratethis));
    viewStat = ((TextView) hasViews.internalFindViewById(R.id.about_stat));
    viewNotice = ((TextView) hasViews.internalFindViewById(R.id.about_notice));
    // populateViews runs only after all five view fields are assigned; a missing id leaves its field
    // null.
    populateViews();
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  public static class IntentBuilder extends ActivityIntentBuilder<IntentBuilder> {

    private Fragment fragment_;
    private androidx.fragment.app.Fragment supportFragment_;

    public IntentBuilder(Context context) {
      super(context, AboutActivity_.class);
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // A support fragment takes precedence over a platform fragment, and either over the context,
      // so the result is delivered to that fragment; the support fragment path passes no options
      // bundle.
      if (supportFragment_ != null) {
        supportFragment_.startActivityForResult(intent, requestCode);
      } else if (fragment_ != null) {
        fragment_.startActivityForResult(intent, requestCode, lastOptions);
      } else {
        // Only an Activity can receive a result; any other context just starts the activity, so
        // requestCode is dropped.
        if (context instanceof Activity) {
          ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
        } else {
          context.startActivity(intent, lastOptions);
        }
      }
      return new PostActivityStarter(context);
    }

  }

}
