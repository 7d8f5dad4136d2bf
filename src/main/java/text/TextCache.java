package text;

import android.content.Context;

import database.DatabaseHelper;

/**
 * Started once per service life for premium users (NotificationReceiver.initCache): opens the
 * shared rules database ahead of the first notification, so the engine's first lookup does not
 * pay for opening it.
 */
public class TextCache {

    public TextCache(Context context) {
        DatabaseHelper.getInstance(context).getReadableDatabase();
    }
}
