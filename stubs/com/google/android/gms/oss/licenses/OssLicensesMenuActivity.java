// Stand-in for play-services-oss-licenses' OssLicensesMenuActivity (not served here): a plain activity showing its title.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OssLicensesMenuActivity extends Activity {
    private static String activityTitle;

    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityTitle != null) {
            setTitle(activityTitle);
        }
        // Only the title is shown; the library's screen lists open-source licenses.
        TextView view = new TextView(this);
        view.setText(getTitle());
        setContentView(view);
    }
}
