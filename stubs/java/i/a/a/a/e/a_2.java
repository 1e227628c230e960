// Stand-in for the cardslib library's card base class: only the members this app calls.
package i.a.a.a.e;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** A card: made with a context, it builds the views a card view shows for it. */
public abstract class a_2 {
    private final Context context;

    public a_2(Context context) {
        this.context = context;
    }

    /** The context the card was made with. */
    public Context q() {
        return context;
    }

    /** Builds the card's content for the card view {@code parent}, which adds it. */
    public abstract View buildContent(ViewGroup parent);
}
