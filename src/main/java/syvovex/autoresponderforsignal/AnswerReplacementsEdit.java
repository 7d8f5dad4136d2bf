/*
 * Lets the user create or edit one row of the answer_replacements table, which holds a name and
 * its replacement text. onCreate reads the intent extras. When an "id" extra is present it
 * switches to edit mode and loads that row into the two fields; otherwise the screen starts blank.
 * The floating button normalises the name and checks both fields. It then updates the row or
 * inserts a new one with the next order_id, and returns the saved values to the caller through
 * setResult. In edit mode the options menu also offers delete, which returns the id and list
 * position instead.
 */
package syvovex.autoresponderforsignal;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import app.adapters.TextArrayAdapter;
import app.selterix.AppUtils;
import app.selterix.AutoResponderUtils;
import app.selterix.BackupUtils;
import app.rules.ActionOption;

import database.DatabaseHelper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class AnswerReplacementsEdit extends AppCompatActivity {
    private EditText nameInput;
    private EditText replacementInput;
    private ImageButton addTagsButton;
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    private FloatingActionButton fab;
    /**
     * Theme wrapper shared by every dialog this screen builds, so they all use the
     * MaterialAlertDialog style.
     */
    private ContextThemeWrapper dialogContext;
    private FirebaseAnalytics analytics;
    private Menu optionsMenu;
    /**
     * Set in onCreate when the intent carries an "id" extra. It makes the save handler update
     * instead of insert, and makes the delete menu item visible.
     */
    boolean editMode = false;
    /**
     * List position handed in by the caller. It is only echoed back in the result intent so the
     * caller can find the entry to refresh or remove.
     */
    private int position = 0;
    /**
     * _id of the row being edited, 0 when creating. It is used by the load query, the update
     * filter and the delete call.
     */
    private int replacementId = 0;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_replacements_edit);
        if (getSupportActionBar() != null) {
            Drawable d = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
            getSupportActionBar().setHomeAsUpIndicator(d);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0);
        }
        // On API 27 and up, dark bar icons are requested unless the UI is in night mode. The
        // navigation bar is painted with the window background only when that theme attribute
        // resolves to a plain color rather than a drawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                case Configuration.UI_MODE_NIGHT_NO:
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                    break;
            }
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
            if(typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
                getWindow().setNavigationBarColor(typedValue.data);
        }
        fab = findViewById(R.id.fab);
        dialogContext = new ContextThemeWrapper(AnswerReplacementsEdit.this, R.style.MaterialAlertDialog);
        analytics = FirebaseAnalytics.getInstance(this);
        // The shared helper is obtained with the application context, and the writable database is
        // kept in a field for the save and delete handlers.
        dbHelper = DatabaseHelper.getInstance(this.getApplicationContext());
        database = dbHelper.getWritableDatabase();
        nameInput = findViewById(R.id.name);
        replacementInput = findViewById(R.id.replacement);
        addTagsButton = findViewById(R.id.add_tags);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Declared outside the try so the catch can close it if reading fails halfway.
            Cursor cursor = null;
            try {
                // position and id are read only in edit mode; a missing "position" extra reads as
                // 0.
                if (extras.containsKey("id")) {
                    editMode = true;
                    position = extras.getInt("position");
                    replacementId = extras.getInt("id");
                    String[] projection = new String[] { "_id", "name", "replacement" };
                    String selection = "_id = ?";
                    String[] selectionArgs = new String[]{ Integer.toString(replacementId) };
                    // If no row has this _id, moveToFirst leaves the cursor before any row and
                    // getString throws. The catch below then closes the cursor, reports that the
                    // rule does not exist and closes the screen.
                    cursor = database.query("answer_replacements", projection, selection, selectionArgs, null, null, "order_id");
                    cursor.moveToFirst();
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    String replacement = cursor.getString(cursor.getColumnIndexOrThrow("replacement"));
                    cursor.close();
                    // Stored names carry no percent signs because the save handler strips them, so
                    // they are wrapped in % again for display; a stored greeting shows as
                    // %greeting%.
                    nameInput.setText("%" + name + "%");
                    replacementInput.setText(replacement);
                }
            } catch (Exception e) {
                if (cursor != null) cursor.close();
                // Any failure while loading, such as a bad column, also ends here with the same
                // message and the screen closing.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.rule_doesnt_exist), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                finish();
            }
        }
        // Opens a dialog listing the tokens from AutoResponderUtils.getReplacementTokens; tapping
        // one inserts its value into the replacement field and closes the dialog.
        addTagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog dialog = new MaterialAlertDialogBuilder(dialogContext)
                        .setView(R.layout.list_view)
                        .setTitle(getResources().getString(R.string.answer_replacements))
                        .setCancelable(true)
                        .setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                AppUtils.openUrl(AnswerReplacementsEdit.this, "https://www.vendor.example/answer-replacements");
                            }
                        })
                        .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .create();
                dialog.show();
                // Looked up after show(), because the dialog's custom layout views exist only once
                // it has been shown.
                ListView listView = dialog.findViewById(R.id.listView);
                final ArrayList<ActionOption> replacements = AutoResponderUtils.getReplacementTokens(AnswerReplacementsEdit.this);
                TextArrayAdapter adapter = new TextArrayAdapter(getApplicationContext(), 0, replacements);
                listView.setAdapter(adapter);
                listView.setClickable(true);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Here position is the tapped list index, which shadows the field of the
                        // same name.
                        ActionOption option = replacements.get(position);
                        String value = option.getValue();
                        // Inserts at the caret instead of appending, so text after the cursor is
                        // kept.
                        replacementInput.getText().insert(replacementInput.getSelectionStart(), value);
                        dialog.cancel();
                    }
                });
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The name is lowercased, stripped of every %, trimmed, and each run of whitespace
                // becomes one underscore. For example "%My  Name %" becomes "my  name " then "my
                // name" and finally "my_name". The replacement text is only trimmed.
                String nameStr = nameInput.getText().toString();
                String replacementStr = replacementInput.getText().toString().trim();
                String filteredNameStr = nameStr.toLowerCase().replace("%", "").trim();
                filteredNameStr = filteredNameStr.replaceAll("\\s+", "_");
                boolean cancel = false;
                // Both fields are checked so both can show an error at once. Focus goes to the
                // name field first, and to the replacement field only when the name passed.
                if (filteredNameStr.isEmpty()) {
                    nameInput.setError(getResources().getString(R.string.field_required));
                    nameInput.requestFocus();
                    cancel = true;
                }
                if (replacementStr.isEmpty()) {
                    replacementInput.setError(getResources().getString(R.string.field_required));
                    if (!cancel)
                        replacementInput.requestFocus();
                }
                // Saving happens only when both normalised values are non-empty; otherwise the
                // screen stays open showing the errors.
                if (!filteredNameStr.isEmpty() && !replacementStr.isEmpty()) {
                    ContentValues values = new ContentValues();
                    values.put("name", filteredNameStr);
                    values.put("replacement", replacementStr);
                    // Update path: only name and replacement change, and order_id is left as is,
                    // so the row keeps its place in the list.
                    if (editMode) {
                        database.beginTransaction();
                        try {
                            String replacementIdStr = Integer.toString(replacementId);
                            String[] FILTER_ID_ARGS = new String[]{ replacementIdStr };
                            database.update("answer_replacements", values, "_id LIKE ?", FILTER_ID_ARGS);
                            Log.d("AnswerReplacementsEdit", "Answer replacement updated with ID: " + replacementId);
                            database.setTransactionSuccessful();
                            Intent intent = new Intent();
                            // position and id are sent back as strings, with the saved name and
                            // replacement, so the caller can refresh that entry.
                            intent.putExtra("position", Integer.toString(position));
                            intent.putExtra("id", Integer.toString(replacementId));
                            intent.putExtra("name", filteredNameStr);
                            intent.putExtra("replacement", replacementStr);
                            setResult(RESULT_OK, intent);
                        } catch (Exception e) {
                            // Ending without setTransactionSuccessful rolls the update back; the
                            // user gets a toast and the exception is rethrown.
                            database.endTransaction();
                            Toast.makeText(getApplicationContext(), "Database error! Not enough disk space? Try again to update answer replacement please.", Toast.LENGTH_LONG).show();
                            throw e;
                        }
                    } else {
                        // Insert path: the new row goes after every existing one. order_id+0 makes
                        // SQLite compare numerically, so with orders 1, 2 and 10 MAX gives 10 and
                        // the new row gets 11.0. On an empty table MAX is NULL, which the SQLite
                        // cursor reads as 0.0, so the first row gets 1.0.
                        String maxOrderIdProjection[] = new String[]{
                                "MAX(order_id+0) AS max_order_id"
                        };
                        String FILTER_CONDITION_WHERE_ARGS[] = new String[]{
                                Integer.toString(replacementId)
                        };
                        Cursor cursor = database.query("answer_replacements", maxOrderIdProjection, null, null, null, null, "order_id");
                        cursor.moveToFirst();
                        Double maxOrderId = cursor.getDouble(cursor.getColumnIndexOrThrow("max_order_id"));
                        cursor.close();
                        Log.d("max_order_id", maxOrderId.toString());
                        values.put("order_id", maxOrderId + 1);

                        database.beginTransaction();
                        try {
                            // The row id returned by insert is passed back to the caller as the
                            // "id" extra, as a string.
                            long rowId = database.insert("answer_replacements", null, values);
                            Log.d("AnswerReplacementsEdit", "Answer replacement added with ID: " + rowId);
                            database.setTransactionSuccessful();

                            Intent intent = new Intent();
                            intent.putExtra("id", Long.toString(rowId));
                            intent.putExtra("name", filteredNameStr);
                            intent.putExtra("replacement", replacementStr);
                            setResult(RESULT_OK, intent);
                        } catch (Exception e) {
                            database.endTransaction();
                            Toast.makeText(getApplicationContext(), "Database error! Not enough disk space? Try again to add answer replacement please.", Toast.LENGTH_LONG).show();
                            throw e;
                        }
                    }
                    // Closes the transaction opened by whichever branch ran; it commits because
                    // setTransactionSuccessful was reached. Finishing then delivers the result set
                    // above.
                    database.endTransaction();
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_answer_replacements_edit, menu);
        optionsMenu = menu;
        // editMode is already known here because onCreate runs before the options menu is created.
        if (editMode)
            optionsMenu.findItem(R.id.delete_answer_replacement).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_info:
                // Static help dialog built from a layout, with only an OK button.
                new MaterialAlertDialogBuilder(dialogContext)
                        .setTitle(getResources().getString(R.string.answer_replacements))
                        .setView(R.layout.answer_replacements_dialog)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();
                return true;
            case R.id.delete_answer_replacement:
                // Asks for confirmation first. On confirm, the row is removed through
                // BackupUtils.deleteReplacement and an analytics event is logged. The id and the
                // list position, under "deletePosition", are then returned so the caller can drop
                // that entry.
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(dialogContext);
                dialogBuilder.setTitle(getString(R.string.delete))
                        .setMessage(getString(R.string.r_u_sure))
                        .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                BackupUtils.deleteReplacement(database, replacementId);
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "answer_replacement_deleted");
                                analytics.logEvent("answer_replacement_deleted", bundle);
                                Intent intent = new Intent();
                                intent.putExtra("id", Integer.toString(replacementId));
                                intent.putExtra("deletePosition", Integer.toString(position));
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                        .setCancelable(true)
                        .show();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Hides the soft keyboard while the screen is paused, so it is not left showing over
        // whatever comes next.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(replacementInput.getWindowToken(), 0);
        super.onPause();
    }
}
