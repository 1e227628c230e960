package app.reader.ads;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.wzayef.today.palestine_jobs.R;

/** Ad slots in the feed lists. */
public final class AdHelper {
    private AdHelper() {
    }

    /** The banner sizes the lists show, in dp. */
    public enum AdSize {
        LARGE_BANNER(320, 100),
        RECTANGLE(300, 250);

        public final int widthDp;
        public final int heightDp;

        AdSize(int widthDp, int heightDp) {
            this.widthDp = widthDp;
            this.heightDp = heightDp;
        }
    }

    /**
     * A new, empty ad row: the ad_root column holding the ad_view_layout the ad is put into. The
     * row spans the list's width.
     */
    public static View createAdView(ApplicationContext context) {
        View view = LayoutInflater.from(context).inflate(R.layout.ad_item, null, false);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
