package activities;

import android.app.Activity;

/**
 * Base of the plug-in edit screens that the host opens. A plain framework Activity, so that
 * getActionBar() works with the framework theme these screens use; each screen sets its own
 * result.
 */
public abstract class BaseTaskerActivity extends Activity {
}
