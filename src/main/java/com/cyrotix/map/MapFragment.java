/*
 * Shows weather tile overlays on the host activity's map for one pressure level at a time. A
 * vertical slider picks the level, and a horizontal strip or a pair of arrow buttons picks the
 * forecast frame. Tiles come from TileManager's cache, or from fetchTiles with onTilesLoaded as
 * the callback; either path builds a TileOverlayManager that is given this fragment as its
 * listener, and onIndexSelected and onFrameChanged are the listener callbacks. Level changes go
 * through loadFrames, and frame changes go through the strip's scroll listener into refreshFrame.
 * frameIndex is the shared state that all of them read and write.
 */
package com.cyrotix.map;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.cyrotix.MainActivity;
import com.cyrotix.R;

import timeline.FrameTimeline;
import timeline.PressureLevel;
import timeline.TileCache;
import timeline.TileManager;
import timeline.TileOverlayManager;
import timeline.TilesListener;
import timeline.WeatherTile;

import utiles.AnimationSettings;
import utiles.CustomHorizontalScrollView;
import utiles.ForecastTimeline;
import utiles.Utils;
import utiles.VerticalSlider;

import java.util.ArrayList;

/**
* Fragmento del mapa que muestra las capas por nivel y su línea de tiempo.
*/

public class MapFragment extends androidx.fragment.app.Fragment implements TilesListener {

    // Declaración de variables utilizadas en la clase.
    private MainActivity activity;

    private FrameTimeline meteoModel;

    private TileManager dataProvider;

    private TileOverlayManager frameLoader;

    private AnimationSettings animationSettings;

    private ForecastTimeline slideController;

    private Resources resources;

    /**
     * The frame strip; its scroll offset divided by slideController.cellWidth is the frame index.
     */
    private CustomHorizontalScrollView frameScroll;
    /** Added to the window's tree observer, so it is removed there when the view goes. */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;
    private ImageButton playButton;
    private TextView levelLabel;
    private TextView timeLabel;
    private ProgressBar loadingIndicator;

    private int selectedLevel;
    private TileCache forecastData;
    private PressureLevel level;

