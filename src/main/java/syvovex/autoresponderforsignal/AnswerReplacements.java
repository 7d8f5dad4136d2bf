/*
 * Keeps two parallel lists, ids and rows, filled from answer_replacements in order_id order. A
 * row's adapter position indexes both lists, so every change must update them together.
 * loadReplacements rebuilds both lists and refreshes the adapter; it runs at creation and again
 * whenever an editor returns RESULT_OK. A drag reorders the lists in memory first and then writes
 * the new order, while a tap passes the row's _id and position to the editor.
 */
package syvovex.autoresponderforsignal;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.selterix.BackupUtils;
import database.DatabaseHelper;

/**
 * Lists the rows of answer_replacements by order_id as "%name%" over their replacement. The add
 * button and a tap on a row open AnswerReplacementsEdit; the list is read again when it returns.
 * A row dragged by its handle takes the target's place, saved through BackupUtils.swapReplacementOrder.
 */
public class AnswerReplacements extends AppCompatActivity {
    /**
     * Request codes for the two editor launches; onActivityResult does not tell them apart, and
     * either one reloads the list.
     */
    private static final int ADD_REPLACEMENT = 1;
    private static final int EDIT_REPLACEMENT = 2;

    private SQLiteDatabase database;
    private EmptyRecyclerView listView;
    /**
     * The _id of each listed row, at the same index as its entry in rows.
     */
    private final List<Integer> ids = new ArrayList<>();
    /**
     * Display text for each row, with keys "name" and "replacement", read by onBindViewHolder.
     */
    private final List<Map<String, String>> rows = new ArrayList<>();
    /**
     * Built in onCreate and used by each row's handle touch listener to start a drag.
     */
    private ItemTouchHelper itemTouchHelper;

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
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(new ReplacementAdapter());
        listView.setEmptyView(findViewById(R.id.answer_replacements_empty));
        // onDragged receives the start and end adapter positions of a drag and passes them on to
        // moveReplacement.
        itemTouchHelper = new ItemTouchHelper(new RowDragCallback(0) {
            @Override
            void onDragged(int from, int to) {
                moveReplacement(from, to);
            }
        });
        itemTouchHelper.attachToRecyclerView(listView);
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
        rows.clear();
        // The list is ordered by ascending order_id, and SQLite puts rows whose order_id is NULL
        // first.
        Cursor cursor = database.query("answer_replacements", new String[]{"_id", "name", "replacement"}, null, null, null, null, "order_id");
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
            Map<String, String> row = new HashMap<>();
            // The name is wrapped in percent signs, so a row named greeting shows as %greeting%.
            row.put("name", "%" + cursor.getString(1) + "%");
            row.put("replacement", cursor.getString(2));
            rows.add(row);
        }
        cursor.close();
        // Redraws every row, because the lists were replaced as a whole.
        listView.getAdapter().notifyDataSetChanged();
    }

    /** Saves a finished drag: the dragged replacement takes the target's place in order_id. */
    private void moveReplacement(int from, int to) {
        // The target's id is read before the lists shift. For example, with ids [5, 8, 9] and a
        // drag from 0 to 2, replacedId is 9, removing 5 leaves [8, 9], and inserting it at 2 gives
        // [8, 9, 5]; swapReplacementOrder then gets 5 and 9.
        int replacedId = ids.get(to);
        int id = ids.remove(from);
        ids.add(to, id);
        // The same remove-and-insert is applied to rows, so each display row stays aligned with
        // its id.
        rows.add(to, rows.remove(from));
        listView.getAdapter().notifyDataSetChanged();
        BackupUtils.swapReplacementOrder(database, id, replacedId);
    }

    /** Shows rows as "%name%" over the replacement, with a handle that starts a drag when touched. */
    private class ReplacementAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.answer_replacements_list_item, parent, false);
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(v) {
            };
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at tap time, so it reflects earlier drags. It is
                    // NO_POSITION while a change is pending, and the tap is then ignored.
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Intent intent = new Intent(AnswerReplacements.this, AnswerReplacementsEdit.class);
                    // The editor receives the row's database _id and its current list position.
                    intent.putExtra("id", ids.get(position));
                    intent.putExtra("position", position);
                    startActivityForResult(intent, EDIT_REPLACEMENT);
                }
            });
            v.findViewById(R.id.handle).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The drag starts as soon as the handle is touched, with no long press.
                    // Returning false leaves the event to other handlers.
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        itemTouchHelper.startDrag(holder);
                    }
                    return false;
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(rows.get(position).get("name"));
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(rows.get(position).get("replacement"));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor leaves the list as it is; only RESULT_OK reloads it from the table.
        if (resultCode == RESULT_OK) {
            loadReplacements();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow just finishes this activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
