/*
 * Rating bar listener for a rating dialog: any change enables the positive button and removes the
 * negative one from the layout, so after rating the user can only submit. The stored activity goes
 * unused.
 */
package syvovex.autoresponderforsignal;

import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {
    RatingChangeListener(MainActivity mainActivity, AlertDialog dialog) {
        this.mainActivity = mainActivity;
        this.dialog = dialog;
    }

    final MainActivity mainActivity;
    final AlertDialog dialog;

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // getButton returns the buttons only once the dialog has been shown, so this listener
        // relies on a dialog already on screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
    }
}
