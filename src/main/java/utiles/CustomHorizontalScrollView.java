package utiles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Scroll Horizontal view Personalizada
 */
public class CustomHorizontalScrollView extends HorizontalScrollView {

    /**
     * Scroll offset in pixels to apply on the next layout; 0 or less means nothing is pending.
     */
    private int pendingScroll = 0;

    /**
     * Constructor
     * @param context context
     * @param attrs attrs
     */
    public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setHorizontalScrollBarEnabled(false);
    }

    @Override
    public void fling(int velocityX) {

        super.fling(velocityX);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // This runs after super.onLayout, so the child already has its width and scrollTo is not
        // clamped to a smaller range. The value is cleared after use so later layouts do not jump
        // back to it.
        if (pendingScroll > 0) {
            scrollTo(pendingScroll, 0);

            pendingScroll = 0;
        }
    }

    /**
     * Establece el scroll pendiente, aplicado en el siguiente layout
     * @param pendingScroll nuevo pendiente scroll
     */
    public void setPendingScroll(int pendingScroll) {
        this.pendingScroll = pendingScroll;
    }
}
