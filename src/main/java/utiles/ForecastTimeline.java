/*
 * Lays out a horizontally scrolling strip of per-frame time labels over alternating dark day
 * bands, inside the RelativeLayout that is the scroll view's first child. A looping ValueAnimator
 * drives that scroll view. loadForecast and buildTimeline each clear the container, set cellWidth
 * and itemCount, place label i at xOffset + i * cellWidth, and point the animator's update
 * listener at smoothScrollTo. animateToPosition then seeks that single animator, and isAnimating
 * and cancelAnimation query or stop it. getDayLabel and isUninitialized read the day grouping,
 * which only loadForecast fills.
 */
package utiles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.cyrotix.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeFormatterBuilder;

import timeline.FrameTimeline;
import timeline.WeatherTile;

/**
 * Line of Forecast
 */
public class ForecastTimeline {

    /**
     * Set by loadForecast; the repeat listener seeks back here on each loop while repeating is
     * true.
     */
    private int startPosition;
    private ValueAnimator animator;
    /**
     * Frame count of the last timeline built; animateToPosition uses it for both the duration and
     * the seek fraction.
     */
    private int itemCount = 0;
    /**
     * Read at every animation repeat, so a change takes effect on the next loop without
     * rebuilding.
     */
    private boolean repeating = true;

    /**
     * Maps each capitalized "EEEE d" day label to the hour strings of its frames; it stays null
     * until loadForecast runs.
     */
    private HashMap<String, ArrayList<String>> dayHours;
    private Context context;
    private RelativeLayout container;
    /**
     * Day labels in order of first appearance, so index i matches the i-th background band.
     */
    private ArrayList<String> dayLabels;
    private CustomHorizontalScrollView scrollView;
    /**
     * Pixel width of one frame cell. loadForecast sets it to 75dp; buildTimeline derives it from
     * the busiest day.
     */
    public int cellWidth;

    /**
     * Forecast Timeline
     * @param context context
     * @param scrollView scroll horizontal cuyo primer hijo es un RelativeLayout
     */
    public ForecastTimeline(Context context, CustomHorizontalScrollView scrollView) {
        this.context = context;
        this.scrollView = scrollView;

        // Throws ClassCastException unless the first child is a RelativeLayout; every label and
        // band is added to it.
        container = (RelativeLayout) scrollView.getChildAt(0);

        animator = new ValueAnimator();
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatMode(ValueAnimator.RESTART);
        // Infinite RESTART repeats fire onAnimationRepeat, which the listener added by
        // loadForecast uses.
        animator.setRepeatCount(ValueAnimator.INFINITE);
    }

    /**
     * Retorna Forecast Day Label
     * @param hoursPerDay horas por día
     * @return etiqueta del día
     */
    public String getDayLabel(int hoursPerDay) {
        // Needs loadForecast first, since dayHours and dayLabels are null before it. With two or
        // more days, a first day holding no more than hoursPerDay entries yields the second day's
        // label; e.g. 3 hours against 24 gives dayLabels.get(1), and so does 3 against 3, the
        // first frame of the second day.
        if (dayHours.size() > 1) {
            String currentDay = dayLabels.get(0);
            ArrayList<String> currentDayItems = dayHours.get(currentDay);

            String result = dayLabels.get(0);

            if (currentDayItems != null && currentDayItems.size() <= hoursPerDay) {
                result = dayLabels.get(1);
            }

            return result;
        }
        else {
            return dayLabels.get(0);
        }
    }

    /**
     * ¿Animación en ejecución?
     * @return true/false
     */
    public boolean isAnimating() {
        return animator.isRunning();
    }

    /**
     * ¿Es no inicializado?
     * @return true/false
     */
    public boolean isUninitialized() {
        // buildTimeline does not fill dayHours, so this stays true until loadForecast has run.
        return dayHours == null;
    }

    /**
     * Cancelar animacion
     */
    public void cancelAnimation() {
        if (animator != null && animator.isStarted()) {
            // Range and listeners are kept, so a later animateToPosition can start the loop again.
            animator.cancel();
        }
    }

    /**
     * Animar hacia alguna posicion
     * @param position posición
     */
    public void animateToPosition(int position) {
        // Each frame gets one second; for example, 12 frames give a 12000 ms cycle.
        long duration = 1000 * itemCount;

        // Position 3 of 12 gives 0.25. With loadForecast's range of 0 to 12 * cellWidth and the
        // linear interpolator, the seek lands at scroll x 3 * cellWidth.
        float currentPos = position * 1f / itemCount;

        // Starting only when idle leaves a running loop in place; the seek below then moves it
        // either way.
        if (!animator.isStarted()) {
            animator.setDuration(duration);
            animator.start();
        }

        animator.setCurrentPlayTime((long) (duration * currentPos));
    }

