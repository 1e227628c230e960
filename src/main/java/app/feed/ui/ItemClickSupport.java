/*
 * Turns taps on RecyclerView rows into position-based callbacks. It does this by putting two
 * shared view listeners onto the row views. The instance is created by addTo and stays registered
 * on the RecyclerView through the attach callback, so rows attached later, including recycled
 * ones, get the same listeners. Each callback looks up the row's adapter position when the event
 * fires rather than when it is bound, so a row that has moved reports where it is now.
 */
package app.feed.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.wzayef.today.palestine_jobs.R;

/**
 * Click and long-click listeners for the rows of a RecyclerView. One instance is kept in the
 * view's tag, so addTo returns the same one each time; it sets its own click listeners on every
 * row as the row is attached, and on the rows already attached when a listener is set.
 */
public class ItemClickSupport {

    /**
     * Receives the tapped row's adapter position and view.
     */
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        /** Returns true when the long click was consumed. */
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    /**
     * One listener shared by every row; it finds the row's position from the clicked view each
     * time.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            // getChildAdapterPosition gives NO_POSITION for a view that is no longer tied to an
            // adapter position, such as a row being removed, and such taps are dropped.
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            // Returns false when there is no listener or no position, so the long press counts as
            // not consumed and the view's own handling goes on.
            return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                    && onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
        }
    };

    /**
     * Rows are bound when attached; detaching leaves their listeners in place, and the next attach
     * sets them again.
     */
    private final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            bind(view);
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Storing the instance in the view's tag under this id is how addTo finds it again, so a
        // second addTo call adds no second attach listener.
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }
        return support;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        bindAttached();
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        bindAttached();
        return this;
    }

    /**
     * Rows already on screen were attached before the listener existed, so they are bound here
     * rather than waiting for a new attach.
     */
    private void bindAttached() {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            bind(recyclerView.getChildAt(i));
        }
    }

    /**
     * A null callback sets no view listener; views bound earlier keep theirs, but the shared
     * listeners check for null and then do nothing.
     */
    private void bind(View view) {
        if (onItemClickListener != null) {
            view.setOnClickListener(onClickListener);
        }
        if (onItemLongClickListener != null) {
            view.setOnLongClickListener(onLongClickListener);
        }
    }
}
