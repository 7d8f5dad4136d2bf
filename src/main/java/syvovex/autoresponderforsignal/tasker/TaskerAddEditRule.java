/*
 * Builds the plug-in's rule form at run time from one table of Field entries, each tying a result
 * extra to a rules column and a widget kind. onCreate makes one widget per entry in table order,
 * fills them from the stored row in edit mode, and wires the save button. loadRule and
 * returnFields both walk the same list, so its order is both the query's column order and the
 * order in which extras are written. Each Field keeps its widget in view: createView sets it, and
 * loadRule, selectValue and valueOf read it, so createView must have run for every field first.
 */
package syvovex.autoresponderforsignal.tasker;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import database.DatabaseHelper;
import syvovex.autoresponderforsignal.R;

/**
 * Form for a rule that the plug-in action adds or edits. It saves nothing: the fields go back to
 * EditActivityAction as String extras, which put them in the bundle that the host fires later.
 * For "edit_rule" the rule with the int extra "id" is loaded first, and "id" is returned as a
 * String.
 */
public class TaskerAddEditRule extends AppCompatActivity {

    /**
     * TEXT is a single-line box and MULTILINE a multi-line box that must not be left empty. FLAG
     * is a checkbox returned as "1" or "0". For CHOICE, the spinner position indexes values.
     */
    private static final int TEXT = 0, MULTILINE = 1, FLAG = 2, CHOICE = 3;

    /** A form field: result extra, rules column, kind, label and, for choices, the stored values. */
    private static final class Field {
        /**
         * key and column can differ. For example, the extra multiple_answers is read from the
         * column multiple_replies, and time from specific_times.
         */
        final String key, column;
        final int kind, label;
        /**
         * choiceLabels is a string-array resource id. It is 0 for every non-choice field and is
         * only read for CHOICE.
         */
        final int choiceLabels;
        /**
         * values is copied into an ArrayList because selectValue appends to it; the fixed-size
         * list from Arrays.asList would throw on add.
         */
        final List<String> values;
        View view;

        Field(String key, String column, int kind, int label) {
            this(key, column, kind, label, 0);
        }

        Field(String key, String column, int kind, int label, int choiceLabels, String... values) {
            this.key = key;
            this.column = column;
            this.kind = kind;
            this.label = label;
            this.choiceLabels = choiceLabels;
            this.values = new ArrayList<>(Arrays.asList(values));
        }
    }

    /**
     * valueOf maps a spinner position straight into values, so each label array must list the same
     * choices in the same order and must not be longer than them. For pause_type, position 0
     * stores the empty string.
     */
    private final List<Field> fields = Arrays.asList(
        new Field("received_message", "received_message", MULTILINE, R.string.tasker_field_received_message),
        new Field("reply_message", "reply_message", MULTILINE, R.string.tasker_field_reply_message),
        new Field("pattern_matching", "pattern_matching", CHOICE, R.string.tasker_field_pattern_matching, R.array.tasker_pattern_matching_labels,
            "none", "normal", "similar", "expert", "welcome"),
        new Field("multiple_answers", "multiple_replies", CHOICE, R.string.tasker_field_multiple_answers, R.array.tasker_multiple_answers_labels,
            "single", "all", "random", "gpt3", "dialogflow2", "webhook", "tasker"),
        new Field("recipients", "recipients", CHOICE, R.string.tasker_field_recipients, R.array.tasker_recipients_labels, "b", "c", "g"),
        new Field("specific_contacts", "contacts", TEXT, R.string.tasker_field_specific_contacts),
        new Field("ignored_contacts", "ignored_contacts", TEXT, R.string.tasker_field_ignored_contacts),
        new Field("time", "specific_times", FLAG, R.string.tasker_field_time),
        new Field("mo", "monday", TEXT, R.string.tasker_field_mo),
        new Field("tu", "tuesday", TEXT, R.string.tasker_field_tu),
        new Field("we", "wednesday", TEXT, R.string.tasker_field_we),
        new Field("th", "thursday", TEXT, R.string.tasker_field_th),
        new Field("fr", "friday", TEXT, R.string.tasker_field_fr),
        new Field("sa", "saturday", TEXT, R.string.tasker_field_sa),
        new Field("su", "sunday", TEXT, R.string.tasker_field_su),
        new Field("reply_delay", "reply_delay", TEXT, R.string.tasker_field_reply_delay),
        new Field("reply_delay_max", "reply_delay_max", TEXT, R.string.tasker_field_reply_delay_max),
        new Field("multiple_reply_delay", "multiple_reply_delay", TEXT, R.string.tasker_field_multiple_reply_delay),
        new Field("multiple_reply_delay_max", "multiple_reply_delay_max", TEXT, R.string.tasker_field_multiple_reply_delay_max),
        new Field("pause_type", "pause_type", CHOICE, R.string.tasker_field_pause_type, R.array.tasker_pause_type_labels,
            "", "seconds", "minutes", "hours", "days", "messages"),
        new Field("pause_value", "pause_value", TEXT, R.string.tasker_field_pause_value),
        new Field("req_screen_off", "req_screen_off", FLAG, R.string.tasker_field_req_screen_off),
        new Field("req_charging", "req_charging", FLAG, R.string.tasker_field_req_charging),
        new Field("req_silent", "req_silent", FLAG, R.string.tasker_field_req_silent),
        new Field("req_do_not_disturb", "req_do_not_disturb", FLAG, R.string.tasker_field_req_do_not_disturb),
        new Field("req_car_mode", "req_car_mode", FLAG, R.string.tasker_field_req_car_mode),
        new Field("prev_rule_timeout", "prev_rule_timeout", TEXT, R.string.tasker_field_prev_rule_timeout),
        new Field("priority_notification", "priority_alert", FLAG, R.string.tasker_field_priority_notification),
        new Field("probability", "probability", TEXT, R.string.tasker_field_probability)
    );

