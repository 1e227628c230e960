// Stand-in for the cardslib library's CardViewNative: only the members this app calls.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import i.a.a.a.e.a_2;

/** The view that shows a card: it holds one card and shows the content the card builds. */
public class CardViewNative extends FrameLayout {
    private a_2 card;

    public CardViewNative(Context context) {
        super(context);
    }

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardViewNative(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The card shown, or null before one is set. */
    public a_2 getCard() {
        return card;
    }

    /** Shows {@code card}. */
    public void setCard(a_2 card) {
        this.card = card;
        removeAllViews();
        if (card != null) {
            addView(card.buildContent(this), new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** Replaces the card shown with {@code card}, rebuilding the content. */
    public void m(a_2 card) {
        setCard(card);
    }
}
