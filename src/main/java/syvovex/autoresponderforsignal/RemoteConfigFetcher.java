/*
 * Checks a remotely set version floor and, when it is above 103, blocks the main screen with a
 * dialog that cannot be cancelled. run starts fetchAndActivate on the activity's remote config.
 * The completion listener reads force_to_version whether or not the fetch succeeded, and offers
 * Update, Backup and Close buttons. The state it reads and changes lives on the MainActivity
 * passed in: remoteConfig must be set before run is called, and the views, dialog context and
 * analytics must be set by the time the fetch completes. Update and Close end the activity and log
 * an analytics event; Backup keeps the activity but empties the main list.
 */
package syvovex.autoresponderforsignal;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.selterix.AppUtils;

/**
 * Fetches remote config and, if it demands a newer build, blocks the screen with an update dialog.
 * It runs wherever mainActivity schedules this Runnable.
 */
class RemoteConfigFetcher implements Runnable {
    /**
     * The views, dialog context, config and analytics objects the fetch uses are all reached
     * through this reference. The anonymous listener captures it, so the activity stays referenced
     * until the fetch completes.
     */
    final MainActivity mainActivity;

    RemoteConfigFetcher(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Returns as soon as the fetch is started. The listener runs later on the main thread, as Play
     * services task listeners added without an executor do, which is why it can touch views
     * directly.
     */
    @Override
    public void run() {
        // The fetched values are activated, so getLong below reads them; on failure it reads
        // the values already active.
        mainActivity.remoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        // Skips everything if the activity is finishing, because the dialogs need
                        // a live activity window.
                        if (!mainActivity.isFinishing()) {
                            // Both branches test the same key against the same number; only their
                            // log lines differ.
                            if (task.isSuccessful()) {
                                // Both log lines use the tag MainActivity, so filtering logcat on
                                // that tag shows the fetch results.
                                Log.d("MainActivity", "Fetch RemoteConfig succeeded");
                                // Only values strictly above 103 force the update. A value of 103
                                // or lower, or an absent key read as 0, leaves the app usable.
                                if (mainActivity.remoteConfig.getLong("force_to_version") > 103L) {
                                    // With setCancelable(false), back presses and taps outside do
                                    // not dismiss the dialog. Clicking any of the three buttons
                                    // does dismiss it, so those buttons are the only way out.
                                    new MaterialAlertDialogBuilder(mainActivity.themedContext)
                                            .setTitle(mainActivity.getResources().getString(R.string.update_required))
                                            .setMessage(mainActivity.getResources().getString(R.string.update_required_message))
                                            .setCancelable(false)
                                            .setPositiveButton(mainActivity.getString(R.string.update), new DialogInterface.OnClickListener() {
                                                // Update opens the store, closes the activity and
                                                // then logs force_to_update_download.
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String appPackageName = mainActivity.getResources().getString(R.string.package_name);
                                                    // Opens the store listing for the package named in
                                                    // resources, then closes this activity.
                                                    AppUtils.openAppInStore(mainActivity, appPackageName);
                                                    // finish only asks for the activity to end, so the
                                                    // analytics lines after it still run in this click.
                                                    mainActivity.finish();
                                                    Bundle params = new Bundle();
                                                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "force_to_update_download");
                                                    mainActivity.analytics.logEvent("force_to_update_download", params);
                                                }
                                            })
                                            .setNeutralButton(mainActivity.getString(R.string.backup), new DialogInterface.OnClickListener() {
                                                // Backup logs no analytics event and does not call
                                                // finish, so the activity stays alive in its reduced
                                                // state until the user leaves it another way.
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Backup keeps the app open but strips the main
                                                    // screen. The rules list loses its adapter, the
                                                    // empty view, FAB and diamonds button are hidden,
                                                    // and the options menu is opened, so only menu
                                                    // actions remain reachable.
                                                    mainActivity.openOptionsMenu();
                                                    // With no adapter the list draws no rows. Painting
                                                    // it and the root view with colorPrimary gives one
                                                    // flat background.
                                                    mainActivity.rulesList.setAdapter(null);
                                                    mainActivity.rulesList.setBackgroundColor(mainActivity.getResources().getColor(R.color.colorPrimary));
                                                    mainActivity.findViewById(R.id.recycler_empty_view).setVisibility(View.GONE);
                                                    mainActivity.findViewById(R.id.background).setBackgroundColor(mainActivity.getResources().getColor(R.color.colorPrimary));
                                                    mainActivity.fab.setVisibility(View.GONE);
                                                    mainActivity.diamondsButton.setVisibility(View.GONE);
                                                    // promoDialog may never have been created, hence the
                                                    // null check before cancelling.
                                                    if (mainActivity.promoDialog != null && mainActivity.promoDialog.isShowing()) {
                                                        mainActivity.promoDialog.cancel();
                                                    }
                                                }
                                            })
                                            .setNegativeButton(mainActivity.getString(R.string.close), new DialogInterface.OnClickListener() {
                                                // Close differs from Update only in skipping the
                                                // store and logging force_to_update_close instead.
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Close exits the activity without opening the
                                                    // store.
                                                    mainActivity.finish();
                                                    Bundle params = new Bundle();
                                                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "force_to_update_close");
                                                    mainActivity.analytics.logEvent("force_to_update_close", params);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                    // Logged each time the dialog is shown, before any button is
                                    // chosen.
                                    Bundle params = new Bundle();
                                    // CONTENT_TYPE carries the same string as the event name, here
                                    // and in both button events.
                                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "force_to_update");
                                    mainActivity.analytics.logEvent("force_to_update", params);
                                }
                            } else {
                                // On a failed fetch the same check runs against the previously
                                // active values, so a forced update already in effect still blocks
                                // the app offline.
                                Log.d("MainActivity", "Fetch RemoteConfig failed");
                                // Same dialog and handlers as the success branch; keep both in
                                // step when changing either.
                                if (mainActivity.remoteConfig.getLong("force_to_version") > 103L) {
                                    // This dialog cannot be cancelled either, so an offline launch
                                    // with a stored value above 103 still offers only these three
                                    // buttons.
                                    new MaterialAlertDialogBuilder(mainActivity.themedContext)
                                            .setTitle(mainActivity.getResources().getString(R.string.update_required))
                                            .setMessage(mainActivity.getResources().getString(R.string.update_required_message))
                                            .setCancelable(false)
                                            .setPositiveButton(mainActivity.getString(R.string.update), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The store page opened is the one for whatever
                                                    // package R.string.package_name names, not
                                                    // necessarily the running package.
                                                    String appPackageName = mainActivity.getResources().getString(R.string.package_name);
                                                    AppUtils.openAppInStore(mainActivity, appPackageName);
                                                    // As in the success branch, the event below is
                                                    // logged after finish has been requested.
                                                    mainActivity.finish();
                                                    Bundle params = new Bundle();
                                                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "force_to_update_download");
                                                    mainActivity.analytics.logEvent("force_to_update_download", params);
                                                }
                                            })
                                            .setNeutralButton(mainActivity.getString(R.string.backup), new DialogInterface.OnClickListener() {
                                                // The options menu is opened before the screen is
                                                // stripped, and the dialog closes itself once this
                                                // handler returns.
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mainActivity.openOptionsMenu();
                                                    mainActivity.rulesList.setAdapter(null);
                                                    mainActivity.rulesList.setBackgroundColor(mainActivity.getResources().getColor(R.color.colorPrimary));
                                                    mainActivity.findViewById(R.id.recycler_empty_view).setVisibility(View.GONE);
                                                    mainActivity.findViewById(R.id.background).setBackgroundColor(mainActivity.getResources().getColor(R.color.colorPrimary));
                                                    mainActivity.fab.setVisibility(View.GONE);
                                                    mainActivity.diamondsButton.setVisibility(View.GONE);
                                                    // Without this cancel, a promo dialog that is still
                                                    // showing would stay over the stripped screen.
                                                    if (mainActivity.promoDialog != null && mainActivity.promoDialog.isShowing()) {
                                                        mainActivity.promoDialog.cancel();
                                                    }
                                                }
                                            })
                                            .setNegativeButton(mainActivity.getString(R.string.close), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mainActivity.finish();
                                                    Bundle params = new Bundle();
                                                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "force_to_update_close");
                                                    mainActivity.analytics.logEvent("force_to_update_close", params);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                    // Logged the same way whether the value came from a fresh
                                    // fetch or a stale one, so the event does not record which.
                                    Bundle params = new Bundle();
                                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "force_to_update");
                                    mainActivity.analytics.logEvent("force_to_update", params);
                                }
                            }
                        }
                    }
                });
    }
}
