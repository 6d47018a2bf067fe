/*
 * Static helpers that act on remote force-update settings. When the settings apply to the current
 * jurisdiction, checkSettings caches the version and message in static fields. It then shows
 * either a mandatory or an optional update dialog, and records the state in the "FORCE_UPDATE"
 * preferences. OK opens the store in market builds; other builds download a sideload APK, and a
 * declined download reopens the dialog that asked. The static context must be set to an Activity
 * before any call, because launchUpdate casts it.
 */
package ui.main.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;

import com.valtero.BuildConfig;
import com.valtero.R;
import com.dalribex.updatechecker.UpdateChecker;
import com.dalribex.updatechecker.UpdateInfo;

import domain.jurisdiction.JurisdictionIdentifier;

import mvp.BasePresenter;

import ui.main.MainContract;

import util.ComponentOpener;
import util.Configuration;
import util.Utils;

public class UpdatesPresenter extends BasePresenter<MainContract.View>{

    /**
     * Used for dialogs, preferences and the update checker; launchUpdate casts it to Activity, so
     * an application context would not work there.
     */
    public static Context context;
    /**
     * Holds the dialog currently shown, so repeated checks do not stack a second dialog on top of
     * a visible one.
     */
    private static AlertDialog mUpdateDialog;
    /**
     * Filled by checkSettings; the sideload URL and the retry dialogs read these two fields later,
     * so checkSettings must run first.
     */
    private static String latestVersionAPK;
    private static String localizedMessage;

    public static void checkSettings(Configuration.ForceUpdateSettings forceUpdateSettings, boolean forceUpdate) {
        // With null settings or a null applicability, nothing runs and the stored flag keeps its
        // previous value.
        if (forceUpdateSettings != null && forceUpdateSettings.getApplicability() != null) {
            // Settings that do not apply to the current jurisdiction and version clear the stored flag.
            if (forceUpdateSettings.getApplicability().shouldApply(JurisdictionIdentifier.jurisdiction())) {
                UpdatesPresenter.latestVersionAPK = forceUpdateSettings.getApplicability().getLatestVersion();
                final boolean isForceUpdate = forceUpdateSettings.getApplicability().isForceUpdate();
                UpdatesPresenter.localizedMessage = forceUpdateSettings.getApplicability().getLocalizedMessage();
                SharedPreferences sharedPreferences = context.getSharedPreferences("FORCE_UPDATE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                // Three outcomes. forceUpdate plus isForceUpdate shows the mandatory dialog and
                // persists flag, version and message. forceUpdate alone shows the optional dialog
                // and leaves preferences unchanged. No forceUpdate resets the flag to false.
                if (forceUpdate) {
                    if (isForceUpdate) {
                        // The dialog is shown before the preferences are written, and apply()
                        // stores them asynchronously.
                        showObsoleteAlert(localizedMessage);
                        editor.putBoolean("isForceUpdate", true);
                        editor.putString("latestAPKVersion", latestVersionAPK);
                        editor.putString("localizedMessage", localizedMessage);
                        editor.apply();
                    } else {
                        showOptionalObsoleteAlert(localizedMessage);
                    }
                } else {
                    editor.putBoolean("isForceUpdate", false);
                    editor.apply();
                }
            } else {
                context.getSharedPreferences("FORCE_UPDATE", Context.MODE_PRIVATE).edit().putBoolean("isForceUpdate", false).apply();
            }
        }
    }

    public static void showObsoleteAlert(final String reason) {
        // A new dialog is built only when none exists or the previous one has been dismissed.
        if (mUpdateDialog == null || !mUpdateDialog.isShowing()) {
            mUpdateDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.update)
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(reason)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        // The mandatory dialog cannot be cancelled and has only this button, so
                        // the user must choose either the store or the download.
                        if (Utils.isMarketVersion(context)) {
                            ComponentOpener.openPlayStore(context);
                        } else {
                            launchUpdate(true);
                        }
                    })
                    .show();
        }
    }

    private static void showOptionalObsoleteAlert(final String reason) {
        // Same guard as the mandatory dialog; both methods share mUpdateDialog, so only one of the
        // two can be visible.
        if (mUpdateDialog == null || !mUpdateDialog.isShowing()) {
            mUpdateDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.update)
                    .setIcon(R.mipmap.ic_launcher)
                    .setMessage(reason)
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        // Unlike the mandatory dialog, this one offers a cancel button that simply
                        // dismisses it.
                        if (Utils.isMarketVersion(context)) {
                            ComponentOpener.openPlayStore(context);
                        } else {
                            launchUpdate(false);
                        }
                    })
                    .show();
        }
    }

    /**
     * isForceUpdate tells which prompt asked, so a declined download shows that prompt again.
     */
    private static void launchUpdate(final boolean isForceUpdate) {
        // The download endpoint is built from latestVersionAPK, so this must follow a
        // checkSettings call that cached a version.
        UpdateInfo updateInfo = new UpdateInfo.Builder()
                .applicationId(BuildConfig.APPLICATION_ID)
                .downloadDialogtitleRes(R.string.download_new_version_dialog_title)
                .downloadEndpoint(getCurrentVersionSideLoadURL())
                .fileProviderAuthority(BuildConfig.FILE_PROVIDER_AUTHORITY)
                .isForceUpdate(false)
                .build();

        UpdateChecker
                .Companion
                .with((Activity) context)
                .execute(updateInfo, canProceed -> {
                    // A successful download recreates the activity; otherwise the prompt that
                    // matches isForceUpdate is shown again with the cached message.
                    if (canProceed) {
                        ((Activity) context).recreate();
                    } else if (isForceUpdate) {
                        showObsoleteAlert(localizedMessage);
                    } else {
                        showOptionalObsoleteAlert(localizedMessage);
                    }
                });
    }

    private static String getCurrentVersionSideLoadURL() {
        // SIDELOAD_URL is formatted with the jurisdiction domain and the assets path, then a build
        // file name is appended. For a PRODUCT_ENTITY starting "ab" and version "2.3.1", the
        // suffix is "builds/ab-vegas-2.3.1.apk". PRODUCT_ENTITY needs at least two characters, or
        // substring throws.
        return String.format(BuildConfig.SIDELOAD_URL,
                JurisdictionIdentifier.domainFor("gamesvendor-%s.example", JurisdictionIdentifier.jurisdiction()),
                BuildConfig.ASSETS_PATH)
                .concat("builds/" + BuildConfig.PRODUCT_ENTITY.substring(0, 2) + "-vegas-" + latestVersionAPK + ".apk");
    }
}
