/*
 * Stops a fling that is still settling as soon as a new touch goes down, then leaves interception
 * to RecyclerView.
 */
package utiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Custom RecyclerView
 */
public class CustomRecyclerView extends RecyclerView {

    /**
     * Constructor
     * @param context context
     * @param attrs attrs
     */
    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN && getScrollState() == SCROLL_STATE_SETTLING) {
            // Halting first means the new touch starts from rest instead of on a moving list.
            stopScroll();
        }

        return super.onInterceptTouchEvent(e);
    }

}
