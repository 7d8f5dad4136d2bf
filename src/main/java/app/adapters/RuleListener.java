package app.adapters;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Host of a RuleListAdapter: starts a drag when a row's handle is touched.
 */
public interface RuleListener {
    void onStartDrag(RecyclerView.ViewHolder holder);
}