    /**
     * Set by the play button so that the next scroll event does not reload a frame; every scroll
     * event clears it again.
     */
    private boolean ignoreScroll = false;
    /**
     * Once an arrow button has been used, scroll events that land on the already-chosen index
     * still refresh the frame.
     */
    private boolean manualNavigation = false;
    /**
     * Current forecast frame, written by the scroll listener, the arrow buttons and
     * onIndexSelected, and reset to 0 by loadFrames.
     */
    private int frameIndex = 0;

    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException if the host is not a MainActivity; every later step
        // depends on this reference.
        activity = (MainActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Asigno a la vista el xml que contiene los los widget a utlizar dentro del fragment.
        return inflater.inflate(R.layout.mapa_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        super.onCreate(savedInstanceState);

        // Identifica los recursos.
        resources = getResources();

        // Asigna el View a partir del id del progress meteored.
        frameScroll = findView(R.id.progress_meteored);

        // Stays hidden until setupNavigation shows it in animated mode; hidden, not gone, so it is
        // still laid out and the arrows can scroll it.
        frameScroll.setVisibility(View.INVISIBLE);

        // Asigna el View a partir del ID del Textview Hora Flotante.
        timeLabel = findView(R.id.hora_flotante);

        // The time label's background is the frame vector tinted with R.color.azul; if the vector
        // cannot be created, the label keeps its layout background.
        VectorDrawableCompat overlayDrawable = VectorDrawableCompat.create(resources, R.drawable.ic_frame_horas_mapa, null);

        if (overlayDrawable != null) {
            overlayDrawable.setTint(getResources().getColor(R.color.azul));

            timeLabel.setBackground(overlayDrawable);
        }

        // Instancia el objeto que contiene el objeto del modelo.
        meteoModel = FrameTimeline.getInstance();

        animationSettings = AnimationSettings.getInstance(activity);

        // Asigna el View a partir del ID del Progress Bar.
        loadingIndicator = findView(R.id.loading_map);

        // Obtiene el gestor de las tiles.
        dataProvider = TileManager.getInstance(activity);

        // Asigna el View a partir del ID del Textview Nivel.
        levelLabel = findView(R.id.nivel);

        // Asigna el View a partir del ID del SeekBar.
        VerticalSlider seekBar = findView(R.id.seekBar);

        // Bloque de carga que contiene el control del SeekBar.
        final PressureLevel[] levels = PressureLevel.values();
        // The slider runs inverted: progress equal to max maps to level index 0, and progress 0
        // maps to the last level.
        seekBar.setMax(levels.length - 1);
        levelLabel.setText(levels[0].getName());
        // The listener is attached only after this call, so this starting position does not
        // trigger clearIntentExtras or loadFrames.
        seekBar.setProgress(levels.length);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Worked example with 5 levels (max 4) and progress 1: factor is 3, pos is 0.75,
                // so the label sits three quarters down and progressValue is 3.
                float factor = (seekBar.getMax() * 1.0f) - progress;
                float pos = factor / seekBar.getMax();
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) levelLabel.getLayoutParams();
                lp.verticalBias = pos;
                levelLabel.setLayoutParams(lp);
                int progressValue = (int) (pos * seekBar.getMax());
                if (progressValue < levels.length) {
                    levelLabel.setText(levels[progressValue].getName());
                }
                // This runs on every level change, so the two intent keys are gone as soon as the
                // user first moves the slider.
                clearIntentExtras();
                selectedLevel = progressValue;
                loadFrames();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Asigna el View a partir del ID del botón mapa.
        playButton = findView(R.id.play_mapa);

        playButton.setSelected(false);
        playButton.setClickable(false);
        playButton.setVisibility(View.INVISIBLE);

        // On API 23 and later the selector resource is used. Older builds assemble the same states
        // by hand: unselected shows ic_play and selected shows ic_pause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            playButton.setImageResource(R.drawable.play_map_selector);
        } else {
            VectorDrawableCompat play = VectorDrawableCompat.create(resources, R.drawable.ic_play, null);
            VectorDrawableCompat pausa = VectorDrawableCompat.create(resources, R.drawable.ic_pause, null);
            if (play != null && pausa != null) {
                StateListDrawable statesDrawable = new StateListDrawable();
                statesDrawable.addState(new int[]{-android.R.attr.state_selected}, play);
                statesDrawable.addState(new int[]{android.R.attr.state_selected}, pausa);
                playButton.setImageDrawable(statesDrawable);
            }
        }

        slideController = new ForecastTimeline(activity, frameScroll);

