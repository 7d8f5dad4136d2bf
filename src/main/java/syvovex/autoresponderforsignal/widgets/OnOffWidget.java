/*
 * Home-screen widget that shows whether the auto-responder is active and toggles it on tap. The
 * status counts as on only when no "paused" file exists in the app's files directory and the app's
 * package appears among the enabled notification listeners. updateWidget draws the matching text
 * and image and sets the tap to send a broadcast back to this provider with enableAction or
 * disableAction. onReceive turns those actions into AutoResponderUtils.resume or pause, and opens
 * notification-access settings when access is missing.
 */
package syvovex.autoresponderforsignal.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import syvovex.autoresponderforsignal.MainActivity;
import syvovex.autoresponderforsignal.R;

import app.selterix.AutoResponderUtils;

/**
 * Widget to toggle switch on/off
 */

public class OnOffWidget extends AppWidgetProvider {
	private static PendingIntent createPendingIntent(Context context, String action) {
		// Both actions target this same class with request code 0; the differing action strings
		// keep the two PendingIntents distinct.
		Intent intent = new Intent(context, OnOffWidget.class);
		intent.setAction(action);
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent
				.FLAG_IMMUTABLE);
	}

	static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews remoteViews;
		PendingIntent pendingIntent;
		boolean isStatusOn = false;
		try {
			// If the secure-setting lookup throws or returns null, the exception is caught and the
			// widget is drawn as off.
			isStatusOn = !context.getFileStreamPath("paused").exists() && Settings.Secure.getString(context.getApplicationContext().getContentResolver(), "enabled_notification_listeners").contains(context.getApplicationContext().getPackageName());
		} catch (Exception e) {
			Log.d("OnOffWidget", "Notification access not supported on this phone?");
		}

		remoteViews = new RemoteViews(context.getPackageName(), R.layout.on_off_widget);
		if (isStatusOn) { //Update the virtual switch picture and text to show that its ON
			remoteViews.setTextViewText(R.id.widget_text, context.getString(R.string.on));
			remoteViews.setImageViewResource(R.id.widget_robot, R.drawable.robot_widget_on);
			pendingIntent = createPendingIntent(context, "disableAction");
		} else {
			remoteViews.setTextViewText(R.id.widget_text, context.getString(R.string.off));
			remoteViews.setImageViewResource(R.id.widget_robot, R.drawable.robot_widget_off);
			pendingIntent = createPendingIntent(context, "enableAction");
		}
		remoteViews.setOnClickPendingIntent(android.R.id.background, pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

	@Override
	public void onDisabled(Context context) {
		// Empty
	}

	@Override
	public void onEnabled(Context context) {
		// Empty
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		try {
			if (intent.getAction().equals("enableAction")) {
				// Resuming happens only once notification access is granted. Otherwise the
				// settings screen opens and the code falls through to pause, so the responder
				// stays paused.
				if (Settings.Secure.getString(context.getApplicationContext().getContentResolver(), "enabled_notification_listeners").contains(context.getApplicationContext().getPackageName())) {
					AutoResponderUtils.resume(context);
					return;
				}
				try {
					context.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, context.getString(R.string.could_not_find_setting), Toast.LENGTH_LONG).show();
				}
			} else if (!intent.getAction().equals("disableAction")) {
				// Any other broadcast, such as the standard widget updates already handled by
				// super, ends here.
				return;
			}
			AutoResponderUtils.pause(context);
		} catch (Exception e) {
			Log.d("OnOffWidget", "enableAction or disableAction throwing exception.", e);
			// Any exception in the handling above, including one from a null action, opens
			// MainActivity instead.
			context.startActivity(new Intent(context.getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (final int appWidgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, appWidgetId);
		}
	}
}
