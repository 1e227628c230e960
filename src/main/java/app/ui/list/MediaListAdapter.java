/*
 * Lists media store entries in a RecyclerView as group header rows and file rows, using each
 * entry's own type value directly as the view type. A file row shows the name, a formatted
 * duration and a thumbnail that Fresco picks from a chain of sources. The chain runs from the
 * local file, to the entry's thumbnail URL when there is one, to a URL the application context
 * builds from the name. After a load, the local file's URI is stored in ImageCacheHelper if it is
 * not there yet.
 */
package app.ui.list;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.wzayef.today.palestine_jobs.R;

import app.util.DateUtils2;
import app.util.ImageCacheHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//Media List Adapter
public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Supplies the theme manager, resources and the thumbnail URL builder.
     */
    public final ApplicationContext context;
    /**
     * Can be null; getItem and getItemCount treat a null list as empty.
     */
    public List<MediaStoreItem> items;
    public final int itemLayout;
    /**
     * Fixed decode size of 200 by 200 pixels, not scaled by density, shared by all requests.
     */
    public final ResizeOptions resizeOptions;

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View view) {
            super(view);
            this.titleView= (TextView) view.findViewById(R.id.group_ba_title);
        }
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public SimpleDraweeView imageView;
        public TextView durationView;

        public FileViewHolder(View view) {
            super(view);
            this.nameView = (TextView) view.findViewById(R.id.media_file_name);
            this.imageView = (SimpleDraweeView) view.findViewById(R.id.media_file_image);
            this.durationView= (TextView) view.findViewById(R.id.media_folder_duration);
        }
    }

    public MediaListAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayout) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        this.resizeOptions = new ResizeOptions(200, 200);
    }

    /**
     * Returns null for a null list; a position out of range still throws.
     */
    public MediaStoreItem getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The entry's type is used as the view type unchanged: 0 makes a group row and any other
        // value makes a file row.
        return items.get(position).type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // view type 0 is a group header
        if(getItemViewType(position) == 0){
            ((GroupViewHolder)holder).titleView.setText(items.get(position).name);
        } else {
            // Any non-zero type binds as a file row, matching the else branch of
            // onCreateViewHolder.
            final FileViewHolder viewHolder = (FileViewHolder) holder;
            MediaStoreItem item = items.get(position);

            // A null entry hides the name and duration, so a recycled row does not show stale
            // text.
            if (item != null) {
                viewHolder.nameView.setText(item.name);
                viewHolder.nameView.setVisibility(View.VISIBLE);

                // DateUtils2 formats the text from the entry's raw duration value.
                viewHolder.durationView.setText(DateUtils2.formatDuration(item.duration));
                viewHolder.durationView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.nameView.setVisibility(View.GONE);
                viewHolder.durationView.setVisibility(View.GONE);
            }

            if(viewHolder.nameView != null) {
                // Both text colors follow the theme on every bind.
                if(context.themeManager.isDarkTheme())
                {
                    viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    viewHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                }
                else
                {
                    viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    viewHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }

            List<ImageRequest> requests = new ArrayList<>();
            // The local file comes first, so when it decodes, Fresco shows it and the remote URLs
            // are not used.
            final Uri uri = Uri.fromFile(new File(items.get(position).path));
            requests.add(ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(resizeOptions).build());
            if(!TextUtils.isEmpty(item.thumbnailUrl)) {
                requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUrl)).setResizeOptions(resizeOptions).build());
            }
            // The last fallback is a URL that the application context builds from the entry's
            // name.
            requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getThumbnailUrl(item.name))).setResizeOptions(resizeOptions).build());

            //request the images
            ImageRequest[] array = requests.toArray(new ImageRequest[requests.size()]);
            // setFirstAvailableImageRequests makes Fresco try the requests in order and keep the
            // first one that loads; the old controller is reused.
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(array, false)
                    .setAutoPlayAnimations(false)
                    .setOldController(viewHolder.imageView.getController())
                    .setImageOriginListener(new ImageOriginListener() {
                        @Override
                        public void onImageLoaded(String id, int origin, boolean success, String name) {
                            // The success flag is not checked. Whenever isCached reports the local
                            // file's URI as missing, the result of ImageCacheHelper.load for that
                            // URI string is stored under the same key.
                            if (ImageCacheHelper.isCached(uri) == false)
                                ImageCacheHelper.put(ImageCacheHelper.load(uri.toString()), uri.toString());
                        }
                    })
                    .build();
            viewHolder.imageView.setController(controller);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        if(viewType == 0) {
            // The group header's tag strip gets the primary color once, when the view is created.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.media_local_header, parent, false);
            GroupViewHolder vh = new GroupViewHolder(v);
            v.findViewById(R.id.group_bar_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
            return vh;
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(itemLayout, parent, false);
            FileViewHolder vh = new FileViewHolder(v);
            return vh;
        }
    }
}
