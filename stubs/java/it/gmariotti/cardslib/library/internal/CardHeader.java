// Stand-in for the cardslib library's card header class: only the members this app calls.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A card's header: a layout resource, a title, and a hook that binds the inflated view. */
public class CardHeader {
    private final Context context;
    private final int layoutRes;

    /** The header's title, as set by {@link #setTitle(String)}. */
    protected String mTitle;

    public CardHeader(Context context, int layoutRes) {
        this.context = context;
        this.layoutRes = layoutRes;
    }

    /** Sets the title. */
    public void setTitle(String title) {
        this.mTitle = title;
    }

    /** Called once the header's view is inflated, to fill it; the base header fills nothing. */
    public void setupInnerViewElements(ViewGroup parent, View view) {
    }

    /**
     * Inflates the header layout for {@code parent} (with the parent's context when there is one),
     * lets {@link #setupInnerViewElements(ViewGroup, View)} fill it and returns it.
     */
    public View inflateView(ViewGroup parent) {
        Context inflateContext = parent != null ? parent.getContext() : context;
        View view = LayoutInflater.from(inflateContext).inflate(layoutRes, parent, false);
        setupInnerViewElements(parent, view);
        return view;
    }
}
