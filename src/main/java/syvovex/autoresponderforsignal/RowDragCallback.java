package syvovex.autoresponderforsignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Rows drag up or down once a handle calls startDrag (never on long press). A row moves on screen
 * while it is dragged; onDragged gets its first and last position once it is let go elsewhere.
 */
abstract class RowDragCallback extends ItemTouchHelper.SimpleCallback {
    private int fromPosition = -1;
    private int toPosition = -1;

    RowDragCallback(int swipeDirs) {
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, swipeDirs);
    }

    abstract void onDragged(int from, int to);

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        toPosition = target.getAdapterPosition();
        recyclerView.getAdapter().notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            fromPosition = viewHolder.getAdapterPosition();
        } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            if (fromPosition != -1 && toPosition != -1 && fromPosition != toPosition) {
                onDragged(fromPosition, toPosition);
            }
            fromPosition = -1;
            toPosition = -1;
        }
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