    private boolean editMode;
    private int ruleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tasker_add_edit_rule);

        // Any other value, including a missing extra, opens the form in add mode.
        editMode = "edit_rule".equals(getIntent().getStringExtra("data"));
        // Defaults to 0 when absent; it is only used in edit mode, for the query and for the
        // returned "id".
        ruleId = getIntent().getIntExtra("id", 0);
        setTitle(editMode ? R.string.tasker_edit_rule : R.string.tasker_add_rule);

        LinearLayout form = findViewById(R.id.tasker_rule_form);
        for (Field field : fields) {
            form.addView(createView(field));
        }
        // Runs after every widget exists, because loadRule writes into field.view.
        if (editMode) {
            loadRule();
        }

        findViewById(R.id.tasker_rule_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnFields();
            }
        });
    }

    /**
     * A FLAG becomes a bare checkbox that shows the label as its own text. Every other kind is a
     * vertical row with a label above its spinner or text box.
     */
    private View createView(Field field) {
        if (field.kind == FLAG) {
            CheckBox box = new CheckBox(this);
            box.setText(field.label);
            field.view = box;
            return box;
        }
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        TextView label = new TextView(this);
        label.setText(field.label);
        row.addView(label);
        if (field.kind == CHOICE) {
            Spinner spinner = new Spinner(this);
            // The labels are copied into a growable list because the adapter's add, used by
            // selectValue, throws on an adapter backed by a fixed-size list.
            spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new ArrayList<>(Arrays.asList(getResources().getStringArray(field.choiceLabels)))));
            field.view = spinner;
        } else {
            EditText text = new EditText(this);
            // Suggestions are turned off for every text field; the multi-line flag is added only
            // for MULTILINE.
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | (field.kind == MULTILINE ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
            field.view = text;
        }
        row.addView(field.view);
        return row;
    }

    /** Fills the form from the stored rule. */
    private void loadRule() {
        // Column i is taken from field i, so cursor index i in the loop below reads that same
        // field.
        String[] columns = new String[fields.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = fields.get(i).column;
        }
        Cursor cursor = DatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase()
            .query("rules", columns, "_id = ?", new String[]{Integer.toString(ruleId)}, null, null, null);
        try {
            // If no row has this id, the form stays blank, but saving still returns the requested
            // id.
            if (!cursor.moveToFirst()) return;
            for (int i = 0; i < columns.length; i++) {
                Field field = fields.get(i);
                // A SQL NULL becomes the empty string, and numeric columns come back as text, for
                // example "1".
                String value = cursor.isNull(i) ? "" : cursor.getString(i);
                // A flag is checked unless its value is empty or exactly "0", so "1" and "2" both
                // tick the box.
                if (field.kind == FLAG) {
                    ((CheckBox) field.view).setChecked(!value.isEmpty() && !value.equals("0"));
                } else if (field.kind == CHOICE) {
                    selectValue(field, value);
                } else {
                    ((EditText) field.view).setText(value);
                }
            }
        } finally {
            cursor.close();
        }
    }

    @SuppressWarnings("unchecked")
    private void selectValue(Field field, String value) {
        Spinner spinner = (Spinner) field.view;
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();
        // The match is exact and case-sensitive. A NULL read as "" matches position 0 for
        // pause_type, but for other choices it is appended as a blank item.
        int index = field.values.indexOf(value);
        if (index < 0) {
            // a value this form does not list (for example an older reply mode) is kept as it is
            field.values.add(value);
            // Growing the adapter alongside values keeps their positions aligned. The new item
            // shows the raw stored value, since it has no label.
            adapter.add(value);
            index = field.values.size() - 1;
        }
        spinner.setSelection(index);
    }

    private String valueOf(Field field) {
        if (field.kind == FLAG) {
            // Returns "1" or "0" however the stored column held the flag, so "2" comes back as
            // "1".
            return ((CheckBox) field.view).isChecked() ? "1" : "0";
        }
        if (field.kind == CHOICE) {
            int selected = ((Spinner) field.view).getSelectedItemPosition();
            // The position is -1 only when nothing is selected, such as an empty adapter, and then
            // "" is returned.
            return selected < 0 ? "" : field.values.get(selected);
        }
        // The text is trimmed, so input made only of spaces counts as empty for the required
        // check.
        return ((EditText) field.view).getText().toString().trim();
    }

    private void returnFields() {
        Intent result = new Intent();
        // The loop goes on after the first empty message, so both message boxes get their own
        // error at once.
        boolean missing = false;
        for (Field field : fields) {
            String value = valueOf(field);
            // a rule needs both the received and the reply message
            if (value.isEmpty() && field.kind == MULTILINE) {
                ((EditText) field.view).setError(getString(R.string.tasker_field_required));
                missing = true;
            }
            result.putExtra(field.key, value);
        }
        // Nothing is returned and the activity stays open so the user can fill in the missing
        // fields.
        if (missing) return;
        if (editMode) {
            // The id and position go back as strings; the position extra defaults to 0 when it was
            // not passed in.
            result.putExtra("id", Integer.toString(ruleId));
            result.putExtra("position", Integer.toString(getIntent().getIntExtra("position", 0)));
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
