package app.ui.list;

import androidx.recyclerview.widget.DiffUtil;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

import java.util.List;

/**
 * Compares the list a feed adapter shows with the one replacing it. Rows are the same item when
 * they carry the same FeedItemId; the null slots (header and ad rows) match only a null at the
 * same index. Their contents are the same when FeedItem.compare finds no change to show.
 */
public class ReplaceItemsTask extends DiffUtil.Callback {
    private final ApplicationContext context;
    private final List<FeedItem> newItems;
    private final List<FeedItem> oldItems;

    public ReplaceItemsTask(ApplicationContext context, List<FeedItem> newItems, List<FeedItem> oldItems) {
        this.context = context;
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems == null ? 0 : oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems == null ? 0 : newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        FeedItem oldItem = oldItems.get(oldItemPosition);
        FeedItem newItem = newItems.get(newItemPosition);
        if (oldItem == null || newItem == null) {
            return oldItem == null && newItem == null && oldItemPosition == newItemPosition;
        }
        if (oldItem == newItem) return true;
        return oldItem.getFeedItemId() != null && oldItem.getFeedItemId().equals(newItem.getFeedItemId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        FeedItem oldItem = oldItems.get(oldItemPosition);
        FeedItem newItem = newItems.get(newItemPosition);
        if (oldItem == null || newItem == null) return oldItem == newItem;
        return oldItem.compare(newItem, context);
    }
}
