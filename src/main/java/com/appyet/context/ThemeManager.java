package com.appyet.context;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;
import com.wzayef.today.palestine_jobs.R;

import app.util.ColorUtils;

/** The app's theme: light or dark, and the colours the metadata gives it. */
public class ThemeManager {
    private final Context context;
    private final MetadataTheme theme;

    public ThemeManager(Context context, MetadataTheme theme) {
        this.context = context;
        this.theme = theme;
    }

    public boolean isDarkTheme() {
        return theme.IsDark;
    }

    public MetadataTheme getThemeSettings() {
        return theme;
    }

    public int getPrimaryColor() {
        return ColorUtils.parseColor(theme.PrimaryColor);
    }

    public int getSecondaryColor() {
        return ColorUtils.parseColor(theme.SecondaryColor);
    }

    public int getAccentColor() {
        return ColorUtils.parseColor(theme.AccentColor);
    }

    public int getBadgeBackgroundColor() {
        return ColorUtils.parseColor(theme.BadgeBgColor);
    }

    public int getBadgeTextColor() {
        return ColorUtils.parseColor(theme.BadgeTextColor);
    }

    public int getProgressColor() {
        return ColorUtils.parseColor(theme.ProgressColor);
    }

    /** Colours a snackbar's background with the action bar colour and its action with the accent. */
    public void styleSnackbar(Snackbar snackbar) {
        snackbar.getView().setBackgroundColor(ColorUtils.parseColor(theme.ActionBarBgColor));
        snackbar.setTextColor(ColorUtils.getContrastColor(theme.ActionBarBgColor));
        snackbar.setActionTextColor(getAccentColor());
    }

    /**
     * Colours a feed item's row: the title in the title colour while unread and in the footer
     * colour once read, the other texts in the footer colour, and the card or frame in the theme's
     * background. Any view may be null.
     */
    public void applyItemStyle(boolean isRead, TextView title, TextView pubDate, TextView snippet, TextView podcastText,
                               TextView subtitle, TextView extra1, TextView extra2, TextView extra3,
                               MaterialCardView cardView, View frame, String displayMode) {
        boolean dark = isDarkTheme();
        int titleColor = color(dark ? R.color.theme_dark_title : R.color.theme_light_title);
        int footerColor = color(dark ? R.color.theme_dark_footer : R.color.theme_light_footer);
        if (title != null) title.setTextColor(isRead ? footerColor : titleColor);
        for (TextView text : new TextView[]{pubDate, snippet, podcastText, subtitle, extra1, extra2, extra3}) {
            if (text != null) text.setTextColor(footerColor);
        }
        int background = color(dark ? R.color.main_background_dark : R.color.card_background_light);
        if (cardView != null) cardView.setCardBackgroundColor(background);
        if (frame != null && displayMode != null && displayMode.startsWith("CARD")) frame.setBackgroundColor(background);
    }

    private int color(int res) {
        return ContextCompat.getColor(context, res);
    }
}
