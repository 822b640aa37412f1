/*
 * Paints a horizontal bar split into equal-width rectangles, one per hex colour string given to
 * setEscala(ArrayList), each spanning the full measured height. The paints are prepared once in
 * the constructor and reused on every draw. The setters only store their values, so changes show
 * on the next redraw.
 */
package utiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.widget.FrameLayout;

import java.util.ArrayList;

import timeline.TileCache.TileBatch;

/**
 * ColorBar
 */
public class ColorBarView extends FrameLayout {
    private ArrayList<String> colors;
    private TileBatch scale;
    private String label;
    private Paint paint;
    private TextPaint textPaint;

    /**
     * Constructor
     * @param context context
     */
    public ColorBarView(Context context) {
        super(context);
        this.initPaints();
    }

    /**
     * Iniciando Paints
     */
    private void initPaints() {
        // A background, even a transparent one, lets this FrameLayout run onDraw, which a
        // ViewGroup otherwise skips.
        this.setBackgroundColor(Color.TRANSPARENT);

        this.paint = new Paint();
        this.paint.setAlpha(100);
        this.paint.setAntiAlias(true);

        this.textPaint = new TextPaint();
        this.textPaint.setTextSize(Utils.dpToPixels(14, this.getContext()));
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setDither(true);
        this.textPaint.setTypeface(Typeface.create("Roboto", android.graphics.Typeface.NORMAL));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.scale != null) {
            this.scale.getColors();
            // con una escala asignada el dibujo termina en NullPointerException
            throw null;
        } else if (this.colors != null) {
            int height = this.getMeasuredHeight();
            // The width is split evenly: 300 px and 4 colours give 75 px bands, with band i
            // spanning 75 * i to 75 * (i + 1). An empty list draws nothing.
            float colorWidth = (this.getMeasuredWidth() * 1f) / this.colors.size();

            for (int i = 0; i < this.colors.size(); i++) {
                String color = this.colors.get(i);

                // Entries must be hex digits without '#', as RRGGBB or AARRGGBB; anything else
                // makes parseColor throw IllegalArgumentException.
                this.paint.setColor(Color.parseColor("#" + color));

                canvas.drawRect(colorWidth * i, 0, colorWidth * (i + 1), height, this.paint);
            }
        }
    }

    /**
     * Establece escala
     * @param scale escala
     */
    public void setEscala(TileBatch scale) {
        this.scale = scale;
    }

    /**
     * Establece etiqueta
     * @param label label
     */
    public void setLabel(String label) {
        this.label = label;
    }


    /**
     * Establece colores
     * @param colors colores
     */
    public void setEscala(ArrayList<String> colors) {
        this.colors = colors;
    }
}
