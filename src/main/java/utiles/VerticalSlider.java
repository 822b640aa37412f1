/*
 * Turns the SeekBar a quarter turn. Measuring and size changes swap width and height, drawing
 * rotates the canvas, and touches are turned into progress from their vertical position, so
 * progress grows upward.
 */
package utiles;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * SeekBar laid out and touched vertically: the bottom is 0 and the top is the maximum.
 */
public class VerticalSlider extends AppCompatSeekBar {

    /**
     * Constructor
     * @param context context
     * @param attrs attrs
     */
    public VerticalSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The bar is measured and drawn sideways, so width and height swap.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the two specs swapped and then swaps the result back, so the parent sees a
        // tall, narrow view while the SeekBar still measures itself as a horizontal bar.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // The -90 degree rotation moves the horizontal bar above the view, and translating by
        // -height along the rotated axis brings it back inside, with its start at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Redraws the thumb at its new place.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int height = getHeight() - getPaddingTop() - getPaddingBottom();
                // Clamps the touch to the padded track and counts from the bottom. With a 200 px
                // track and max 100, a touch 50 px below the top gives round(100 × 150 / 200) =
                // 75. Math.max(1, height) keeps a zero-height view from dividing by zero.
                float y = Math.max(0, Math.min(height, event.getY() - getPaddingTop()));
                setProgress(Math.round(getMax() * (height - y) / Math.max(1, height)));
                break;
            default:
                break;
        }
        return true;
    }
}
