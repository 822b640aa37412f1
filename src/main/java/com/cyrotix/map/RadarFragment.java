/*
 * Drives a radar animation over the host activity's Google map, with a horizontal strip of frame
 * cells below it. Frames come from the shared FrameTimeline, radar settings come from
 * RadarManager, and a RadarOverlay draws the frame at currentFrame on the map. currentFrame is the
 * shared index: the arrow buttons set it directly and scroll the strip to match, and
 * onScrollChanged turns any other scroll offset back into it before updateLabels refreshes the
 * overlay and labels. onAttach must run before onActivityCreated, which wires the views and
 * listeners and then either reuses fresh radar data or asks RadarManager to load it.
 * onIndexSelected then reveals the frame and the legend.
 */
package com.cyrotix.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import android.graphics.drawable.Drawable;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.cyrotix.MainActivity;
import com.cyrotix.R;

import java.util.ArrayList;

import app.api.VolleyClient;
import app.radar.RadarData;
import app.radar.RadarManager;
import app.radar.RadarOverlay;
import timeline.FrameTimeline;
import timeline.TilesListener;
import timeline.WeatherTile;
import utiles.AnimationSettings;
import utiles.ColorBarView;
import utiles.CustomHorizontalScrollView;
import utiles.ForecastTimeline;
import utiles.Utils;

public class RadarFragment extends Fragment implements TilesListener {


    /**
     * Set in onAttach from the context; every findView lookup searches the activity's view tree,
     * not this fragment's own view.
     */
    private MainActivity activity;

    private Resources resources;

    private ImageButton playButton;

    private FloatingActionButton expandFab;

    private TextView hourLabel;
    private TextView dateLabel;

    /**
     * When true, the next onScrollChanged leaves currentFrame alone and then clears the flag, so
     * the first scroll change after play is toggled does not move the frame.
     */
    private boolean ignoreScroll = false;
    /**
     * Set by the arrow buttons; while it is true, onScrollChanged refreshes the labels even when
     * the rounded offset gives no new frame.
     */
    private boolean navigating = false;
    /**
     * Null until radar data with at least one filtered timestamp is available; it is rebuilt in
     * onActivityCreated and on every successful onTilesLoaded.
     */
    private RadarOverlay overlayLoader;

    private com.google.android.gms.maps.GoogleMap mMap;

    private FrameTimeline repository;

    private ForecastTimeline scroller;

    private CustomHorizontalScrollView scrollView;
    /** Added to the window's tree observer, so it is removed there when the view goes. */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    /**
     * Index into repository of the frame shown; the strip's scroll offset is this index times
     * scroller.cellWidth.
     */
    private int currentFrame = 0;

    /**
     * 1 after the relief selector is tapped, 0 after the map selector.
     */
    private int mapLayer;

    private AnimationSettings animationSettings;

    private RadarManager dataManager;

    private RadarData radarData;

    private LinearLayout legendLayout;

    /**
     * Stale means fewer than two frames, a null last tile, or a last tile whose timestamp is ten
     * minutes (600000 ms) or more from now in either direction; for example, a last tile 9 minutes
     * old is fresh and one 10 minutes old is stale.
     */
    private boolean isDataStale() {
        final int size = repository.size();
        if (size > 1) {
            final WeatherTile lastTile = repository.getTile(repository.size() - 1);
            if (lastTile != null) {
                final long lastTileTimestamp = lastTile.getTimestamp();
                final long currentTimestamp = System.currentTimeMillis();
                final long divergence = Math.abs(currentTimestamp - lastTileTimestamp);
                final long tenMinutes = 10 * 60 * 1000;
                return divergence >= tenMinutes;
            }
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
        // Can be null; the listeners and the data loading below check for this, but
        // onIndexSelected needs it to be non-null.
        mMap = activity.getMap();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.radar_fragment, container, false);
    }

