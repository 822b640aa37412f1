package utiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotix.R;

/**
 * Dibuja Separadores en torno
 */
public class SeparatorDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    /**
     * Constructor
     * @param context context
     */
    public SeparatorDecoration(Context context) {
        divider = ResourcesCompat.getDrawable(context.getResources(), R.drawable.separador_widget, null);
    }

    /**
     * Dibuja Separadores verticales
     * @param c canvas
     * @param parent parent
     */
    private void drawVerticalSeparators(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            // Children of a RecyclerView carry RecyclerView.LayoutParams, so this cast holds.
            final RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) child.getLayoutParams();
            // Each separator sits right of the child and its margin, spanning the padded height.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);

            divider.draw(c);
        }
    }

    /**
     * Dibuja Separadores horizontales
     * @param c canvas
     * @param parent parent
     */
    private void drawHorizontalSeparators(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) child.getLayoutParams();
            // Each separator starts below the child's bottom margin, is as tall as the drawable's
            // intrinsic height and spans the padded width. Every attached child, the last
            // included, gets one.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);

            divider.draw(c);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Nothing is drawn until a layout manager is set.
        if (parent.getLayoutManager() == null) return;

        // The manager must be a LinearLayoutManager or a subclass, or this cast throws
        // ClassCastException. A VERTICAL result from getOrientation() draws lines between rows; anything else
        // draws them between columns.
        int orientation = ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();

        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontalSeparators(c, parent);
        }
        else {
            drawVerticalSeparators(c, parent);
        }
    }
}