        // Any touch on the strip stops playback and resets the play icon. Returning false lets the
        // scroll view still handle the gesture.
        frameScroll.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                slideController.cancelAnimation();
                playButton.setSelected(false);
                return false;
            }
        });

        frameScroll.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Rounds to the nearest cell. With cellWidth 100 and scrollX 260, nuevaHora is 3;
                // scrollX 240 gives 2.
                int nuevaHora = Math.round((frameScroll.getScrollX() * 1.0f) / slideController.cellWidth);
                if (meteoModel != null && frameIndex != nuevaHora && nuevaHora < meteoModel.size() && !ignoreScroll) {
                    loadingIndicator.setVisibility(View.VISIBLE);
                    frameIndex = nuevaHora;
                    refreshFrame();
                } else if (manualNavigation) {
                    refreshFrame();
                }
                ignoreScroll = false;
            }
        });

        // First load uses selectedLevel, still 0 at this point. A cache that has levels is used
        // directly; only an empty or missing cache triggers fetchTiles. A cache that lacks this
        // level leaves the map without overlays.
        if (activity.getMap() != null) {
            level = PressureLevel.fromLevelIndex(selectedLevel);
            forecastData = dataProvider.getCache();
            if (forecastData != null && forecastData.getLevelsByIndex().size() > 0) {
                TileCache.TileLevel data = forecastData.getLevelsByIndex().get(level.getLevel());
                if (data != null && data.getTiles() != null) {
                    ArrayList<WeatherTile> tiles = data.getTiles();
                    frameLoader = new TileOverlayManager(this, activity, activity.getMap(),
                            selectedLevel, frameIndex, forecastData.getZoom());
                    frameLoader.setFrames(tiles);
                }
            } else {
                dataProvider.fetchTiles(this);
            }
        }
    }


    @Override
    public void onTilesLoaded(boolean correct) {

        if(correct){
            if(activity.getMap() != null){
                // Asigno las tiles contenidas dentro de la caché a un objeto tipo TilesCache.
                forecastData = dataProvider.getCache();

                if(forecastData != null && forecastData.getLevelsByIndex().size() > 0){

                    // level was assigned in onActivityCreated before fetchTiles was requested, so it is set here.
                    TileCache.TileLevel forecastItem = forecastData.getLevelsByIndex().get(level.getLevel());

                    if(forecastItem != null) {

                        // Asigna la instancia con la información correspondiente a nivel.
                        ArrayList<WeatherTile> tiles = forecastItem.getTiles();

                        frameLoader = new TileOverlayManager(this, activity, activity.getMap(),
                                selectedLevel, frameIndex, forecastData.getZoom());

                        frameLoader.setFrames(tiles);
                    }
                }

            }
        }
    }

    /**
     * Runs on each slider move. It stops playback, releases every frame in the shared timeline,
     * restarts at frame 0 and rebuilds the overlay manager for the new level from the cached data.
     * It never fetches, so an empty cache leaves the loading indicator showing.
     */
    private void loadFrames(){
        // Detiene la animación.
        slideController.cancelAnimation();

        if(activity.getMap() != null) {

            // Libera la memoria de los tiles no utilizados.
            meteoModel.releaseAll();

            frameIndex = 0;
            // Pide la información en función del nivel seleccionado.
            level = PressureLevel.fromLevelIndex(selectedLevel);

            loadingIndicator.setVisibility(View.VISIBLE);

            if(forecastData != null && forecastData.getLevelsByIndex().size() > 0){

                TileCache.TileLevel forecastItem = forecastData.getLevelsByIndex().get(level.getLevel());

                if(forecastItem != null) {

                    // Asigna la instancia con la información correspondiente a nivel.
                    ArrayList<WeatherTile> tiles = forecastItem.getTiles();

                        frameLoader = new TileOverlayManager(this, activity, activity.getMap(),
                            selectedLevel, frameIndex, forecastData.getZoom());

                    frameLoader.setFrames(tiles);
                }
            }
        }
        // The play icon is reset even when there is no map.
        playButton.setSelected(false);
    }

    /**
     * Passes the current index and a span of 2 to the timeline release and the overlay prefetch,
     * then selects the frame and updates the time label.
     */
    private void refreshFrame() {

        meteoModel.releaseAround(frameIndex, 2);

        if(frameLoader != null) {
            frameLoader.prefetch(frameIndex, 2);
            frameLoader.selectFrame(frameIndex);
        }

        String hora = meteoModel.formatTime(activity, frameIndex);

        // Muestra la hora sin puntos.
        timeLabel.setText(hora.replace(". ", "").replace(".", ""));
    }

    private void clearIntentExtras() {
        Intent intent = activity.getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            intent.removeExtra("meteo_id");
            intent.removeExtra("result_dl");
            extras.clear();
        }
    }

    private View.OnClickListener createNextListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manualNavigation = true;
                // Wraps forward. With 5 frames, indices 2→3, 3→4 (the else branch) and 4→0.
                if (frameIndex + 1 < meteoModel.size() - 1) {
                    frameIndex += 1;
                } else if (frameIndex + 1 > meteoModel.size() - 1) {
                    frameIndex = 0;
                } else {
                    frameIndex = meteoModel.size() - 1;
                }
                frameScroll.scrollTo(frameIndex * slideController.cellWidth, 0);
            }
        };
    }

    private View.OnClickListener createPreviousListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manualNavigation = true;
                // Wraps backward. With 5 frames, indices 3→2, 1→0 (the else branch) and 0→4.
                if (frameIndex - 1 > 0) {
                    frameIndex -= 1;
                } else if (frameIndex - 1 < 0) {
                    frameIndex = meteoModel.size() - 1;
                } else {
                    frameIndex = 0;
                }
                frameScroll.scrollTo(frameIndex * slideController.cellWidth, 0);
            }
        };
    }

    /**
     * Searches the whole activity hierarchy, which holds this fragment's inflated layout once it
     * is attached. The caller's variable type fixes T, so a wrong view type fails with
     * ClassCastException at the assignment.
     */
    private <T extends View> T findView(int id) {
        return activity.findViewById(id);
    }


    @Override
    public void onFrameChanged() {

        // The loading indicator is shown by scroll and level changes, and it is hidden only once
        // the map finishes drawing the new frame.
        if(activity.getMap() != null)
        {
            activity.getMap().setOnMapLoadedCallback(new com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    loadingIndicator.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onIndexSelected(int index) {

        // Asigna el índice de selección al elemento seleccionado.
        frameIndex = index;

        setupNavigation();

        // forecastData is read without a null check; the overlay managers that trigger this
        // callback are built only after it is set.
        if(activity.getMap() != null) {
            // Pasa al mapa el zoom de las tiles más uno.
            activity.getMap().setMaxZoomPreference(forecastData.getZoom() + 1.0f);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        slideController.cancelAnimation();
        playButton.setSelected(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the weather overlays from the map, and the strip's scroll listener.
        meteoModel.removeOverlays();
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    }

    private void setupNavigation() {

        // Builds the strip for the current timeline before either navigation mode is shown.
        slideController.buildTimeline(meteoModel, frameIndex);

        timeLabel.setVisibility(View.VISIBLE);

        // Animated mode shows the play button and the strip; otherwise the strip stays invisible
        // and the arrow buttons drive it.
        if(animationSettings.areAnimationsEnabled()) {

            playButton.setOnClickListener(new PlayButtonListener());
            playButton.setClickable(true);
            playButton.setVisibility(View.VISIBLE);
            frameScroll.setVisibility(View.VISIBLE);


        } else {

            ImageButton previous = findView(R.id.boton_izda);
            ImageButton next = findView(R.id.boton_dcha);

            android.graphics.drawable.Drawable prev;
            android.graphics.drawable.Drawable nextD;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                prev = androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat.create(activity, R.drawable.arrow_down);
            } else {
                prev = VectorDrawableCompat.create(resources, R.drawable.arrow_down, null);
            }

            if(prev != null) {
                // Both arrows are drawn as 48×48 bitmaps rotated 90 degrees, so the down arrow
                // serves as previous and the up arrow as next.
                previous.setImageDrawable(Utils.rotatedDrawable(Utils.drawableToBitmap(prev, 48, 48, resources), 90f, resources));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                nextD = androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat.create(activity, R.drawable.arrow_up);
            } else {
                nextD = VectorDrawableCompat.create(resources, R.drawable.arrow_up, null);
            }

            if(nextD != null) {
                next.setImageDrawable(Utils.rotatedDrawable(Utils.drawableToBitmap(nextD, 48, 48, resources), 90f, resources));
            }


            previous.setVisibility(View.VISIBLE);
            next.setVisibility(View.VISIBLE);
            previous.setOnClickListener(createPreviousListener());
            next.setOnClickListener(createNextListener());
        }

        String hora = meteoModel.formatTime(activity, frameIndex);

        // Muestra la hora sin puntos.
        timeLabel.setText(hora.replace(". ", "").replace(".", ""));

        // Scrolls the strip to the selected frame's cell; with cellWidth 100 and frameIndex 3 the
        // target is 300.
        frameScroll.setPendingScroll(frameIndex * slideController.cellWidth);
    }

    private class PlayButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ignoreScroll = true;
            // Checked before toggling, so starting playback selects the button (pause icon) and
            // stopping it deselects it (play icon).
            v.setSelected(!slideController.isAnimating());
            if(slideController.isAnimating()) {
                slideController.cancelAnimation();
            } else {
                slideController.animateToPosition(frameIndex);
            }
        }
    }

}
