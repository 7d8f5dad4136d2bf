/*
 * Handles the submit button of the rating dialog. It reads the stars from the dialog's rating bar
 * and closes the dialog. Four stars or more thanks the user, sets both rated flags and stores when
 * to ask again. A lower rating marks the app as rated and opens a feedback dialog whose non-blank
 * text is sent by email. Each branch logs its own event, and a final event named after the star
 * value is logged in every case.
 */
package syvovex.autoresponderforsignal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.selterix.AppUtils;

class RatingClickListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    RatingClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The clicked dialog must contain R.id.ratingBar, and the rating is read before cancel
        // closes the dialog.
        Dialog ratingDialog = (Dialog) dialog;
        RatingBar ratingBar = ratingDialog.findViewById(R.id.ratingBar);
        float rating = ratingBar.getRating();
        dialog.cancel();
        // Half-star values count: 3.5 goes to the feedback branch, and 4.0 and above to the
        // thank-you branch.
        if (rating >= 4) {
            AppUtils.showMessage(mainActivity, R.string.glad_about_review);
            mainActivity.prefsEditor.putBoolean("rated", true);
            mainActivity.prefsEditor.putBoolean("rated_sent_to_play", true);
            // Next prompt time is now plus 16 hours: 16 × 60 × 60 × 1000 = 57,600,000 ms.
            mainActivity.prefsEditor.putLong("rate_next_timestamp", System.currentTimeMillis() + 16 * 60 * 60 * 1000);
            mainActivity.prefsEditor.apply();
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ratingBar_rated");
            mainActivity.analytics.logEvent("ratingBar_rated", params);
        } else {
            // setCancelable(false) means only the two buttons close this dialog, not back presses
            // or taps outside it.
            AlertDialog feedbackDialog = new MaterialAlertDialogBuilder(mainActivity.themedContext)
                    .setView(R.layout.rate_dialog_feedback)
                    .setCancelable(false)
                    .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Dialog feedbackInputDialog = (Dialog) dialog;
                            EditText feedbackText = feedbackInputDialog.findViewById(R.id.dialog_feedback);
                            String feedback = feedbackText.getText().toString().trim();
                            // The text is trimmed, so whitespace-only input sends no email, yet
                            // the thank-you toast still shows.
                            if (!feedback.equals("")) {
                                AppUtils.sendEmail(mainActivity, new String[]{"info@mail.example"}, "AutoResponder for SGNL feedback", feedback);
                                Bundle params = new Bundle();
                                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ratingBar_feedback");
                                mainActivity.analytics.logEvent("ratingBar_feedback", params);
                            }
                            Toast.makeText(mainActivity.getApplicationContext(), R.string.thanks_for_feedback, Toast.LENGTH_SHORT).show();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).create();

            // The animation style is placed in the window attributes before show, so the dialog
            // opens with it.
            if (feedbackDialog.getWindow() != null) {
                WindowManager.LayoutParams lp = feedbackDialog.getWindow().getAttributes();
                lp.windowAnimations = R.style.DialogAnimation;
            }

            feedbackDialog.show();
            // A low rating sets only "rated"; it writes neither "rated_sent_to_play" nor a next
            // prompt time.
            mainActivity.prefsEditor.putBoolean("rated", true);
            mainActivity.prefsEditor.apply();
        }
        Bundle params = new Bundle();
        // The event name is "ratingBar_" plus the rating with its decimal separator removed, e.g.
        // 4.5 gives "ratingBar_45" and 3.0 gives "ratingBar_30".
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ratingBar_" + Float.toString(rating).replace(".", "").replace(",", ""));
        mainActivity.analytics.logEvent("ratingBar_" + Float.toString(rating).replace(".", "").replace(",", ""), params);
    }
}