    private View.OnClickListener createNextListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigating = true;
                // With n frames, it steps forward from below the second-to-last index, goes to n-1
                // from the second-to-last, and wraps to 0 from the last; for n=5, 3 goes to 4 and
                // 4 goes to 0.
                if (currentFrame + 1 < repository.size() - 1) {
                    currentFrame++;
                } else if (currentFrame + 1 > repository.size() - 1) {
                    currentFrame = 0;
                } else {
                    currentFrame = repository.size() - 1;
                }
                // Moving the strip fires onScrollChanged, which refreshes the overlay and labels
                // because navigating is set.
                scrollView.scrollTo(scroller.cellWidth * currentFrame, 0);
            }
        };
    }

    private View.OnClickListener createPreviousListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigating = true;
                // Mirror of the next button: from 2 or above it steps back, from 1 it lands on 0,
                // and from 0 it wraps to n-1; for n=5, 1 goes to 0 and 0 goes to 4.
                if (currentFrame - 1 > 0) {
                    currentFrame--;
                } else if (currentFrame - 1 < 0) {
                    currentFrame = repository.size() - 1;
                } else {
                    currentFrame = 0;
                }
                scrollView.scrollTo(scroller.cellWidth * currentFrame, 0);
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Overlays are removed in onDestroyView, onDestroy and onDetach alike, so they leave the
        // map whichever of these runs.
        repository.removeOverlays();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        repository.removeOverlays();
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        // onDestroyView passes 1 to setMapType when getMapType() reports 4, the value the relief
        // selector sets, so the map goes back to what the map selector uses.
        if (mMap != null && mMap.getMapType() == 4) {
            mMap.setMapType(1);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        repository.removeOverlays();
    }

    @Override
    public void onFrameChanged() {
    }

    @Override
    public void onPause() {
        super.onPause();
        scroller.cancelAnimation();
        // Deselecting keeps the button icon in step with the cancelled animation. In the state
        // list built in onActivityCreated, selected shows the pause icon.
        playButton.setSelected(false);
    }

    /**
     * v's selected state becomes the opposite of whether playback was running, and then playback
     * is either stopped or started from currentFrame.
     */
    private void togglePlay(View v) {
        ignoreScroll = true;
        boolean animating = !scroller.isAnimating();
        v.setSelected(animating);
        if (scroller.isAnimating()) {
            scroller.cancelAnimation();
        } else {
            scroller.animateToPosition(currentFrame);
        }
    }

    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            togglePlay(v);
        }
    }

    /**
     * Looks the id up in the activity, so it works only once the activity's layout holds these
     * views; the result is cast to whatever type the caller assigns.
     */
    private <T extends View> T findView(final int identifier) {
        return activity.findViewById(identifier);
    }

    private void setupListeners() {
        expandFab = findView(R.id.despliega_capas);
        Toolbar toolbar = findView(R.id.toolbar_capas_mapas);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's navigation icon closes the expanded layer panel.
                expandFab.setExpanded(false);
            }
        });

        // Child i of the radio group is labelled and filtered with hours[i], so the group must not
        // have more than five children.
        final int [] hours = {3, 6, 12, 18, 24};
        RadioGroup rgrp = findView(R.id.radiogroup);
        for (int i = 0; i < rgrp.getChildCount(); i++) {
            RadioButton button = (RadioButton) rgrp.getChildAt(i);
            // getQuantityString picks the plural form for hours[i] and formats it with the same
            // number.
            String label = resources.getQuantityString(R.plurals.hora_single_plural,
                    hours[i], hours[i]);
            button.setText(label);
        }

        rgrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // If no child id matches checkedId, selection stays 0, which is the 3-hour range.
                int selection = 0;
                for (int i = 0; i < hours.length; i++) {
                    View button = group.getChildAt(i);
                    if (button.getId() == checkedId) {
                        selection = i;
                    }
                }
                // Frees cached frames, narrows the timestamps to the chosen range, then calls
                // onTilesLoaded(true) so that a new overlay is built from the narrowed list.
                repository.releaseAll();
                dataManager.filterTimestamps(hours[selection]);
                onTilesLoaded(true);
                expandFab.setExpanded(false);
            }
        });

        final ViewGroup relieveSelector = findView(R.id.selector_relieve);
        final ViewGroup mapSelector = findView(R.id.selector_mapa);

        relieveSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapLayer = 1;
                if (mMap != null) {
                    // Map type 4 and an alpha of 0.6 on the first child mark the relief choice;
                    // the map selector sets type 1 and swaps the alphas.
                    mMap.setMapType(4);
                }
                relieveSelector.getChildAt(0).setAlpha(0.6f);
                mapSelector.getChildAt(0).setAlpha(0.f);
                expandFab.setExpanded(false);
                sendPendingAlerts();
            }
        });

        mapSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapLayer = 0;
                if (mMap != null) {
                    mMap.setMapType(1);
                }
                relieveSelector.getChildAt(0).setAlpha(0.f);
                mapSelector.getChildAt(0).setAlpha(0.6f);
                expandFab.setExpanded(false);
                sendPendingAlerts();
            }
        });

        expandFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening or closing the panel stops playback and deselects the play button so
                // that its icon shows play.
                scroller.cancelAnimation();
                v.clearAnimation();
                expandFab.setExpanded(!expandFab.isExpanded());
                playButton.setSelected(false);
            }
        });
    }

    /**
     * Loads the strip at currentFrame and shows the labels, then either starts playback or sets up
     * the arrow buttons, depending on animationSettings.
     */
    private void showFrame() {
        scroller.loadForecast(repository, currentFrame);
        hourLabel.setVisibility(View.VISIBLE);
        dateLabel.setVisibility(View.VISIBLE);

        if (animationSettings.areAnimationsEnabled()) {
            playButton.setOnClickListener(new PlayClickListener());
            playButton.setClickable(true);
            playButton.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.VISIBLE);
            // Above API 23, playback starts at once through togglePlay; on 23 and below, the strip
            // is only set not to repeat and waits for the play button.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                togglePlay(playButton);
            } else {
                scroller.setRepeating(false);
            }
        } else {
            // With animations off, stepping is done by the two arrow buttons instead of by
            // playback.
            ImageButton leftButton = findView(R.id.boton_izda);
            ImageButton rightButton = findView(R.id.boton_dcha);

            Drawable arrowDown;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                arrowDown = androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat.create(activity, R.drawable.arrow_down);
            } else {
                arrowDown = VectorDrawableCompat.create(resources, R.drawable.arrow_down, null);
            }

            // Each arrow drawable is rasterised at 48 by 48 through Utils.drawableToBitmap and
            // rotated 90 degrees before use; a null drawable leaves the button's existing image in
            // place.
            int[] dimens = { 48, 48 };
            if (arrowDown != null) {
                Bitmap bmp = Utils.drawableToBitmap(arrowDown, dimens[0], dimens[1], resources);
                leftButton.setImageDrawable(Utils.rotatedDrawable(bmp, 90, resources));
            }

            Drawable arrowUp;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                arrowUp = androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat.create(activity, R.drawable.arrow_up);
            } else {
                arrowUp = VectorDrawableCompat.create(resources, R.drawable.arrow_up, null);
            }

            if (arrowUp != null) {
                Bitmap bmp = Utils.drawableToBitmap(arrowUp, dimens[0], dimens[1], resources);
                rightButton.setImageDrawable(Utils.rotatedDrawable(bmp, 90, resources));
            }
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);

            leftButton.setOnClickListener(createPreviousListener());
            rightButton.setOnClickListener(createNextListener());
        }

        // set hour
        String result = repository.formatTime(activity, currentFrame);
        // Strips the dots from the formatted time: "10:00 a. m." becomes "10:00 am." after the
        // first replace and "10:00 am" after the second.
        result = result.replace(". ", "").replace(".", "");
        hourLabel.setText(result);

        // set date
        String day = scroller.getDayLabel(currentFrame);
        dateLabel.setText(day);
        // Stores the strip offset for currentFrame; frame 3 with a cellWidth of 120 gives 360.
        scrollView.setPendingScroll(currentFrame * scroller.cellWidth);
    }

    /**
     * Does nothing until radarData is set; otherwise it replaces any earlier bar with a new colour
     * bar 18 dp tall with 8 dp margins and shows the weak and strong end labels.
     */
    private void showLegend() {
        if (radarData != null) {
            ColorBarView legendBar = new ColorBarView(activity);
            legendBar.setEscala(radarData.getColors());
            final float height = Utils.dpToPixels(18, activity);
            LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (int) height);
            final int margin = (int) Utils.dpToPixels(8, activity);
            inputParams.setMargins(margin, margin, margin, margin);
            // Clearing first keeps repeated calls from stacking bars.
            legendLayout.removeAllViews();
            legendLayout.addView(legendBar, inputParams);

            View buttom = findView(R.id.etiqueta_debil);
            buttom.setVisibility(View.VISIBLE);
            buttom = findView(R.id.etiqueta_fuerte);
            buttom.setVisibility(View.VISIBLE);

            legendBar.invalidate();
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.onCreate(savedInstanceState);
        resources = getResources();

        // The strip, the labels and the play button start hidden; showFrame reveals them once
        // onIndexSelected reports a frame.
        scrollView = findView(R.id.progress_meteored);
        scrollView.setVisibility(View.INVISIBLE);

        hourLabel = (TextView) findView(R.id.hora_flotante);
        VectorDrawableCompat frame = VectorDrawableCompat.create(resources, R.drawable.ic_frame_horas_mapa, null);
        if (frame != null) {
            frame.setTint(getResources().getColor(R.color.azul));
            hourLabel.setBackground(frame);
        }
        hourLabel.setVisibility(View.INVISIBLE);

        dateLabel = (TextView) findView(R.id.fecha_flotante);
        dateLabel.setVisibility(View.INVISIBLE);
        repository = FrameTimeline.getInstance();
        animationSettings = AnimationSettings.getInstance(activity);

        legendLayout = (LinearLayout) findView(R.id.leyendas_layout);
        dataManager = RadarManager.getInstance(activity);
        playButton = (ImageButton) findView(R.id.play_mapa);
        playButton.setSelected(false);
        playButton.setClickable(false);
        playButton.setVisibility(View.INVISIBLE);
        // From API 23 the selector resource is used; below that the state list is built by hand,
        // mapping unselected to the play icon and selected to the pause icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            playButton.setImageResource(R.drawable.play_map_selector);
        } else {
            VectorDrawableCompat bplay = VectorDrawableCompat.create(resources, R.drawable.ic_play, null);
            VectorDrawableCompat bpause = VectorDrawableCompat.create(resources, R.drawable.ic_pause, null);

            if (bplay != null && bpause != null) {
                StateListDrawable buttonStates = new StateListDrawable();
                buttonStates.addState(new int[]{-android.R.attr.state_selected}, bplay);
                buttonStates.addState(new int[]{android.R.attr.state_selected}, bpause);
                playButton.setImageDrawable(buttonStates);
            }
        }

        scroller = new ForecastTimeline(activity, scrollView);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scroller.cancelAnimation();
                scroller.setRepeating(false);
                playButton.setSelected(false);
                return false;
            }
        });

        scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Rounds the offset to the nearest cell: with a cellWidth of 100, a scrollX of 249
                // gives frame 2 and 250 gives frame 3.
                final int x = Math.round(scrollView.getScrollX() * 1f / scroller.cellWidth);

                // currentFrame moves only to a new in-range index, and never right after
                // togglePlay; loadForecast runs here only if the strip has not been filled yet.
                if (repository != null && currentFrame != x && x < repository.size() && !ignoreScroll) {
                    currentFrame = x;
                    if (scroller.isUninitialized()) {
                        scroller.loadForecast(repository, currentFrame);
                    }
                    updateLabels();
                } else if (navigating) {
                    updateLabels();
                }
                // Cleared on every call, so ignoreScroll skips just one scroll change.
                ignoreScroll = false;
            }
        });

        if (mMap != null) {
            mMap.setOnMapClickListener(null);

            radarData = dataManager.getRadarData();
            // Reloads when there is no data, when there are no filtered timestamps, or when the
            // frames are stale; otherwise it builds the overlay straight from the cached data.
            // loadTimestamps receives this fragment as its TilesListener.
            if (radarData == null || radarData.getFilteredTimestamps().size() <= 0 || isDataStale()) {
                dataManager.loadTimestamps(this);
            } else {
                final ArrayList<Integer> timestamps = radarData.getFilteredTimestamps();
                overlayLoader = new RadarOverlay(this, activity, mMap, currentFrame, radarData.getOpacity());
                overlayLoader.setTimestamps(timestamps);
            }
        }
        // Runs last, after scroller, repository and dataManager are set, because the listeners use
        // them.
        setupListeners();
    }


    /**
     * Keeps frames within 2 of currentFrame in the repository and has the overlay animate and show
     * the current frame, then rewrites the hour and day labels the same way showFrame does.
     */
    private void updateLabels() {
        repository.releaseAround(currentFrame, 2);
        if (overlayLoader != null) {
            overlayLoader.animate(currentFrame, 2);
            overlayLoader.showFrame(currentFrame);
        }

        // set hour
        String result = repository.formatTime(activity, currentFrame);
        result = result.replace(". ", "").replace(".", "");
        hourLabel.setText(result);

        // set date
        String day = scroller.getDayLabel(currentFrame);
        dateLabel.setText(day);
    }

    @Override
    public void onTilesLoaded(boolean success) {
        // On failure nothing changes, and any earlier overlay stays.
        if (success) {
            radarData = dataManager.getRadarData();
            if (radarData != null && radarData.getFilteredTimestamps().size() > 0) {
                final ArrayList<Integer> timestamps = radarData.getFilteredTimestamps();
                overlayLoader = new RadarOverlay(this, activity, mMap, currentFrame, radarData.getOpacity());
                overlayLoader.setTimestamps(timestamps);
            }
        }
    }

    @Override
    public void onIndexSelected(int index) {
        currentFrame = index;
        showFrame();
        showLegend();
        // Needs radarData and mMap to be non-null here; the zoom cap comes from the radar data.
        mMap.setMaxZoomPreference(radarData.getZoom());
    }

    /**
     * Evicts the request keys returned by repository.getLabels from the Volley cache, then empties
     * that list; a null list is skipped.
     */
    private void sendPendingAlerts() {
        final VolleyClient vc = VolleyClient.getInstance(activity);
        final ArrayList<String> wrongRequests = repository.getLabels();
        if (wrongRequests != null) {
            vc.removeFromCache(wrongRequests);
            wrongRequests.clear();
        }
    }

}