    /**
     * Establece Repetition
     * @param repeating repetir
     */
    public void setRepeating(boolean repeating) {
        this.repeating = repeating;
    }

    /**
     * Construir Timeline
     * @param timeline timeline
     * @param startPos posición inicial
     */
    public void buildTimeline(FrameTimeline timeline, int startPos) {
        ArrayList<String> days = new ArrayList<>();

        itemCount = timeline.size();

        ZoneId currentZone = ZoneId.systemDefault();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        container.removeAllViews();

        int totalWidth;
        // With more than six frames, the busiest day spans the screen width plus 100 px; with
        // fewer, it spans a third of that.
        if (timeline.size() > 6) {
            totalWidth = metrics.widthPixels + 100;
        }
        else {
            totalWidth = (metrics.widthPixels + 100) / 3;
        }

        // Half the screen width left after 48dp. It is added to the last band so the strip runs on
        // past the final cell.
        int padding = (int) (metrics.widthPixels - Utils.dpToPixels(48, context)) / 2;
        int colors[] = {Color.parseColor("#90000000"), Color.parseColor("#80000000")};

        DateTimeFormatter dayFmt = DateTimeFormatter.ofPattern("EEEE d");
        int maxCount = 0;
        int currentCount = 0;
        // First pass: collect day labels in order of first appearance and the most frames any day
        // holds. The count resets only when a label is new.
        for (int i = 0; i < timeline.size(); i++) {
            WeatherTile weatherTile = timeline.getTile(i);

            if (weatherTile != null) {
                ZonedDateTime timestamp = ZonedDateTime.ofInstant(Instant.ofEpochMilli(weatherTile.getTimestamp()), currentZone);
                String label = Utils.capitalize(timestamp.format(dayFmt));

                if (!days.contains(label)) {
                    days.add(label);
                    currentCount = 0;
                }

                currentCount++;

                if (currentCount > maxCount) {
                    maxCount = currentCount;
                }
            }
        }

        if (maxCount != 0) {
            // The busiest day fills totalWidth; for example, 1180 px with four frames a day gives
            // 295 px cells. With no non-null tile, cellWidth keeps its earlier value.
            cellWidth = totalWidth / maxCount;
        }

        // Centres cell 0 at half the screen width less 48dp.
        int xOffset = (int)(metrics.widthPixels / 2 - Utils.dpToPixels(48, context)) - cellWidth / 2;
        int pos = (int) Utils.dpToPixels(5, context);
        int lastHour = -1;

        DateTimeFormatter formatter = ContextUtils.getInstance().getTimelineFormatter(context);
        // Left edge of the band still open. It starts at 0, so the first band also covers the
        // space before cell 0.
        int lastLeftMargin = 0;
        int colIndex = 0;

        for (int i = 0; i < timeline.size(); i++) {
            WeatherTile weatherTile = timeline.getTile(i);

            if (weatherTile != null) {
                Instant instant = Instant.ofEpochMilli(weatherTile.getTimestamp());
                ZonedDateTime timestamp = ZonedDateTime.ofInstant(instant, currentZone);
                String hourText = timestamp.format(formatter);

                RelativeLayout.LayoutParams labelPrm = new RelativeLayout.LayoutParams(cellWidth,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

                labelPrm.bottomMargin = pos;
                // Positions use the timeline index, so a null tile leaves an empty cell rather
                // than shifting later labels left.
                labelPrm.leftMargin = xOffset + i * cellWidth;

                AppCompatTextView label = new AppCompatTextView(context);
                labelPrm.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);

                label.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                // Strips the dots from the formatted hour; for example, "10 a. m." becomes "10 am"
                // and then "10 AM".
                label.setText(hourText.replace(". ", "").replace(".", "").toUpperCase());
                label.setTextColor(Color.WHITE);
                label.setTag(i);
                label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

                container.addView(label, labelPrm);

                // cambio de día: se cierra la banda del día anterior
                if (lastHour != -1 && lastHour >= timestamp.getHour()) {
                    // An hour not above the previous one counts as a new day, for example 23 then
                    // 2. The band runs from lastLeftMargin to this cell's left edge and shows
                    // days.get(colIndex). It is inserted at index 0 so it draws beneath the
                    // labels.
                    FrameLayout dayItem = new FrameLayout(context);
                    TextView dayLabel = new TextView(context);
                    dayLabel.setTextColor(Color.WHITE);

                    FrameLayout.LayoutParams dayLabelPrm = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);

                    dayLabelPrm.topMargin = pos;
                    dayLabel.setGravity(Gravity.CENTER);
                    dayLabel.setText(days.get(colIndex));
                    dayLabel.setMaxLines(1);

                    dayItem.addView(dayLabel, dayLabelPrm);
                    RelativeLayout.LayoutParams layoutPrm = new RelativeLayout.LayoutParams(labelPrm.leftMargin - lastLeftMargin,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    layoutPrm.leftMargin = lastLeftMargin;

                    lastLeftMargin = labelPrm.leftMargin;

                    dayItem.setBackgroundColor(colors[colIndex % 2]);
                    container.addView(dayItem, 0, layoutPrm);

                    colIndex++;
                }

                if (i == timeline.size() - 1) {
                    FrameLayout dayItem = new FrameLayout(context);
                    TextView dayLabel = new TextView(context);
                    dayLabel.setTextColor(Color.WHITE);

                    FrameLayout.LayoutParams dayLabelPrm = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);

                    dayLabelPrm.topMargin = pos;
                    dayLabel.setGravity(Gravity.CENTER);
                    dayLabel.setText(days.get(colIndex));
                    dayLabel.setMaxLines(1);

                    dayItem.addView(dayLabel, dayLabelPrm);
                    // The final band reaches the right edge of the last cell plus padding, so the
                    // strip extends past the last label.
                    RelativeLayout.LayoutParams layoutPrm = new RelativeLayout.LayoutParams(labelPrm.leftMargin + labelPrm.width - lastLeftMargin + padding,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    layoutPrm.leftMargin = lastLeftMargin;

                    dayItem.setBackgroundColor(colors[colIndex % 2]);
                    container.addView(dayItem, 0, layoutPrm);

                    colIndex++;
                }

                // Counts frames earlier than now, recomputed for each tile. With tiles sorted by
                // time, this is the index of the first frame not yet past, where the marker goes.
                int pastFrames = 0;
                for (int j = 0; j < timeline.size(); j++) {
                    WeatherTile checkTile = timeline.getTile(j);

                    if (checkTile != null && checkTile.getTimestamp() < System.currentTimeMillis()) {
                        pastFrames++;
                    }
                }

                if (i == pastFrames) {
                    ImageView imageView = new ImageView(context);
                    imageView.setImageResource(R.drawable.marker_radar);

                    container.addView(imageView, 0, labelPrm);
                }

                lastHour = timestamp.getHour();
            }
        }

        // Only the update listeners are replaced here, so a repeat listener left by loadForecast
        // stays attached.
        animator.setIntValues(startPos, cellWidth * timeline.size());
        animator.removeAllUpdateListeners();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                scrollView.smoothScrollTo(value, 0);
            }
        });
    }

    /**
     * Cargar Forecast
     * @param timeline timeline
     * @param startPos posición inicial
     */
    public void loadForecast(FrameTimeline timeline, int startPos) {
        dayLabels = new ArrayList<>();
        dayHours = new HashMap<>();

        itemCount = timeline.size();

        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("EEEE d");
        ZoneId currentZoneId = ZoneId.systemDefault();
        // Unpadded hour of day, 0 to 23. getDayLabel reads only how many are stored per day.
        DateTimeFormatter hourFormatter = new DateTimeFormatterBuilder().appendPattern("H").toFormatter();

        int maxDayHours = 0;
        for (int i = 0; i < timeline.size(); i++) {
            WeatherTile tile = timeline.getTile(i);

            if (tile != null) {
                ZonedDateTime timestamp = ZonedDateTime.ofInstant(Instant.ofEpochMilli(tile.getTimestamp()), currentZoneId);
                String day = Utils.capitalize(timestamp.format(dtf));

                ArrayList<String> currentDayHours;

                if (!dayHours.containsKey(day)) {
                    dayLabels.add(day);
                    dayHours.put(day, new ArrayList<>());
                }

                String hour = timestamp.format(hourFormatter);

                currentDayHours = dayHours.get(day);
                if (currentDayHours != null) {
                    currentDayHours.add(hour);

                    if (currentDayHours.size() > maxDayHours) {
                        maxDayHours = currentDayHours.size();
                    }
                }
            }
        }

        container.removeAllViews();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        int padding = (int) (metrics.widthPixels - Utils.dpToPixels(48, context)) / 2;
        int colors[] = {Color.parseColor("#90000000"), Color.parseColor("#80000000")};

        // Fixed 75dp cells, for example 150 px at density 2.
        cellWidth = (int) (metrics.density * 75);

        // For example, width 1080 px at density 2 gives (540 - 96) - 75 = 369 px, the left edge of
        // cell 0.
        int xOffset = (int) (metrics.widthPixels / 2f - Utils.dpToPixels(48, context)) - cellWidth / 2;

        // Extra width for the last day band: the padding past the final cell, less the scroll
        // view's own x offset.
        float multiBackWidth = padding + cellWidth / 2f - scrollView.getX();

        // Several days get bands sized to their frames and laid end to end, and the first band
        // also covers xOffset. In the example above, a three-frame first day is 450 + 369 = 819
        // px, so the next band starts exactly at cell 3's left edge.
        if (dayHours.size() > 1) {
            container.setBackgroundColor(Color.TRANSPARENT);
            container.setPadding(0, 0, 0, 0);

            int currentBackPos = 0;
            for (int i = 0; i < dayHours.size(); i++) {
                View backView = new View(context);
                backView.setBackgroundColor(colors[i % 2]);

                ArrayList<String> hours = dayHours.get(dayLabels.get(i));

                if (hours != null) {
                    int viewWidth = hours.size() * cellWidth;

                    if (i == dayHours.size() - 1) {
                        viewWidth += multiBackWidth;
                    } else if (i == 0) {
                        viewWidth += xOffset;
                    }

                    RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(viewWidth,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    lyp.leftMargin = currentBackPos;

                    container.addView(backView, lyp);
                    currentBackPos += viewWidth;
                }
            }
        }
        else {
            container.setBackgroundColor(colors[0]);
            // A single day uses the container's own background, with right padding of one cell
            // plus xOffset so the content extends past the last label.
            container.setPadding(0, 0, cellWidth + xOffset, 0);
        }

        // Shifts each label's text 10dp down inside its vertically centred slot.
        int pos = (int) Utils.dpToPixels(10, context);
        for (int i = 0; i < timeline.size(); i++) {
            WeatherTile tile = timeline.getTile(i);

            if (tile != null) {
                RelativeLayout.LayoutParams labelPrm = new RelativeLayout.LayoutParams(cellWidth,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                labelPrm.addRule(RelativeLayout.CENTER_VERTICAL);
                labelPrm.leftMargin = xOffset + i * cellWidth;

                Instant instant = Instant.ofEpochMilli(tile.getTimestamp());
                ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, currentZoneId);

                TextView label = new TextView(context);

                label.setGravity(Gravity.CENTER_HORIZONTAL);
                label.setText(zdt.format(ContextUtils.getInstance().getForecastFormatter(context)).replace(". ", "").replace(".", "").toUpperCase());
                label.setTextColor(Color.WHITE);
                label.setTag(i);
                label.setMaxLines(1);
                label.setPadding(0, pos, 0, 0);

                // The marker goes on the last index, when that tile is non-null. It is added
                // before its label so the label draws above it.
                if (i == timeline.size() - 1) {
                    RelativeLayout.LayoutParams markerViewPrm = new RelativeLayout.LayoutParams(cellWidth,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    markerViewPrm.addRule(RelativeLayout.CENTER_VERTICAL);
                    markerViewPrm.leftMargin = xOffset + i * cellWidth;

                    ImageView imageView = new ImageView(context);
                    imageView.setImageResource(R.drawable.marker_radar);

                    container.addView(imageView, markerViewPrm);
                }

                container.addView(label, labelPrm);
            }
        }

        startPosition = startPos;

        // With the linear interpolator and the duration from animateToPosition, play time t maps
        // to scroll x = t / 1000 * cellWidth.
        animator.setIntValues(0, cellWidth * timeline.size());
        animator.removeAllUpdateListeners();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                scrollView.smoothScrollTo(value, 0);
            }
        });
        // Clearing first keeps a single repeat listener across repeated loads.
        animator.removeAllListeners();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);

                // While repeating holds, each restart jumps to startPosition instead of scroll 0.
                if (repeating) {
                    animateToPosition(startPosition);
                }
            }
        });
    }
}
