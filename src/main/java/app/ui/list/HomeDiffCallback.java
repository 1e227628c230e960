package app.ui.list;

import java.util.List;
import java.util.Objects;

import app.core.ui.HomeSource;

/** The difference between two lists of home rows: a row is its module id; its contents are its title, badge and thumbnails. */
public class HomeDiffCallback extends ListDiffCallback<HomeSource.Item> {

    public HomeDiffCallback(List<HomeSource.Item> newItems, List<HomeSource.Item> oldItems) {
        super(newItems, oldItems);
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        HomeSource.Item a = oldItems.get(oldPosition);
        HomeSource.Item b = newItems.get(newPosition);
        return a.isHeader == b.isHeader && Objects.equals(a.id, b.id);
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        HomeSource.Item a = oldItems.get(oldPosition);
        HomeSource.Item b = newItems.get(newPosition);
        return Objects.equals(a.title, b.title) && Objects.equals(a.badgeText, b.badgeText) && Objects.equals(a.thumbnails, b.thumbnails);
    }
}
