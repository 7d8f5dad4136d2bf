// Stand-in for com.wafflecopter.multicontactpicker.MultiContactPicker of the multi-contact picker library
// (com.github.broakenmedia:MultiContactPicker), which is not served here. The builder starts
// MultiContactPickerActivity for a result; obtainResult reads the contacts chosen there.
package com.wafflecopter.multicontactpicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

public class MultiContactPicker {
    static final String EXTRA_THEME = "theme";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_RESULT = "extra_result_selection";

    public static ArrayList<ContactResult> obtainResult(Intent data) {
        ArrayList<ContactResult> results = new ArrayList<>();
        ArrayList<String> names = data == null ? null : data.getStringArrayListExtra(EXTRA_RESULT);
        if (names != null) {
            for (String name : names) results.add(new ContactResult(name));
        }
        return results;
    }

    public static class Builder {
        private final Activity activity;
        private int theme;
        private String title;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder theme(int theme) {
            this.theme = theme;
            return this;
        }

        /**
         * Ignored in this stub; the library colors its fast-scroll handle with it.
         */
        public Builder handleColor(int color) {
            return this;
        }

        public Builder bubbleColor(int color) {
            return this;
        }

        public Builder setTitleText(String title) {
            this.title = title;
            return this;
        }

        /**
         * Ignored in this stub, unlike the library, which can list only contacts having that
         * column.
         */
        public Builder limitToColumn(LimitColumn column) {
            return this;
        }

        public void showPickerForResult(int requestCode) {
            Intent intent = new Intent(activity, MultiContactPickerActivity.class);
            intent.putExtra(EXTRA_THEME, theme);
            intent.putExtra(EXTRA_TITLE, title);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
