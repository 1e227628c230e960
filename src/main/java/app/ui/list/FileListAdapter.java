/*
 * Lists files in a RecyclerView, using one caller-supplied layout for every row. Each row shows
 * the file name, its modification date, a human-readable size, and an icon chosen from the MIME
 * type. Image and video files get a Fresco-loaded preview, while audio and all other files get
 * fixed drawables. A click on a row's context image is forwarded, with its position, to the
 * listener set through setListener. removeFile deletes a file from the list it shares with the
 * caller and notifies the adapter.
 */
package app.ui.list;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DateUtils2;
import app.util.ErrorLogger;
import app.util.DisplayUtils;
import app.util.MimeUtils;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.wzayef.today.palestine_jobs.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ResizeOptions resizeOptions;

    // Define listener member variable
    private OnItemClickListener listener;
    // Define the listener interface
    public interface OnItemClickListener {
        /**
         * position is the adapter position captured when the row was last bound, and view is the
         * clicked context image.
         */
        void onItemClick(int position, View view);
    }

    private ApplicationContext context;
    private List<File> files;
    private int layoutId;

    /**
     * The files list is stored by reference, so removeFile also removes the entry from the
     * caller's list.
     */
    public FileListAdapter(ApplicationContext context, List<File> files, int layout) {

        this.context = context;
        this.files = files;
        this.layoutId = layout;

        int resize = DisplayUtils.dpToPx(context, 150);
        resizeOptions = new ResizeOptions(resize,resize);
    }

    /**
     * Returns null only when there is no list. An out-of-range position still throws from
     * List.get.
     */
    public File getItem(int position) {
        if (files != null)
            return files.get(position);
        else
            return null;
    }

    /**
     * indexOf uses File.equals, which compares path names, so the first file with the same path is
     * removed. The range change rebinds the rows that shifted up, because each click listener
     * captured its old position. For example, removing index 2 of 5 leaves 4 files, and the file
     * formerly at 3 must be rebound so its click reports 2.
     */
    public void removeFile(File file) {
        if(files != null && file != null) {
            int position = files.indexOf(file);
            if(position >= 0) {
                files.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, files.size());
            }
        }
    }

    // Define the method that allows the parent activity or fragment to define the listener
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (files != null)
            return files.size();
        else
            return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View itemView = inflater.inflate(layoutId, parent, false);

        // Return a new holder instance
        return new FileViewHolder(itemView);
    }

    // Involves populating data into the item through holder
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, final int position) {
        // The whole bind runs inside the try. If any step throws, the error is logged, and views
        // not yet set keep what they showed for the previous file.
        final FileViewHolder holder = (FileViewHolder) vh;

        try {
            // The listener field is read at click time, so a listener set after binding still
            // receives clicks. The position, however, is fixed at this bind.
            holder.contextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null)
                        listener.onItemClick(position, v);
                }
            });

            // Get the data model based on position
            File file = getItem(position);

            // Set item views based on your views and data model
            if(context.themeManager.isDarkTheme()) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                holder.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                holder.sizeView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                holder.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                holder.sizeView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            }

            String title = (file != null) ? file.getName() : "";
            holder.titleView.setText(title);

            String modified = DateUtils2.formatDate(context, new Date(file.lastModified()), null);
            holder.modifiedView.setText(modified);

            // Sizes use strict thresholds and one optional decimal, with trailing zeros dropped.
            // For example, 1,572,864 bytes gives "1.5" megabytes, 2048 gives "2" kilobytes, and
            // exactly 1024 is not above 1024, so it stays "1024" bytes.
            String size;
            DecimalFormat df = new DecimalFormat("#.#");
            if(file.length() > (1024 * 1024))
                size = String.format("%s",df.format(file.length() / (double)(1024 * 1024))) + " " + context.getResources().getString(R.string.megabyte_short);
            else if(file.length() > 1024)
                size = String.format("%s",df.format(file.length() / (double)1024)) + " " + context.getResources().getString(R.string.kilobyte_short);
            else
                size = String.format("%s",df.format(file.length())) + " " + context.getResources().getString(R.string.bytes);
            holder.sizeView.setText(size);

            // The MIME type is matched by substring. A null type falls through to the generic file
            // icon.
            String mimeType = MimeUtils.getMimeType(file.getPath());
            // A recycled holder may still carry the tint from the generic-icon branch. It is
            // cleared so audio icons and previews appear untinted.
            holder.iconView.clearColorFilter();
            if (mimeType != null) {
                if (mimeType.contains("audio")) {
                    holder.iconView.setImageResource(R.drawable.ic_audio);
                } else if (mimeType.contains("image") || mimeType.contains("video")) {
                    // The preview loads from the local file's Uri, with progressive rendering and
                    // local thumbnail previews turned off.
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(file))
                            .setProgressiveRenderingEnabled(false)
                    .setLocalThumbnailPreviewsEnabled(false)
                    .build();

                    PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                    controllerBuilder.setOldController(holder.iconView.getController());
                    controllerBuilder.setImageRequest(request);
                    controllerBuilder.setAutoPlayAnimations(false);

                    controllerBuilder.setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                        }

                        @Override
                        public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                            super.onFinalImageSet(id, imageInfo, animatable);
                        }

                        @Override
                        public void onFailure(String id, Throwable throwable) {
                        }
                    });
                    holder.iconView.setController(controllerBuilder.build());
                } else {
                    holder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                    // The generic icon is tinted with a fixed color at alpha 200 of 255. The same
                    // tint is applied below when no MIME type is found.
                    holder.iconView.setColorFilter(Color.argb(200,60,178,239));
                }
            } else {
                holder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                holder.iconView.setColorFilter(Color.argb(200,60,178,239));
            }

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
    }

    /**
     * Looks up the row's views by id, so any layout passed to the adapter must define title,
     * modified, size, icon and context.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView modifiedView;
        public TextView sizeView;
        public SimpleDraweeView iconView;
        public ImageView contextView;

        public FileViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.title);
            modifiedView = v.findViewById(R.id.modified);
            sizeView = v.findViewById(R.id.size);
            iconView = v.findViewById(R.id.icon);
            contextView = v.findViewById(R.id.context);
        }
    }

}
