// Stand-in for the ad network's banner SDK: only the members this app calls. An ad is a labelled
// grey placeholder of the ad's size.
package app.reader.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/** Loads banner ads into the containers it is given. */
public class AdManager {
    private final Context context;

    public AdManager(Context context) {
        this.context = context;
    }

    /**
     * Puts one ad of the given size into the container, replacing what the container held: a
     * grey box of that size in dp labelled "Ad".
     */
    public void showAd(ViewGroup container, AdHelper.AdSize size) {
        TextView placeholder = new TextView(container.getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        placeholder.setBackgroundColor(Color.LTGRAY);
        container.removeAllViews();
        container.addView(placeholder, dp(size.widthDp), dp(size.heightDp));
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }
}
