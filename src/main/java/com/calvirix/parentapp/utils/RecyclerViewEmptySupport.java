/*
 * Watches its adapter through an observer and, after each change that can alter the item count,
 * shows either itself or the empty view. setAdapter moves the observer from the old adapter to the
 * new one, and both setters recheck visibility at once.
 */
package com.calvirix.parentapp.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that shows its empty view, and hides itself, while its adapter has no items.
 */
public class RecyclerViewEmptySupport extends RecyclerView {
    private View emptyView;

    /**
     * Only changes that can alter the item count are watched.
     */
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public RecyclerViewEmptySupport(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unregistering from the old adapter stops it from toggling visibility after it is
        // replaced.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        updateEmptyView();
    }

    /**
     * Replaces the empty view; the one it replaces is hidden.
     */
    public void setEmptyView(View emptyView) {
        if (this.emptyView != null && this.emptyView != emptyView) {
            this.emptyView.setVisibility(GONE);
        }
        this.emptyView = emptyView;
        updateEmptyView();
    }

    void updateEmptyView() {
        // Does nothing until both an empty view and an adapter are set.
        if (emptyView == null || getAdapter() == null) {
            return;
        }
        // For example, 0 items shows the empty view and hides the list, and 3 items does the
        // reverse.
        boolean empty = getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        setVisibility(empty ? GONE : VISIBLE);
    }
}
