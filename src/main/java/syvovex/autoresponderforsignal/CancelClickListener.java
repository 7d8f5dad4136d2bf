/*
 * Dialog button handler that only cancels the dialog that was clicked; the stored MainActivity is
 * never read in onClick.
 */
package syvovex.autoresponderforsignal;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    CancelClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
