// Stand-in for the cardslib library's card-with-list class: only the members this app calls.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A card showing a header and a list of rows. {@link #init()} builds it: the header from
 * {@link #initCardHeader()}, the rows from {@link #initChildren()}, then {@link #initCard()}.
 * Each row view is inflated from {@link #getChildLayoutId()} and bound by
 * {@link #setupChildView(int, ListObject, View, ViewGroup)}; a tap on a row goes to that row's
 * click listener.
 */
public abstract class CardWithList extends Card {

    /** One row of the list. */
    public interface ListObject {
        /** The listener told when the row is tapped, or null. */
        OnItemClickListener getOnItemClickListener();
    }

    /** Told when a row is tapped. */
    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject item);
    }

    /** A plain row, with an optional click listener. */
    public static class DefaultListObject implements ListObject {
        private OnItemClickListener listener;

        /** The row belongs to {@code parentCard}; the card keeps its rows, so none links back. */
        public DefaultListObject(Card parentCard) {
        }

        /** Sets the listener told when this row is tapped. */
        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return listener;
        }
    }

    private CardHeader header;
    private List<ListObject> rows = Collections.emptyList();

    public CardWithList(Context context) {
        super(context);
    }

    /** The layout each row view is inflated from. */
    protected abstract int getChildLayoutId();

    /** Makes the header, or returns null for none. */
    protected abstract CardHeader initCardHeader();

    /** Makes the rows. */
    protected abstract List<ListObject> initChildren();

    /** Called once the header and rows are made. */
    protected abstract void initCard();

    /** Binds row {@code item} at {@code position} to {@code convertView}, returning the view to show. */
    protected abstract View setupChildView(int position, ListObject item, View convertView, ViewGroup parent);

    /** Builds the card: header, rows, then {@link #initCard()}. */
    public void init() {
        header = initCardHeader();
        List<ListObject> made = initChildren();
        rows = made != null ? new ArrayList<ListObject>(made) : Collections.<ListObject>emptyList();
        initCard();
    }

    @Override
    public View buildContent(ViewGroup parent) {
        LinearLayout content = new LinearLayout(parent.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        if (header != null) {
            content.addView(header.inflateView(content));
        }

        final List<ListObject> shown = rows;
        LinearListView list = new LinearListView(parent.getContext());
        list.setAdapter(new RowAdapter(shown));
        list.setOnItemClickListener(new LinearListView.OnItemClickListener() {
            @Override
            public void onItemClick(LinearListView listView, View view, int position, long id) {
                ListObject row = shown.get(position);
                OnItemClickListener listener = row.getOnItemClickListener();
                if (listener != null) {
                    listener.onItemClick(listView, view, position, row);
                }
            }
        });
        content.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return content;
    }

    /** Row views for the list: inflated from getChildLayoutId(), bound by setupChildView(). */
    private final class RowAdapter extends BaseAdapter {
        private final List<ListObject> items;

        RowAdapter(List<ListObject> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(getChildLayoutId(), parent, false);
            }
            return setupChildView(position, items.get(position), view, parent);
        }
    }
}
