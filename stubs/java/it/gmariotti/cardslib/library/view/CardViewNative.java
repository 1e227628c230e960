// Stand-in for the cardslib library's CardViewNative: only the members this app calls.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import it.gmariotti.cardslib.library.internal.Card;

/** The view that shows a card: it holds one card and shows the content the card builds. */
public class CardViewNative extends FrameLayout {
    private Card card;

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
    public Card getCard() {
        return card;
    }

    /** Shows {@code card}. */
    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        if (card != null) {
            addView(card.buildContent(this), new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** Replaces the card shown with {@code card}, rebuilding the content. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
