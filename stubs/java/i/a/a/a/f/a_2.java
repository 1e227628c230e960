// Stand-in for the cardslib library's card-with-list class: only the members this app calls.
package i.a.a.a.f;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.prototypes.LinearListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A card showing a header and a list of rows. {@link #L()} builds it: the header from
 * {@link #N()}, the rows from {@link #O()}, then {@link #M()}. Each row view is inflated from
 * {@link #E()} and bound by {@link #V(int, d_2, View, ViewGroup)}; a tap on a row goes to that
 * row's click listener.
 */
public abstract class a_2 extends i.a.a.a.e.a_2 {

    /** One row of the list. */
    public interface d_2 {
        /** The listener told when the row is tapped, or null. */
        e getOnItemClickListener();
    }

    /** Told when a row is tapped. */
    public interface e {
        void a(LinearListView parent, View view, int position, d_2 item);
    }

    /** A plain row, with an optional click listener. */
    public static class b_2 implements d_2 {
        private e listener;

        /** The row belongs to {@code parentCard}; the card keeps its rows, so none links back. */
        public b_2(i.a.a.a.e.a_2 parentCard) {
        }

        /** Sets the listener told when this row is tapped. */
        public void b(e listener) {
            this.listener = listener;
        }

        @Override
        public e getOnItemClickListener() {
            return listener;
        }
    }

    private i.a.a.a.e.d_2 header;
    private List<d_2> rows = Collections.emptyList();

    public a_2(Context context) {
        super(context);
    }

    /** The layout each row view is inflated from. */
    protected abstract int E();

    /** Makes the header, or returns null for none. */
    protected abstract i.a.a.a.e.d_2 N();

    /** Makes the rows. */
    protected abstract List<d_2> O();

    /** Called once the header and rows are made. */
    protected abstract void M();

    /** Binds row {@code item} at {@code position} to {@code convertView}, returning the view to show. */
    protected abstract View V(int position, d_2 item, View convertView, ViewGroup parent);

    /** Builds the card: header, rows, then {@link #M()}. */
    public void L() {
        header = N();
        List<d_2> made = O();
        rows = made != null ? new ArrayList<d_2>(made) : Collections.<d_2>emptyList();
        M();
    }

    @Override
    public View buildContent(ViewGroup parent) {
        LinearLayout content = new LinearLayout(parent.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        if (header != null) {
            content.addView(header.inflateView(content));
        }

        final List<d_2> shown = rows;
        LinearListView list = new LinearListView(parent.getContext());
        list.setAdapter(new RowAdapter(shown));
        list.setOnItemClickListener(new LinearListView.OnItemClickListener() {
            @Override
            public void onItemClick(LinearListView listView, View view, int position, long id) {
                d_2 row = shown.get(position);
                e listener = row.getOnItemClickListener();
                if (listener != null) {
                    listener.a(listView, view, position, row);
                }
            }
        });
        content.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return content;
    }

    /** Row views for the list: inflated from E(), bound by V(). */
    private final class RowAdapter extends BaseAdapter {
        private final List<d_2> items;

        RowAdapter(List<d_2> items) {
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
                view = LayoutInflater.from(parent.getContext()).inflate(E(), parent, false);
            }
            return V(position, items.get(position), view, parent);
        }
    }
}
