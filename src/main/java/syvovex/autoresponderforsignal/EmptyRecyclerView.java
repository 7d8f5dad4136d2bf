/*
 * RecyclerView that trades visibility with a separate empty-state view: when its adapter has zero
 * items the empty view shows and the list hides, and the reverse otherwise. setAdapter moves a
 * data observer from the old adapter to the new one. The observer re-runs the check after full
 * changes, inserts and removals, and setAdapter and setEmptyView run it themselves.
 */
package syvovex.autoresponderforsignal;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyRecyclerView extends RecyclerView {
    private View emptyView;
    /**
     * Does nothing until both an empty view and an adapter are set, so the two setters can be
     * called in either order.
     */
    void updateEmptyState(){
        if (emptyView != null && getAdapter() != null){
            boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
            Log.d("empty_view_visible", Boolean.toString(emptyViewVisible));
        }
    }
    private final AdapterDataObserver adapterObserver = new AdapterDataObserver(){
        @Override
        public void onChanged() {
            updateEmptyState();
        }
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };

    @Override
    public void setAdapter(Adapter adapter) {
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null){
            oldAdapter.unregisterAdapterDataObserver(adapterObserver);
        }
        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }
        updateEmptyState();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyState();
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
