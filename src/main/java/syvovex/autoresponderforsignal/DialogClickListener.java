/*
 * Click handler that asks MainActivity to add a new rule only when its dialog is null or not
 * showing, so a repeated tap opens no second dialog.
 */
package syvovex.autoresponderforsignal;

import android.view.View;

class DialogClickListener implements View.OnClickListener {
    final MainActivity mainActivity;

    DialogClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(View v) {
        if (mainActivity.dialog == null || !mainActivity.dialog.isShowing()) {
            mainActivity.addNewRule();
        }
    }
}
