/*
 * Quick Settings tile that pauses or resumes the autoresponder. A tap while inactive first checks
 * that the app has notification listener access; without it the tile opens the listener settings
 * and keeps the responder paused, otherwise it flips state and broadcasts the new paused flag.
 * onStartListening sets the tile from a "paused" file and the listener check.
 */
package syvovex.autoresponderforsignal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import app.selterix.AutoResponderUtils;

@RequiresApi(api = Build.VERSION_CODES.N)
public class TileService extends android.service.quicksettings.TileService {

    /**
     * Broadcast only within this package on "<package>.updateui", so the app's own screens can
     * refresh their paused state.
     */
    private void notifyPausedChanged(boolean isPaused) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context.getPackageName() + ".updateui");
        intent.setPackage(context.getPackageName());
        intent.putExtra("paused", isPaused);
        context.sendBroadcast(intent);
    }

    @Override
    public void onClick() {
        Tile tile = getQsTile();
        try {
            // The listener check runs only when turning the tile on; turning it off never needs
            // access.
            if (tile.getState() == Tile.STATE_INACTIVE &&
                    !Settings.Secure.getString(getApplicationContext().getContentResolver(), "enabled_notification_listeners")
                            .contains(getApplicationContext().getPackageName())) {
                try {
                    // From API 34 the tile opens activities through a PendingIntent; earlier
                    // versions use the Intent overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        startActivityAndCollapse(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    } else {
                        //noinspection deprecation
                        startActivityAndCollapse(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(this, getString(R.string.could_not_find_setting), Toast.LENGTH_LONG).show();
                }
                // Stays paused because the responder cannot work until access is granted; the tile
                // state is left unchanged.
                AutoResponderUtils.pause(this);
            } else {
                if (tile.getState() == Tile.STATE_INACTIVE) {
                    tile.setState(Tile.STATE_ACTIVE);
                    AutoResponderUtils.resume(this);
                    notifyPausedChanged(false);
                } else {
                    tile.setState(Tile.STATE_INACTIVE);
                    AutoResponderUtils.pause(this);
                    notifyPausedChanged(true);
                }
            }
        } catch (Exception ex) {
            Log.d("TileService", "onClick throwing exception.", ex);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startActivityAndCollapse(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } else {
                //noinspection deprecation
                startActivityAndCollapse(new Intent(getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

        if (tile != null) {
            tile.updateTile();
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        Tile tile = getQsTile();
        try {
            // Shown as inactive when the "paused" file exists in the app's files folder or when
            // listener access is missing, so the tile never reads active while the responder
            // cannot run.
            if (getApplicationContext().getFileStreamPath("paused").exists() || !Settings.Secure.getString(getApplicationContext().getContentResolver(), "enabled_notification_listeners").contains(getApplicationContext().getPackageName())) {
                tile.setState(Tile.STATE_INACTIVE);
            } else {
                tile.setState(Tile.STATE_ACTIVE);
            }
            tile.updateTile();
        } catch (Exception e) {
            Log.d("TileService", "Notification access not supported on this phone?");
            try {
                tile.setState(Tile.STATE_INACTIVE);
                tile.updateTile();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
