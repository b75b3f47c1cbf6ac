package com.taltezo.msgcleanerlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.NotNull;

import j.a.a.d.c_2;
import j.a.a.d.d_2;
import j.a.a.d.e_2;
import j.a.a.d.f_2;
import j.a.a.d.g_2;
import j.a.a.d.h_2;
import j.a.a.d.i_2;
import j.a.a.d.k;
import j.a.a.d.l;
import j.a.a.d.m;

/**
 * Each getter below pairs a key string with the default returned when nothing is stored. The
 * editor methods must use the same strings so that writes land where reads look.
 */
public final class AppSettings extends k {
    public AppSettings(@NonNull final Context context) {
        super(PreferenceManager.getDefaultSharedPreferences(context));
    }

    @NonNull
    public AppSettings.SettingsEditor getEditor() {
        // A new editor is created on every call. Writes from separate editors are not batched
        // together.
        return new AppSettings.SettingsEditor(this.a());
    }

    public final i_2 getLastBgTime() {
        return this.a("lastBgTime", 0L);
    }

    public final i_2 getLastClearedSizeInBg() {
        return this.a("lastClearedSizeInBg", 0L);
    }

    public final d_2 getDoNotAskDeletion() {
        return this.a("doNotAskDeletion", false);
    }

    public final m getLockedFiles() {
        return this.a("lockedFiles", "");
    }

    public final g_2 getGalleryFileType() {
        return this.a("galleryFileType", 0);
    }

    public final m getMediaPath() {
        return this.a("mediaPath", "");
    }

    public final i_2 getLastPurchaseCheckDate() {
        return this.a("lastPurchaseCheckDate", 0L);
    }

    @NotNull
    public final i_2 getFeedbackAskLastDate() {
        return this.a("feedbackAskLastDate", 0L);
    }

    @NotNull
    public final d_2 getFeedbackCanceled() {
        return this.a("feedbackCanceled", false);
    }

    @NotNull
    public final d_2 getFeedbackDone() {
        return this.a("feedbackDone", false);
    }

    public final d_2 getShowPersonalizedAds() {
        return this.a("showPersonalizedAds", true);
    }

    public final d_2 isFullVersion() {
        return this.a("isFullVersion", false);
    }

    @NotNull
    public final g_2 getLaunchTimes() {
        return this.a("launchTimes", 0);
    }

    @NotNull
    public final g_2 getClearTimesInUi() {
        return this.a("clearTimesInUi", 0);
    }

    @NotNull
    public final i_2 getTotalClearedSizeInUi() {
        return this.a("totalClearedSizeInUi", 0L);
    }

    @NotNull
    public final g_2 getClearTimesInBg() {
        return this.a("clearTimesInBg", 0);
    }

    @NotNull
    public final i_2 getTotalClearedSizeInBg() {
        return this.a("totalClearedSizeInBg", 0L);
    }

    public final g_2 getStorePeriod() {
        // Default 2 is the same id that ClearPeriods.getLabel falls back to for unknown periods.
        return this.a("storePeriod", 2);
    }

    @NotNull
    public final g_2 getGallerySortBy() {
        return this.a("gallerySortBy", 0);
    }

    public final m getBackupPath() {
        return this.a("backupPath", "");
    }

    public final d_2 getAutoMediaPath() {
        // Unlike most flags here this defaults to true, as does showPersonalizedAds.
        return this.a("autoMediaPath", true);
    }

    public final d_2 getFabClicked() {
        return this.a("fabClicked", false);
    }

    /**
     * Key accessors are typed by value kind and return this editor type, which lets StatsRecorder
     * chain several keys in one expression.
     */
    public static final class SettingsEditor extends e_2<SettingsEditor> {
        SettingsEditor(@NonNull SharedPreferences editor) {
            super(editor);
        }

        public final h_2<SettingsEditor> lastBgTimeKey() {
            return this.c("lastBgTime");
        }

        public final h_2<SettingsEditor> lastClearedSizeInBgKey() {
            return this.c("lastClearedSizeInBg");
        }

        public final c_2<SettingsEditor> doNotAskDeletionKey() {
            return this.a("doNotAskDeletion");
        }

        public final l<SettingsEditor> lockedFilesKey() {
            return this.d("lockedFiles");
        }

        public final h_2<SettingsEditor> lastPurchaseCheckDateKey() {
            return this.c("lastPurchaseCheckDate");
        }

        @NotNull
        public final h_2<SettingsEditor> feedbackAskLastDateKey() {
            return this.c("feedbackAskLastDate");
        }

        public final c_2<SettingsEditor> isFullVersionKey() {
            return this.a("isFullVersion");
        }

        public final c_2<SettingsEditor> showPersonalizedAdsKey() {
            return this.a("showPersonalizedAds");
        }

        @NotNull
        public final f_2<SettingsEditor> clearTimesInUiKey() {
            return this.b("clearTimesInUi");
        }

        @NotNull
        public final h_2<SettingsEditor> totalClearedSizeInUiKey() {
            return this.c("totalClearedSizeInUi");
        }

        @NotNull
        public final f_2<SettingsEditor> clearTimesInBgKey() {
            return this.b("clearTimesInBg");
        }

        @NotNull
        public final h_2<SettingsEditor> totalClearedSizeInBgKey() {
            return this.c("totalClearedSizeInBg");
        }

        @NotNull
        public final f_2<SettingsEditor> storePeriodKey() {
            return this.b("storePeriod");
        }

        @NotNull
        public final f_2<SettingsEditor> gallerySortByKey() {
            return this.b("gallerySortBy");
        }

        @NotNull
        public final f_2<SettingsEditor> galleryFileTypeKey() {
            return this.b("galleryFileType");
        }

        @NotNull
        public final c_2<SettingsEditor> fabClickedKey() {
            return this.a("fabClicked");
        }
    }
}
