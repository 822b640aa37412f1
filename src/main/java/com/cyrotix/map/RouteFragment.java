/*
 * Lets the user build a flight route on the map and request a report for it. Taps on the map or on
 * airport cluster items append waypoints to a retained FlightRoute. Each waypoint gets a numbered
 * or airport marker whose tag is its list index, and a geodesic polyline joins them. Once there
 * are two or more points, a plane icon loops along the route. The launch panel then collects
 * altitude, speed, date and time per point (or once for all points) before RouteApi is called, and
 * its callback opens ResultadoActivity with the returned text.
 */
package com.cyrotix.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;

import app.api.RouteApi;
import app.api.RouteListener;
import app.api.SearchType;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.maps.android.ui.IconGenerator;
import com.cyrotix.FlightRoute;
import com.cyrotix.FlightRoute.Waypoint;
import com.cyrotix.MainActivity;
import com.cyrotix.MapMarkerItem;
import com.cyrotix.R;
import com.cyrotix.ResultadoActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.FormatStyle;
import org.threeten.bp.temporal.ChronoUnit;

import utiles.TutorialPrefs;
import utiles.Utils;

/**
 * Fragment para crear rutas nuevas y consultar el reporte vía API.
 */
public class RouteFragment extends Fragment implements View.OnClickListener, RouteListener,
		ClusterManager.OnClusterItemClickListener<MapMarkerItem>, ClusterManager.OnClusterClickListener<MapMarkerItem> {

	/**
	 * The route being built; its waypoint order is the flight order and the index used by marker
	 * tags, the delete list and the launch panel.
	 */
	private FlightRoute route = new FlightRoute();

	private Polyline routePolyline;

	private FloatingActionButton launchButton, deleteButton, airportsButton;

	private TextInputLayout speedInput, levelInput;

	private RadioGroup speedGroup, levelGroup;

	/**
	 * Set from the date spinner as a yyyyMMdd string and used as the first part of the route name.
	 */
	private String date = "";

	private View previousButton;

	private MainActivity activity;

	/**
	 * Index of the waypoint whose inputs the launch panel is editing; it advances on go_button and
	 * steps back on previous, and reaching the waypoint count triggers the report.
	 */
	private int currentPoint = 0;

	/**
	 * The value -1 in both fields means no time has been chosen yet; the panel and the time picker
	 * then default to the current time plus ten minutes.
	 */
	private int hour = -1, minute = -1;

	private TextView pointLabel, pointText;

	private DecimalFormat coordFormat = new DecimalFormat("#0.000");

	private View toolbar;

	private CheckBox sameCheck;

	/**
	 * Markers of the numbered waypoints, kept so they can be removed together; each one's tag
	 * matches its waypoint index in route.
	 */
	private ArrayList<Marker> markers = new ArrayList<>();

	private BitmapDescriptor planeIcon;

	private Marker planeMarker;

	/**
	 * The running plane loop; it is kept so it can be cancelled before it is rebuilt, when points
	 * are deleted, and when the view is destroyed.
	 */
	private AnimatorSet animatorSet;

	private int lineColor;

	/**
	 * Waypoint index captured at drag start from the dragged marker's tag, so the drag end updates
	 * the matching waypoint.
	 */
	private int pointIndex;

	/**
	 * Saves the panel inputs into waypoint index and returns true only if both altitude and speed
	 * were entered. The units come from the text of the checked radio buttons, lowercased, so each
	 * group must have a button checked; onActivityCreated checks ias and fl for this. Units are
	 * stored even when validation fails.
	 */
	private boolean savePointInputs(int index) {
		Waypoint point = route.getWaypoints().get(index);

		int checkedSpeed = speedGroup.getCheckedRadioButtonId();
		RadioButton b = speedGroup.findViewById(checkedSpeed);
		String speed = (String) b.getText();

		int checkedLevel = levelGroup.getCheckedRadioButtonId();
		b = levelGroup.findViewById(checkedLevel);
		String level = (String) b.getText();

		point.setAltitudeUnit(level.toLowerCase());
		point.setSpeedUnit(speed.toLowerCase());

		boolean levelOk = false, speedOk = false;

		// Both fields are checked without returning early, so an empty altitude and an empty speed
		// both shake in the same attempt.
		Editable text = levelInput.getEditText().getText();
		if (text == null || text.toString().isEmpty()) {
			Animation shake = AnimationUtils.loadAnimation(activity, R.anim.shake);
			levelInput.startAnimation(shake);
		} else {
			levelOk = true;
			point.setAltitude(text.toString());
		}

		text = speedInput.getEditText().getText();
		if (text == null || text.toString().isEmpty()) {
			Animation shake = AnimationUtils.loadAnimation(activity, R.anim.shake);
			speedInput.startAnimation(shake);
		} else {
			speedOk = true;
			point.setSpeed(text.toString());
		}

		return levelOk && speedOk;
	}

	/**
	 * Empties the two inputs after a point is saved, so the next point starts blank.
	 */
	private void clearInputs() {
		Editable text = levelInput.getEditText().getText();

		if (text != null) {
			text.clear();
		}

		text = speedInput.getEditText().getText();
		if (text != null) {
			text.clear();
		}
	}

	/**
	 * Used when the "same for all" box is checked: the values saved on point 0 are written onto
	 * every waypoint, point 0 included. The route must have at least one waypoint.
	 */
	private void copyFirstPoint() {
		ArrayList<Waypoint> waypoints = route.getWaypoints();
		Waypoint first = waypoints.get(0);
		for (Waypoint w : waypoints) {
			w.setAltitude(first.getAltitude());
			w.setSpeed(first.getSpeed());
			w.setSpeedUnit(first.getSpeedUnit());
			w.setAltitudeUnit(first.getAltitudeUnit());
		}
	}

	/**
	 * Replaces the route polyline with one built from all current waypoint positions; drag end and
	 * marker redraw call this.
	 */
	private void redrawRouteLine() {
		if (routePolyline != null) {
			routePolyline.remove();
		}

		GoogleMap map = activity.getMap();

		PolylineOptions opt = new PolylineOptions();
		opt.width(5);
		opt.geodesic(true);
		opt.color(lineColor);
		opt.addAll(route.getPositions());
		routePolyline = map.addPolyline(opt);
	}

	/**
	 * Draws the marker for a waypoint that was just appended, where number is its 1-based
	 * position. Airports get the glyph icon and other points get a numbered bubble. The tag is set
	 * to number - 1 so drag and delete can find the waypoint.
	 */
	private void addMarker(LatLng latlng, int number, boolean isAirport) {
		MarkerOptions mo = new MarkerOptions();
		mo.position(latlng);
		mo.draggable(true);

		if (isAirport) {
			VectorDrawableCompat d = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_glyph_2, activity.getTheme());

			if (d != null) {
				mo.icon(BitmapDescriptorFactory.fromBitmap(Utils.drawableToBitmap(d, 26, 26, activity.getResources())));
			}

		} else {
			IconGenerator icg = new IconGenerator(activity);
			icg.setTextAppearance(R.style.myStyleText);
			icg.setBackground(activity.getResources().getDrawable(R.drawable.marker));
			int dim = (int) Utils.dpToPixels(26, activity);
			mo.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(icg.makeIcon(String.valueOf(number)), dim, dim, true)));
		}
		mo.anchor(0.5f, 0.5f);
		mo.zIndex(2);

		// The tag must stay equal to the waypoint index; redrawMarkers renumbers the tags after a
		// deletion to keep this true.
		Marker m = activity.getMap().addMarker(mo);
		m.setTag(number - 1);
		markers.add(m);

		if (routePolyline != null) {
			routePolyline.remove();
		}

		// A line needs two points, so the polyline, the launch and delete buttons and the plane
		// only appear from the second point on; with one point any old polyline is just removed.
		if (number > 1) {
			GoogleMap map = activity.getMap();

			PolylineOptions opt = new PolylineOptions();
			opt.width(5);
			opt.geodesic(true);
			opt.color(lineColor);
			opt.addAll(route.getPositions());
			routePolyline = map.addPolyline(opt);

			launchButton.show();
			View view = findView(R.id.coordinator_delete);
			if (view.getVisibility() != View.VISIBLE) {
				view.setVisibility(View.VISIBLE);
			}
			deleteButton.show();

			animatePlane();
		}
	}

	/**
	 * Rebuilds every waypoint marker from the route after a deletion, so numbers and tags are
	 * 0..n-1 again with no gaps. It redraws the line first and removes the old plane, which
	 * animatePlane recreates only when two or more points remain.
	 */
	private void redrawMarkers() {
		redrawRouteLine();
		for (Marker m : markers) {
			m.remove();
		}
		if (planeMarker != null) {
			planeMarker.remove();
		}
		markers.clear();

		IconGenerator icg = new IconGenerator(activity);
		icg.makeIcon(String.valueOf(1));
		icg.setTextAppearance(R.style.myStyleText);
		icg.setBackground(activity.getResources().getDrawable(R.drawable.marker));
		int i = 0;
		int dim = (int) Utils.dpToPixels(22, activity);
		for (Waypoint point : route.getWaypoints()) {

			MarkerOptions mo = new MarkerOptions();
			mo.position(point.getPosition());
			mo.draggable(true);
			mo.icon(BitmapDescriptorFactory.fromBitmap((Bitmap.createScaledBitmap(icg.makeIcon(String.valueOf(i + 1)), dim, dim, true))));
			mo.anchor(0.5f, 0.5f);
			mo.zIndex(2);

			Marker marker = activity.getMap().addMarker(mo);
			marker.setTag(i);
			markers.add(marker);
			i++;
		}
		if (route.getWaypoints().size() > 1) {
			animatePlane();
		}
	}

	private <T extends View> T findView(int id) {
		return activity.findViewById(id);
	}

	// El avión recorre los tramos de la ruta en bucle hasta que se cancela la animación
	private void animatePlane() {
		// Without the plane bitmap, which onActivityCreated builds, there is nothing to animate,
		// so the loop is skipped. Callers only reach here with two or more waypoints, so get(0)
		// and the segment loop have data.
		if (planeIcon == null) return;

		final ArrayList<Waypoint> waypoints = route.getWaypoints();
		if (planeMarker != null) {
			planeMarker.remove();
		}

		GoogleMap map = activity.getMap();
		MarkerOptions mo = new MarkerOptions();
		mo.position(waypoints.get(0).getPosition());
		mo.zIndex(3);
		mo.icon(planeIcon);
		planeMarker = map.addMarker(mo);

		// The old loop must be cancelled before it is replaced; its update listeners read the
		// planeMarker field, so it would otherwise keep restarting and move the new marker too.
		if (animatorSet != null && animatorSet.isRunning()) {
			animatorSet.cancel();
		}

		animatorSet = new AnimatorSet();
		ArrayList<Animator> animators = new ArrayList<>();
		// One animator per segment, so n waypoints give n - 1 animators played in sequence.
		for (int i = 0; i < waypoints.size() - 1; i++) {
			if (i + 1 < waypoints.size()) {
				ValueAnimator animator = new ValueAnimator();
				animator.setFloatValues(0, 1);

				final LatLng from = waypoints.get(i).getPosition();
				final LatLng to = waypoints.get(i + 1).getPosition();

				double dist = SphericalUtil.computeDistanceBetween(from, to);
				// The duration is 0.00075 ms per metre of great-circle distance: a 100 km leg
				// gives 100000 × 0.00075 = 75 ms and a 1000 km leg gives 750 ms.
				animator.setDuration((long) (dist * .00075));

				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float fraction = animation.getAnimatedFraction();

						LatLng newPosition = SphericalUtil.interpolate(from, to, fraction);

						double bearing;
						// At fraction 0 the plane has not moved yet, so the heading comes from the
						// whole segment; later headings come from the last drawn position to the
						// new one. A zero bearing is skipped so the icon keeps its last rotation.
						if (fraction == 0) {
							bearing = Utils.bearingBetween(from, to);
						} else {
							bearing = Utils.bearingBetween(planeMarker.getPosition(), newPosition);
						}

						if (bearing != 0) {
							planeMarker.setRotation((float) bearing);
						}

						planeMarker.setPosition(newPosition);

					}
				});

				animators.add(animator);
			}
		}

		animatorSet.playSequentially(animators);
		animatorSet.setInterpolator(new LinearInterpolator());

		// Android calls onAnimationEnd after onAnimationCancel too, so the flag is what stops a
		// cancelled loop from restarting; onAnimationStart resets it for each new run.
		animatorSet.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				this.cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!this.cancelled) animation.start();
			}

			@Override
			public void onAnimationStart(Animator animation) {
				this.cancelled = false;
			}

		});

		animatorSet.start();
	}

	/**
	 * Toggles the launch panel and sets it up for the route's size waypoints, or shows a toast
	 * when there are none. It opens at point 1, fills in a default time if none was chosen, offers
	 * the next three days in the date spinner, and wires up the info dialogs.
	 */
	private void showLaunchPanel(int size) {
		findView(R.id.go_button).setOnClickListener(this);

		if (size > 0) {
			if (hour == -1 && minute == -1) {
				// Example: at 14:52 the default becomes 15:02. At 23:55 it becomes hour 0, minute
				// 5, because Calendar rolls over the day.
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.MINUTE, 10);
				hour = calendar.get(Calendar.HOUR_OF_DAY);
				minute = calendar.get(Calendar.MINUTE);
			}

			findView(R.id.scrim2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					launchButton.setExpanded(false);

					if (Utils.isTablet(activity)) {
						Guideline guideline = findView(R.id.guideline7);
						guideline.setGuidelinePercent(1);
					}
				}
			});

			// On tablets the sheet takes half the screen width and guideline7 moves to 50%; each
			// close path puts it back to 100%.
			if (Utils.isTablet(activity)) {
				View v = findView(R.id.sheet);
				DisplayMetrics displaymetrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int width = displaymetrics.widthPixels;
				v.getLayoutParams().width = width / 2;

				Guideline guideline = findView(R.id.guideline7);
				guideline.setGuidelinePercent(.5f);
			}

			launchButton.setExpanded(!launchButton.isExpanded());
			if (pointLabel == null) {
				pointLabel = findView(R.id.point_label);
			}
			if (pointText == null) {
				pointText = findView(R.id.point);
			}

			// Point 1 shows its airport label when it has one.
			String txt = route.getWaypoints().get(0).getLabel();
			if (txt != null && !txt.isEmpty()) {
				pointText.setText(txt);
			}

			pointLabel.setText("POINT 1 / " + size);
			// The panel opens at the first point, whatever point it was closed at.
			currentPoint = 0;
			previousButton.setVisibility(View.GONE);

			Instant currentTime = Instant.ofEpochMilli(System.currentTimeMillis());
			final ZonedDateTime today = ZonedDateTime.ofInstant(currentTime, ZoneId.systemDefault());
			// The next two days are found by adding 24 and 48 hours to now, then converted to the
			// system zone.
			final ZonedDateTime tomorrow = ZonedDateTime.ofInstant(currentTime.plus(1, ChronoUnit.DAYS), ZoneId.systemDefault());
			final ZonedDateTime aftertomorrow = ZonedDateTime.ofInstant(currentTime.plus(2, ChronoUnit.DAYS), ZoneId.systemDefault());
			String todayStr = today.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)).toUpperCase();
			String tomorrowStr = tomorrow.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)).toUpperCase();
			String aftertomorrowStr = aftertomorrow.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)).toUpperCase();

			Spinner spinner = findView(R.id.spinner);
			String items[] = {todayStr, tomorrowStr, aftertomorrowStr};
			ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
					items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					if (i == 0) {
						date = today.format(DateTimeFormatter.ofPattern("yyyyMMdd")).toUpperCase();
					} else if (i == 1) {
						date = tomorrow.format(DateTimeFormatter.ofPattern("yyyyMMdd")).toUpperCase();
					} else {
						date = aftertomorrow.format(DateTimeFormatter.ofPattern("yyyyMMdd")).toUpperCase();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {

				}
			});

			Button b = findView(R.id.date_select);
			// Minutes are padded to two digits and hours are not: 9 and 5 show as "9:05", 14 and
			// 30 as "14:30".
			if (minute < 10) {
				b.setText(hour + ":0" + minute);
			} else {
				b.setText(hour + ":" + minute);
			}
			b.setOnClickListener(this);

			findView(R.id.info_1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final Dialog dialog = new Dialog(activity, R.style.fullScreenDialog);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.speed_info);
					dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});

			findView(R.id.info_2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final Dialog dialog = new Dialog(activity, R.style.fullScreenDialog);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.level_info);
					dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});

		} else {
			Toast.makeText(activity, "First you must to mark some points", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Sends the route to RouteApi with this fragment as the listener, closes the panel, resets the
	 * point index and shows the progress view until onRouteResult runs.
	 */
	private void generateReport() {
		RouteApi api = new RouteApi(this, activity);
		api.requestRoute(route);
		launchButton.setExpanded(false);

		if (Utils.isTablet(activity)) {
			Guideline guideline = findView(R.id.guideline7);
			guideline.setGuidelinePercent(1);
		}

		currentPoint = 0;
		findView(R.id.generating_report).setVisibility(View.VISIBLE);
	}

	/**
	 * The type and success flags are not read; the result text is passed on unchanged as the
	 * "data" extra.
	 */
	@Override
	public void onRouteResult(SearchType type, String result, boolean success) {
		findView(R.id.generating_report).setVisibility(View.GONE);

		Intent intent = new Intent(activity, ResultadoActivity.class);
		intent.putExtra("data", result);
		startActivity(intent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Keeping the instance across configuration changes keeps route and the other fields; the
		// map objects are rebuilt from them.
		setRetainInstance(true);

		toolbar = findView(R.id.toolbar);

		// When the tutorial is pending, its link slides the banner up by its own height over 400
		// ms and then hides it; it also clears the flag, so later visits hide the banner at once.
		final TutorialPrefs prefs = TutorialPrefs.getInstance(activity);
		if (prefs.isRoutesTutorialPending()) {
			TextView link = findView(R.id.link);
			link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			link.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final View tuto = findView(R.id.tuto);
					prefs.setRoutesTutorialPending(false);
					ValueAnimator anim = new ValueAnimator();
					anim.setDuration(400);
					anim.setIntValues(0, -tuto.getHeight());

					anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							int value = (int) animation.getAnimatedValue();
							tuto.setY(value);
						}
					});

					anim.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);

							tuto.setVisibility(View.GONE);
						}
					});

					anim.start();
				}
			});

		} else {
			findView(R.id.tuto).setVisibility(View.GONE);
		}

		airportsButton = findView(R.id.show_airports);
		airportsButton.setSelected(false);
		// The button appears only if airports are already loaded; refreshAirportsButton shows it
		// later otherwise.
		if (!activity.getAirports().isEmpty()) {
			airportsButton.show();
		}

		speedInput = findView(R.id.input_speed);
		levelInput = findView(R.id.input_level);

		speedGroup = findView(R.id.group_speed);
		levelGroup = findView(R.id.group_level);

		airportsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The selected state means clusters are showing. Selecting it again hides them.
				// Otherwise the clusters are built, and the ClusterManager becomes the map's
				// marker-click listener, so taps on airports arrive in onClusterItemClick and
				// onClusterClick.
				if (airportsButton.isSelected()) {
					airportsButton.setImageResource(R.drawable.aeropuerto_activado);
					airportsButton.setSelected(false);
					activity.toggleClusters(false);

				} else {
					airportsButton.setImageResource(R.drawable.aeropuerto_desactivado);
					airportsButton.setSelected(true);

					redrawMarkers();
					activity.setupClusterManager();
					ClusterManager<MapMarkerItem> c = activity.getClusterManager();

					c.setOnClusterItemClickListener(RouteFragment.this);
					c.setOnClusterClickListener(RouteFragment.this);

					activity.getMap().setOnMarkerClickListener(c);
					c.cluster();
				}
			}
		});

		VectorDrawableCompat d = VectorDrawableCompat.create(getResources(), R.drawable.avion, activity.getTheme());
		if (d != null) {
			planeIcon = BitmapDescriptorFactory.fromBitmap(Utils.drawableToBitmap(d, 25, 25, getResources()));
		}

		speedGroup.check(R.id.ias);
		levelGroup.check(R.id.fl);

		launchButton = findView(R.id.launch);
		deleteButton = findView(R.id.delete);
		launchButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		findView(R.id.close_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchButton.setExpanded(false);

				if (Utils.isTablet(activity)) {
					Guideline guideline = findView(R.id.guideline7);
					guideline.setGuidelinePercent(1);
				}
			}
		});

		previousButton = findView(R.id.previous);
		previousButton.setOnClickListener(this);

		sameCheck = findView(R.id.check_same);

		// The route line color follows the night-mode bit of the UI mode, so the line stays
		// visible on the map in both themes.
		int uiMode = activity.getResources().getConfiguration().uiMode;
		if ((uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
			lineColor = Color.parseColor("#11425d");
		} else {
			lineColor = Color.parseColor("#ffffff");
		}

		GoogleMap map = activity.getMap();
		if (map != null) {
			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

				@Override
				public void onMapClick(LatLng latLng) {
					// The first tap changes the toolbar prompt to ask for the next point.
					if (route.getWaypoints().size() == 0) {
						TextView tv = findView(R.id.toolbar_text);
						if (tv != null) {
							tv.setText(R.string.next_point);
						}
					}

					Waypoint point = new Waypoint();
					point.setPosition(latLng);
					// The waypoint is appended before addMarker, so the list size is the new
					// marker's 1-based number.
					route.getWaypoints().add(point);
					addMarker(latLng, route.getWaypoints().size(), false);
					toolbar.setVisibility(View.INVISIBLE);
				}
			});

			map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
				@Override
				public void onMarkerDragStart(Marker marker) {
					pointIndex = (int) marker.getTag();
				}

				@Override
				public void onMarkerDragEnd(Marker marker) {
					Waypoint point = route.getWaypoints().get(pointIndex);
					point.setPosition(marker.getPosition());
					redrawRouteLine();
				}

				@Override
				public void onMarkerDrag(Marker marker) {

				}
			});
		}
	}

	/**
	 * Shows the airports button; onActivityCreated shows it only if airports were already loaded.
	 */
	public void refreshAirportsButton() {
		airportsButton.show();
	}

	/**
	 * The host must be a MainActivity; any other host makes this cast throw.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		activity = (MainActivity) context;
	}

	/**
	 * Adds a tapped airport as the next waypoint, using the item title as the label and the
	 * airport icon. Returning true consumes the tap.
	 */
	@Override
	public boolean onClusterItemClick(MapMarkerItem markerItem) {
		if (route.getWaypoints().size() == 0) {
			TextView tv = findView(R.id.toolbar_text);
			if (tv != null) {
				tv.setText(R.string.next_point);
			}
		}

		Waypoint point = new Waypoint();
		LatLng latlng = markerItem.getPosition();
		point.setPosition(latlng);
		point.setLabel(markerItem.getTitle());
		route.getWaypoints().add(point);
		addMarker(latlng, route.getWaypoints().size(), true);

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Zooms the camera to fit every airport in the tapped cluster with 20 px padding; returning
	 * true stops the default cluster handling.
	 */
	@Override
	public boolean onClusterClick(Cluster<MapMarkerItem> cluster) {
		LatLngBounds.Builder builder = LatLngBounds.builder();

		for (MapMarkerItem k : cluster.getItems()) {
			builder.include(k.getPosition());
		}

		LatLngBounds bounds = builder.build();
		GoogleMap map = activity.getMap();
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));

		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.routes_layout, root, false);
	}

	/**
	 * Handles the launch, previous, time, go and delete buttons. The waypoint count is read once
	 * at the start and used as the panel's total.
	 */
	@Override
	public void onClick(final View view) {
		int id = view.getId();

		final int size = route.getWaypoints().size();
		if (id == R.id.launch) {
			showLaunchPanel(size);

		} else if (id == R.id.previous) {
			// This only runs while previous is visible, which needs currentPoint > 0, so the index
			// stays at 0 or above; the button hides on reaching point 1.
			currentPoint--;
			if (currentPoint == 0) {
				view.setVisibility(View.GONE);
			}

			Waypoint p = route.getWaypoints().get(currentPoint);
			// Shows the values already saved for that point so they can be edited and saved again.
			levelInput.getEditText().setText(p.getAltitude());
			speedInput.getEditText().setText(p.getSpeed());
			pointLabel.setText("POINT " + (currentPoint + 1) + " / " + size);

			String txt = p.getLabel();
			if (!txt.isEmpty()) {
				pointText.setText(txt);
			} else {
				pointText.setText("( " +
						coordFormat.format(p.getPosition().latitude) + " , " +
						coordFormat.format(p.getPosition().longitude) + " )");
			}

		} else if (id == R.id.date_select) {
			if (hour == -1 && minute == -1) {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.MINUTE, 10);
				hour = calendar.get(Calendar.HOUR_OF_DAY);
				minute = calendar.get(Calendar.MINUTE);
			}

			// The picker opens at the current or default time with the 12-hour layout (the last
			// argument is false); the chosen time is stored and shown with the same padding as the
			// panel.
			TimePickerDialog d = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker timePicker, int hourOfDay, int minuteOfHour) {
					hour = hourOfDay;
					minute = minuteOfHour;

					Button b = findView(R.id.date_select);
					if (minute < 10) {
						b.setText(hour + ":0" + minute);
					} else {
						b.setText(hour + ":" + minute);
					}
				}
			}, hour, minute, false);

			d.show();

		} else if (id == R.id.go_button) {
			// Nombre de la ruta: fecha + hora + minutos, con ceros a la izquierda
			String name = date + ((hour < 10) ? ("0" + hour) : hour) + ((minute < 10) ?
					("0" + minute) : minute);
			// Example: with hour 9 and minute 5 the name is the date string followed by "0905".
			route.setName(name);

			// With "same for all" checked, only point 0's inputs are read and copied to every
			// waypoint, then the report is requested at once.
			if (sameCheck.isChecked()) {
				if (savePointInputs(0)) {
					copyFirstPoint();
					generateReport();
				}

			} else if (currentPoint < size) {
				// Each valid save moves one point forward; when the last point is saved,
				// currentPoint equals size and the report is requested instead of showing another
				// point.
				if (savePointInputs(currentPoint)) {
					clearInputs();
					final Button button = (Button) view;
					button.setText(R.string.next);
					currentPoint++;
					if (currentPoint == size) {
						generateReport();

					} else if (currentPoint > 0) {
						previousButton.setVisibility(View.VISIBLE);
						Waypoint p = route.getWaypoints().get(currentPoint);
						String txt = p.getLabel();
						if (!txt.isEmpty()) {
							pointText.setText(txt);
						} else {
							// This local format shows four decimals and hides the coordFormat
							// field, which shows three.
							DecimalFormat coordFormat = new DecimalFormat("#0.0000");
							pointText.setText("( " + coordFormat.format(p.getPosition().latitude)
									+ " , " + coordFormat.format(p.getPosition().longitude) + " )");
						}
					}
				}
			}

			pointLabel.setText("POINT " + (currentPoint + 1) + " / " + size);

		} else if (id == R.id.delete) {
			// Opens the delete sheet and hides the launch button while it is open; the scrim
			// brings launch back only if waypoints remain.
			deleteButton.setExpanded(!deleteButton.isExpanded());

			findView(R.id.scrim).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					deleteButton.setExpanded(false);

					if (!route.getWaypoints().isEmpty()) {
						launchButton.show();
					}
				}
			});

			launchButton.hide();

			ListView lv = findView(R.id.lista_elementos_borrar);

			// Row 0 is "All the points" and row i is "Point i", so row i maps to waypoint i - 1.
			ArrayList<String> data = new ArrayList<>();
			data.add("All the points");
			for (int i = 1; i <= route.getWaypoints().size(); i++) {
				data.add("Point " + i);
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, data);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// The plane loop is stopped before the route changes; redrawMarkers restarts
					// it when two or more points are left.
					if (animatorSet != null && animatorSet.isRunning()) {
						animatorSet.cancel();
					}

					if (i > 0) {
						// Removing a point shifts later waypoints down by one; redrawMarkers then
						// renumbers the markers and their tags to match.
						route.getWaypoints().remove(i - 1);
						redrawMarkers();

						if (route.getWaypoints().isEmpty()) {
							deleteButton.hide();
							launchButton.hide();
							deleteButton.setExpanded(false);
							findView(R.id.coordinator_delete).setVisibility(View.INVISIBLE);
						} else {
							launchButton.show();
							deleteButton.setExpanded(false);
						}


					} else {
						// Clearing everything removes the map objects here and does not call
						// redrawMarkers.
						route.getWaypoints().clear();
						routePolyline.remove();
						for (Marker m : markers) {
							m.remove();
						}
						markers.clear();
						if (planeMarker != null) {
							planeMarker.remove();
						}
						deleteButton.setExpanded(false);
						findView(R.id.coordinator_delete).setVisibility(View.INVISIBLE);
						launchButton.hide();
					}
				}
			});

			lv.setAdapter(adapter);

		}
	}

	/**
	 * Hides clusters and removes the map listeners, so later taps and drags no longer change this
	 * fragment's route.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		activity.toggleClusters(false);

		GoogleMap map = activity.getMap();
		if (map != null) {
			map.setOnMapClickListener(null);
			map.setOnMarkerClickListener(null);
			map.setOnMarkerDragListener(null);
		}
		// The plane loop restarts itself, so it is cancelled with the view.
		if (animatorSet != null) {
			animatorSet.cancel();
		}
	}

}
