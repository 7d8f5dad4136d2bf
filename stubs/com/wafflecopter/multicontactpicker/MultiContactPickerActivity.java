// Stand-in for com.wafflecopter.multicontactpicker.MultiContactPickerActivity of the multi-contact picker
// library (com.github.broakenmedia:MultiContactPicker), which is not served here: lists the device's
// contacts with check boxes and returns the chosen names to MultiContactPicker.obtainResult.
package com.wafflecopter.multicontactpicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class MultiContactPickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(MultiContactPicker.EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(MultiContactPicker.EXTRA_TITLE);
        if (title != null) setTitle(title);

        final ArrayList<String> names = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME_PRIMARY}, null, null,
                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " COLLATE NOCASE");
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                if (name != null && !names.contains(name)) names.add(name);
            }
        } catch (SecurityException ignored) {
            // without the contacts permission the list stays empty
        } finally {
            if (cursor != null) cursor.close();
        }

        // A plain check-box list, without the library's search bar.
        final ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> {
            ArrayList<String> chosen = new ArrayList<>();
            SparseBooleanArray checked = list.getCheckedItemPositions();
            for (int i = 0; i < names.size(); i++) {
                if (checked.get(i)) chosen.add(names.get(i));
            }
            // Only display names come back; the library's results also carry each contact's phone
            // numbers and emails.
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(MultiContactPicker.EXTRA_RESULT, chosen));
            finish();
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }
}
