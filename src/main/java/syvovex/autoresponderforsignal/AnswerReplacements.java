package syvovex.autoresponderforsignal;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import database.DatabaseHelper;

/**
 * Lists the rows of answer_replacements by order_id as "%name%" over their replacement. The add
 * button and a tap on a row open AnswerReplacementsEdit; the list is read again when it returns.
 */
public class AnswerReplacements extends AppCompatActivity {
    private static final int ADD_REPLACEMENT = 1;
    private static final int EDIT_REPLACEMENT = 2;

    private SQLiteDatabase database;
    private ListView listView;
    private final List<Integer> ids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_replacements);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.answer_replacements);
        database = DatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
        listView = findViewById(R.id.answer_replacements_list);
        listView.setEmptyView(findViewById(R.id.answer_replacements_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AnswerReplacements.this, AnswerReplacementsEdit.class);
                intent.putExtra("id", ids.get(position));
                intent.putExtra("position", position);
                startActivityForResult(intent, EDIT_REPLACEMENT);
            }
        });
        FloatingActionButton fab = findViewById(R.id.fab_add_replacement);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(AnswerReplacements.this, AnswerReplacementsEdit.class), ADD_REPLACEMENT);
            }
        });
        loadReplacements();
    }

    private void loadReplacements() {
        ids.clear();
        List<Map<String, String>> rows = new ArrayList<>();
        Cursor cursor = database.query("answer_replacements", new String[]{"_id", "name", "replacement"}, null, null, null, null, "order_id");
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
            Map<String, String> row = new HashMap<>();
            row.put("name", "%" + cursor.getString(1) + "%");
            row.put("replacement", cursor.getString(2));
            rows.add(row);
        }
        cursor.close();
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "replacement"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            loadReplacements();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
