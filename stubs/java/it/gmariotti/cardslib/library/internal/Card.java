// Stand-in for the cardslib library's card base class: only the members this app calls.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** A card: made with a context, it builds the views a card view shows for it. */
public abstract class Card {
    private final Context context;

    public Card(Context context) {
        this.context = context;
    }

    /** The context the card was made with. */
    public Context getContext() {
        return context;
    }

    /** Builds the card's content for the card view {@code parent}, which adds it. */
    public abstract View buildContent(ViewGroup parent);
}
