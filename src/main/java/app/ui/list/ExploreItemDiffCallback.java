package app.ui.list;

import java.util.List;

import app.ui.ExploreHome.ExploreItem;

/** The difference between two lists of explore rows: a row is its type, title and module; its contents, its check mark. */
public class ExploreItemDiffCallback extends ListDiffCallback<ExploreItem> {

    public ExploreItemDiffCallback(List<ExploreItem> newItems, List<ExploreItem> oldItems) {
        super(newItems, oldItems);
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        ExploreItem a = oldItems.get(oldPosition), b = newItems.get(newPosition);
        return (a.type + a.title + a.id).equals(b.type + b.title + b.id);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        return oldItems.get(oldPosition).selected == newItems.get(newPosition).selected;
    }
}
