package ru.telroria.currency;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Implemented by list adapters that react to drag and swipe gestures.
 */
public interface ItemTouchHelperAdapter {
    /**
     * Called when an item has been dragged to a new position.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called when an item has been dismissed by swiping.
     */
    void onItemDismiss(int position);

    /**
     * Called when the drag or swipe state of an item changes.
     */
    void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState);
}
