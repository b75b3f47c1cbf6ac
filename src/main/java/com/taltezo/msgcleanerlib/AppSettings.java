/*
 * Typed access to the app's preferences, kept in the default SharedPreferences of the given
 * context through the AndroidAnnotations helper classes. Each getter on AppSettings returns a
 * field wrapper bound to one key and its default, read with get(). Writes go through getEditor(),
 * whose key methods return field editors that chain back to the same SettingsEditor, so several
 * puts can be batched and persisted with one apply(). StatsRecorder keeps its usage counters here,
 * and storePeriod holds a code understood by ClearPeriods.
 */
package com.taltezo.msgcleanerlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.NotNull;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * Reader and writer must use identical key strings; a typo on either side silently reads or writes
 * a different preference, and the reader then sees only its default.
 */
public final class AppSettings extends SharedPreferencesHelper {
    public AppSettings(@NonNull final Context context) {
        // The default shared preferences are per application, so every AppSettings built from any
        // Context of the app sees the same stored values.
        super(PreferenceManager.getDefaultSharedPreferences(context));
    }

    @NonNull
    public AppSettings.SettingsEditor getEditor() {
        // A fresh editor on each call; values put on it stay pending until apply() is called on
        // the chain, and an editor dropped without apply() writes nothing.
        return new AppSettings.SettingsEditor(this.getSharedPreferences());
    }

    public final LongPrefField getLastBgTime() {
        // Holds epoch milliseconds: StatsRecorder.recordBgClear stores new Date().getTime() here,
        // and the default 0 stands for no recorded background clear.
        return this.longField("lastBgTime", 0L);
    }

    public final LongPrefField getLastClearedSizeInBg() {
        // StatsRecorder overwrites this only when a background clear freed more than zero, so it
        // can describe an older run than lastBgTime does.
        return this.longField("lastClearedSizeInBg", 0L);
    }

    public final BooleanPrefField getDoNotAskDeletion() {
        return this.booleanField("doNotAskDeletion", false);
    }

    public final StringPrefField getLockedFiles() {
        return this.stringField("lockedFiles", "");
    }

    public final IntPrefField getGalleryFileType() {
        return this.intField("galleryFileType", 0);
    }

    public final StringPrefField getMediaPath() {
        return this.stringField("mediaPath", "");
    }

    public final LongPrefField getLastPurchaseCheckDate() {
        return this.longField("lastPurchaseCheckDate", 0L);
    }

    @NotNull
    public final LongPrefField getFeedbackAskLastDate() {
        return this.longField("feedbackAskLastDate", 0L);
    }

    @NotNull
    public final BooleanPrefField getFeedbackCanceled() {
        return this.booleanField("feedbackCanceled", false);
    }

    @NotNull
    public final BooleanPrefField getFeedbackDone() {
        return this.booleanField("feedbackDone", false);
    }

    public final BooleanPrefField getShowPersonalizedAds() {
        return this.booleanField("showPersonalizedAds", true);
    }

    public final BooleanPrefField isFullVersion() {
        return this.booleanField("isFullVersion", false);
    }

    @NotNull
    public final IntPrefField getLaunchTimes() {
        return this.intField("launchTimes", 0);
    }

    @NotNull
    public final IntPrefField getClearTimesInUi() {
        return this.intField("clearTimesInUi", 0);
    }

    @NotNull
    public final LongPrefField getTotalClearedSizeInUi() {
        return this.longField("totalClearedSizeInUi", 0L);
    }

    @NotNull
    public final IntPrefField getClearTimesInBg() {
        return this.intField("clearTimesInBg", 0);
    }

    @NotNull
    public final LongPrefField getTotalClearedSizeInBg() {
        return this.longField("totalClearedSizeInBg", 0L);
    }

    public final IntPrefField getStorePeriod() {
        // The default 2 is the one-month code in ClearPeriods, the same code its getLabel falls
        // back to for unknown values; changing one without the other splits the default filter
        // from the default label.
        return this.intField("storePeriod", 2);
    }

    @NotNull
    public final IntPrefField getGallerySortBy() {
        return this.intField("gallerySortBy", 0);
    }

    public final StringPrefField getBackupPath() {
        return this.stringField("backupPath", "");
    }

    public final BooleanPrefField getAutoMediaPath() {
        // One of two booleans here that default to true (with showPersonalizedAds), so a missing
        // key reads as enabled.
        return this.booleanField("autoMediaPath", true);
    }

    public final BooleanPrefField getFabClicked() {
        return this.booleanField("fabClicked", false);
    }

    /**
     * Write side of AppSettings: each key method returns a typed field editor whose put() returns
     * this editor, so calls chain, e.g. lastBgTimeKey().put(t).clearTimesInBgKey().put(n).apply().
     * Value types must match the readers, because SharedPreferences throws a ClassCastException
     * when, say, an int key was stored as a long.
     */
    public static final class SettingsEditor extends EditorHelper<SettingsEditor> {
        /**
         * Package-private, so instances come from AppSettings.getEditor().
         */
        SettingsEditor(@NonNull SharedPreferences editor) {
            super(editor);
        }

        public final LongPrefEditorField<SettingsEditor> lastBgTimeKey() {
            return this.longField("lastBgTime");
        }

        public final LongPrefEditorField<SettingsEditor> lastClearedSizeInBgKey() {
            return this.longField("lastClearedSizeInBg");
        }

        public final BooleanPrefEditorField<SettingsEditor> doNotAskDeletionKey() {
            return this.booleanField("doNotAskDeletion");
        }

        public final StringPrefEditorField<SettingsEditor> lockedFilesKey() {
            return this.stringField("lockedFiles");
        }

        public final LongPrefEditorField<SettingsEditor> lastPurchaseCheckDateKey() {
            return this.longField("lastPurchaseCheckDate");
        }

        @NotNull
        public final LongPrefEditorField<SettingsEditor> feedbackAskLastDateKey() {
            return this.longField("feedbackAskLastDate");
        }

        public final BooleanPrefEditorField<SettingsEditor> isFullVersionKey() {
            return this.booleanField("isFullVersion");
        }

        public final BooleanPrefEditorField<SettingsEditor> showPersonalizedAdsKey() {
            return this.booleanField("showPersonalizedAds");
        }

        @NotNull
        public final IntPrefEditorField<SettingsEditor> clearTimesInUiKey() {
            return this.intField("clearTimesInUi");
        }

        @NotNull
        public final LongPrefEditorField<SettingsEditor> totalClearedSizeInUiKey() {
            return this.longField("totalClearedSizeInUi");
        }

        @NotNull
        public final IntPrefEditorField<SettingsEditor> clearTimesInBgKey() {
            return this.intField("clearTimesInBg");
        }

        @NotNull
        public final LongPrefEditorField<SettingsEditor> totalClearedSizeInBgKey() {
            return this.longField("totalClearedSizeInBg");
        }

        @NotNull
        public final IntPrefEditorField<SettingsEditor> storePeriodKey() {
            return this.intField("storePeriod");
        }

        @NotNull
        public final IntPrefEditorField<SettingsEditor> gallerySortByKey() {
            return this.intField("gallerySortBy");
        }

        @NotNull
        public final IntPrefEditorField<SettingsEditor> galleryFileTypeKey() {
            return this.intField("galleryFileType");
        }

        @NotNull
        public final BooleanPrefEditorField<SettingsEditor> fabClickedKey() {
            return this.booleanField("fabClicked");
        }
    }
}
