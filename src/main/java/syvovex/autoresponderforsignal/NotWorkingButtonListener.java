/*
 * Handles MainActivity's button for reporting that auto-reply does not work. If the user has
 * already been replied to and both free-reply remote-config flags are on, it hands off to
 * setupSelteRix and logs nothing. Otherwise it does one of three things and then logs a
 * "not_working" analytics event: it opens the NotWorking help screen, warns that auto-response is
 * off, or warns that the daily reply limit is reached.
 */
package syvovex.autoresponderforsignal;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;

class NotWorkingButtonListener implements View.OnClickListener {
    final MainActivity mainActivity;

    NotWorkingButtonListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        // All three conditions must hold; Firebase Remote Config returns false for a boolean key
        // with no value.
        if (mainActivity.hasReplied && mainActivity.remoteConfig.getBoolean("try_free_enabled") && mainActivity.remoteConfig.getBoolean("free_replies_enabled")) {
            mainActivity.setupSelteRix();
        } else {
            // Premium users skip the limit; others pass while the stored daily count is below 500,
            // so 499 passes and 500 shows the limit dialog. A missing count reads as 0.
            if (mainActivity.premium || mainActivity.prefs.getLong("reply_count_day", 0) < 500) {
                // Auto-response is on, so the help screen opens straight away with no dialog.
                if (mainActivity.enableSwitch.isChecked()) {// Auto Response enabled
                    Intent notWorking = new Intent(mainActivity.getApplicationContext(), NotWorking.class);
                    mainActivity.startActivity(notWorking);
                } else {
                    // Auto-response is off: OK only closes the dialog, while Skip still opens the
                    // help screen.
                    new MaterialAlertDialogBuilder(mainActivity.themedContext)
                            .setTitle(mainActivity.getResources().getString(R.string.action_doesnt_work))
                            .setMessage(mainActivity.getResources().getString(R.string.autoresponder_disabled))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Intent notWorking = new Intent(mainActivity.getApplicationContext(), NotWorking.class);
                                    mainActivity.startActivity(notWorking);
                                }
                            }).show();
                }
            } else {
                // Limit reached: OK opens the pro page with true, and Skip opens the help screen
                // anyway.
                new MaterialAlertDialogBuilder(mainActivity.themedContext)
                        .setTitle(mainActivity.getResources().getString(R.string.action_doesnt_work))
                        .setMessage(mainActivity.getResources().getString(R.string.daily_limit_reached_text))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                mainActivity.openProPage(true);
                            }
                        })
                        .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Intent notWorking = new Intent(mainActivity.getApplicationContext(), NotWorking.class);
                                mainActivity.startActivity(notWorking);
                            }
                        }).show();
            }
            // Logged as soon as the dialog is shown or the screen is started, whichever button the
            // user later picks.
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "not_working");
            mainActivity.analytics.logEvent("not_working", params);
        }
    }
}
