/*
 * Shows each ActionOption's title in a one-line platform row (simple_list_item_1), coloured with a
 * colour resource given as a resource id. Each row keeps an ItemHolder in its tag, so recycled
 * rows skip the view lookup.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.rules.ActionOption;

import syvovex.autoresponderforsignal.R;

public class TextArrayAdapter extends ArrayAdapter {

    /**
     * The inflater is static, so it is shared by all instances and replaced by each one
     * constructed.
     */
    private static LayoutInflater inflater;
    private Context context;
    private ArrayList items;
    /**
     * This is a colour resource id, resolved through ContextCompat when a row is inflated.
     */
    private int textColor = R.color.black_60;

    public TextArrayAdapter(Context context, int textViewResourceId, ArrayList items) {
        super(context.getApplicationContext(), textViewResourceId, items);

        // Exceptions here are caught and ignored, so the adapter is still built.
        try {
            this.context = context.getApplicationContext();
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } catch (Exception e) {

        }
    }

    public TextArrayAdapter(Context context, int textViewResourceId, ArrayList items, int textColor) {
        this(context, textViewResourceId, items);
        this.textColor = textColor;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // An item's id is simply its position.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        try {
            ItemHolder holder = null;
            // The colour is set only when the row is first inflated. A recycled row keeps the
            // colour of the adapter that created it.
            if (convertView == null) {
                view = inflater.inflate(android.R.layout.simple_list_item_1, null);
                holder = new ItemHolder();

                holder.label = view.findViewById(android.R.id.text1);
                holder.label.setTextColor(ContextCompat.getColor(context, textColor));

                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }
            // Each element must be an ActionOption.
            ActionOption item = (ActionOption) items.get(position);
            holder.label.setText(item.getTitle());
        } catch (Exception e) {

        }
        return view;
    }

    public static class ItemHolder {
        public TextView label;
    }

}
