/*
 * Feeds a RecyclerView from a mixed list of objects, picking a row layout by each object's runtime
 * type. String headings, Pair or Item key/value rows, decoded Route reports and Journey.Section
 * forecast blocks get type codes 0 to 4 in getItemViewType. onCreateViewHolder inflates a layout
 * for each code, and onBindViewHolder branches on the holder's class and casts the item at that
 * position back to the matching type. The adapter keeps its own copy of the list, and setItems
 * replaces that copy without any notify call, so the caller has to signal the change to the view
 * itself.
 */
package com.cyrotix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.route2.Item;
import app.route2.Journey;
import app.route2.Pair;
import app.route2.Route;

import java.util.ArrayList;

import utiles.ContextUtils;
import utiles.Utils;

public class MetarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * The constructor and setItems copy references into this list, so later changes to the
     * caller's list are not seen here.
     */
    private final ArrayList<Object> items = new ArrayList<>();

    public MetarAdapter(Context context, ArrayList<Object> items) {
        // All inflation and every view created at bind time use this wrapped context rather than
        // the one passed in.
        this.context = ContextUtils.wrap(context);
        this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The checks run in this order, so an object matching more than one type gets the first code.
     * Any other type yields -1, which onCreateViewHolder turns into a key/value row that binding
     * then leaves unfilled, because the item is neither a Pair nor an Item.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof String) {
            return 0;
        } else if (item instanceof Pair) {
            return 1;
        } else if (item instanceof Route) {
            return 2;
        } else if (item instanceof Item) {
            return 3;
        } else if (item instanceof Journey.Section) {
            return 4;
        }
        return -1;
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder vh, int position) {
        // This dispatches on the holder class, not on the view type. Each cast of the item relies
        // on the holder having been created from getItemViewType for the same position.
        if (vh instanceof HeadViewHolder) {
            HeadViewHolder holder = (HeadViewHolder) vh;
            String title = (String) items.get(position);
            holder.head.setText(title);
        } else if (vh instanceof KeyValueViewHolder) {
            // Cuerpo.
            if (items.get(position) instanceof Pair) {
                // Pair and Item, codes 1 and 3, share the key/value layout.
                Pair item = (Pair) items.get(position);
                KeyValueViewHolder holder = (KeyValueViewHolder) vh;
                holder.key.setText(item.getFirst());
                holder.value.setText(item.getSecond());
            } else if (items.get(position) instanceof Item) {
                Item item = (Item) items.get(position);
                KeyValueViewHolder holder = (KeyValueViewHolder) vh;
                holder.key.setText(item.getTitle());
                // For example, an Item with title "T", name "N" and label "L" shows key "T" and
                // value "N /  L", with two spaces after the slash.
                holder.value.setText(item.getName() +" /  "+item.getLabel());
            }
        } else if (vh instanceof DecodeViewHolder) {
            DecodeViewHolder holder = (DecodeViewHolder) vh;
            Route decoded = (Route) items.get(position);
            // Every decoded field follows the same rule: an empty string hides both the value and
            // its label, and a non-empty one shows both. Visibility is set in both branches
            // because holders are recycled, so a row that hid a field for an earlier report must
            // show it again.
            if (!decoded.getTemperature().isEmpty()) {
                holder.temperature.setText(decoded.getTemperature());
                holder.temperature.setVisibility(View.VISIBLE);
                holder.temperatureLabel.setVisibility(View.VISIBLE);
            } else {
                holder.temperature.setVisibility(View.GONE);
                holder.temperatureLabel.setVisibility(View.GONE);
            }

            if (!decoded.getHumidity().isEmpty()) {
                holder.humidity.setText(decoded.getHumidity());
                holder.humidity.setVisibility(View.VISIBLE);
                holder.humidityLabel.setVisibility(View.VISIBLE);
            } else {
                holder.humidity.setVisibility(View.GONE);
                holder.humidityLabel.setVisibility(View.GONE);
            }

            ArrayList<Route.Step> cloudList = decoded.getClouds();
            // A null or empty cloud list hides the clouds value and its label alike.
            if (cloudList != null && cloudList.size() > 0) {
                // Each step becomes "•<height> ft: <condition>", and lines are joined without a
                // trailing newline. For example, two steps give "•1500 ft: A\n•3000 ft: B".
                StringBuilder cloudText = new StringBuilder();
                for(int bucle=0;bucle<cloudList.size();bucle++){
                    Route.Step layer = cloudList.get(bucle);
                    cloudText.append("•").append(layer.getHeight());
                    cloudText.append(" ft: ").append(layer.getCondition());
                    if(bucle<cloudList.size()-1) {
                        cloudText.append("\n");
                    }
                }
                holder.clouds.setVisibility(View.VISIBLE);
                holder.cloudsLabel.setVisibility(View.VISIBLE);
                holder.clouds.setText(cloudText.toString());
            } else {
                holder.clouds.setVisibility(View.GONE);
                holder.cloudsLabel.setVisibility(View.GONE);
            }
            // The date has no empty check and is set on every bind.
            holder.date.setText(String.valueOf(decoded.getDate()));
            if (!decoded.getVisibility().isEmpty()) {
                holder.visibility.setText(decoded.getVisibility());
                holder.visibility.setVisibility(View.VISIBLE);
                holder.visibilityLabel.setVisibility(View.VISIBLE);
            } else {
                holder.visibility.setVisibility(View.GONE);
                holder.visibilityLabel.setVisibility(View.GONE);
            }
            if (!decoded.getWind().isEmpty()) {
                holder.wind.setVisibility(View.VISIBLE);
                holder.windLabel.setVisibility(View.VISIBLE);
                holder.wind.setText(decoded.getWind());
            } else {
                holder.wind.setVisibility(View.GONE);
                holder.windLabel.setVisibility(View.GONE);
            }
            if (!decoded.getSnow().isEmpty()) {
                holder.snowLabel.setVisibility(View.VISIBLE);
                holder.snow.setVisibility(View.VISIBLE);
                holder.snow.setText(decoded.getSnow());
            } else {
                holder.snowLabel.setVisibility(View.GONE);
                holder.snow.setVisibility(View.GONE);
            }
            if (!decoded.getReport().isEmpty()) {
                holder.report.setVisibility(View.VISIBLE);
                holder.reportLabel.setVisibility(View.VISIBLE);
                holder.report.setText(decoded.getReport());
            } else {
                holder.reportLabel.setVisibility(View.GONE);
                holder.report.setVisibility(View.GONE);
            }
            if (!decoded.getRemarks().isEmpty()) {
                holder.remark.setVisibility(View.VISIBLE);
                holder.remarkLabel.setVisibility(View.VISIBLE);
                holder.remark.setText(decoded.getRemarks());
            } else {
                holder.remark.setVisibility(View.GONE);
                holder.remarkLabel.setVisibility(View.GONE);
            }
            if (!decoded.getPrecipitation().isEmpty()) {
                holder.precipitationLabel.setVisibility(View.VISIBLE);
                holder.precipitation.setVisibility(View.VISIBLE);
                holder.precipitation.setText(decoded.getPrecipitation());
            } else {
                holder.precipitation.setVisibility(View.GONE);
                holder.precipitationLabel.setVisibility(View.GONE);
            }
            if (!decoded.getPressure().isEmpty()) {
                holder.pressure.setVisibility(View.VISIBLE);
                holder.pressureLabel.setVisibility(View.VISIBLE);
                holder.pressure.setText(decoded.getPressure());
            } else {
                holder.pressure.setVisibility(View.GONE);
                holder.pressureLabel.setVisibility(View.GONE);
            }

        } else {
            // This branch handles every holder not matched above, which in practice is
            // TafViewHolder. Each call replaces the container's child views.
            Journey.Section section = (Journey.Section) items.get(position);
            // The section heading is rebuilt as a bold, 16 sp TextView on each bind instead of
            // coming from the inflated layout.
            TextView title = new TextView(context);
            title.setText(section.getHeading());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP,16f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 8 dp is converted to pixels by Utils.dpToPixels. The title gets that as its top
            // margin and a quarter of it as its bottom margin, so a result of 24 gives a bottom
            // margin of 6, and the integer division means 10 also gives 2.
            int margen = (int) Utils.dpToPixels(8,context);
            params.setMargins(0,margen,0,0);
            title.setLayoutParams(params);
            title.setTextColor(context.getResources().getColor(R.color.azul));
            title.setTypeface(null, Typeface.BOLD);
            LinearLayout container = ((TafViewHolder) vh).container;
            // The recycled container still holds the previous section's views, so it is emptied
            // before the new ones are added; otherwise rows would pile up.
            container.removeAllViews();
            container.addView(title);
            ((LinearLayout.LayoutParams) title.getLayoutParams()).bottomMargin = margen / 4;
            ArrayList<Journey.Detail> details = section.getDetails();
            // Both colours are parsed once per bind and shared by every detail.
            int colorTitle= Color.parseColor("#444444");
            int colorText= Color.parseColor("#767676");
            for(Journey.Detail detail:details) {
                TextView subtitle= new TextView(context);
                subtitle.setText(detail.getPeriod());
                subtitle.setTypeface(null, Typeface.BOLD);
                subtitle.setTextColor(colorTitle);
                // Wind, visibility, maximum and minimum temperature are added in that fixed order,
                // and only when non-empty. Each passes through Utils.boldBeforeColon and ends with
                // a <br>. A detail whose four fields are all empty still adds its period subtitle,
                // followed by an empty text view.
                StringBuilder stringHTML = new StringBuilder();
                if (!detail.getWind().isEmpty()) {
                    stringHTML.append(Utils.boldBeforeColon(detail.getWind())).append("<br>");
                }
                if (!detail.getVisibility().isEmpty()) {
                    stringHTML.append(Utils.boldBeforeColon(detail.getVisibility())).append("<br>");
                }
                if (!detail.getMaxTemperature().isEmpty()) {
                    stringHTML.append(Utils.boldBeforeColon(detail.getMaxTemperature())).append("<br>");
                }
                if (!detail.getMinTemperature().isEmpty()) {
                    stringHTML.append(Utils.boldBeforeColon(detail.getMinTemperature())).append("<br>");
                }

                TextView text= new TextView(context);
                text.setText(Html.fromHtml(stringHTML.toString()));
                text.setTextColor(colorText);
                // Both views are added without layout params, so the LinearLayout supplies its own
                // LinearLayout.LayoutParams. That is what makes the casts below succeed before the
                // left indent is applied.
                container.addView(subtitle);
                container.addView(text);
                ((LinearLayout.LayoutParams) subtitle.getLayoutParams()).leftMargin = margen;
                ((LinearLayout.LayoutParams) text.getLayoutParams()).leftMargin = margen;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Codes 0, 2 and 4 each get their own layout; 1, 3 and -1 all fall through to the
        // key/value body. Layouts are inflated with no parent, so their root layout params are
        // lost. The body and decode rows get explicit full-width, wrap-height params, while the
        // head and section rows are left for the RecyclerView to supply.
        if (viewType == 0) {
            @SuppressLint("InflateParams") View view = View.inflate(context, R.layout.metar_head, null);
            return new HeadViewHolder(view);
        } else if (viewType == 2) {
            View view = View.inflate(context, R.layout.decode_structure, null);
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new DecodeViewHolder(view);
        } else if (viewType == 4) {
            @SuppressLint("InflateParams") View view = View.inflate(context, R.layout.decode_taf_structure, null);
            return new TafViewHolder(view);
        } else {
            @SuppressLint("InflateParams") View view = View.inflate(context, R.layout.metar_body, null);
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new KeyValueViewHolder(view);
        }
    }

    /**
     * Caches each decoded-report value view together with its label, so that binding can show or
     * hide them as a pair.
     */
    class DecodeViewHolder extends RecyclerView.ViewHolder {
        final TextView pressure;
        final TextView humidity;
        final TextView temperature;
        final TextView wind;
        final TextView clouds;
        final TextView date;
        final TextView visibility;
        final TextView report;
        final TextView snow;
        final TextView remark;
        final TextView precipitation;
        final TextView pressureLabel;
        final TextView humidityLabel;
        final TextView windLabel;
        final TextView temperatureLabel;
        final TextView visibilityLabel;
        final TextView precipitationLabel;
        final TextView remarkLabel;
        final TextView snowLabel;
        final TextView reportLabel;
        final TextView cloudsLabel;

        DecodeViewHolder(View view) {
            super(view);
            humidity = view.findViewById(R.id.humedad);
            humidityLabel = view.findViewById(R.id.humedad_label);
            temperature = view.findViewById(R.id.temperatura);
            wind = view.findViewById(R.id.wind);
            clouds = view.findViewById(R.id.nubes);
            date = view.findViewById(R.id.fecha);
            visibility = view.findViewById(R.id.visibilidad);
            visibilityLabel = view.findViewById(R.id.visibilidad_label);
            cloudsLabel = view.findViewById(R.id.nubes_label);
            windLabel = view.findViewById(R.id.wind_label);
            temperatureLabel = view.findViewById(R.id.temperatura_label);
            report = view.findViewById(R.id.report);
            reportLabel = view.findViewById(R.id.report_label);
            snowLabel = view.findViewById(R.id.snow_label);
            snow = view.findViewById(R.id.snow);
            precipitation = view.findViewById(R.id.precipitation);
            precipitationLabel = view.findViewById(R.id.precipitation_label);
            pressure = view.findViewById(R.id.pressure);
            pressureLabel = view.findViewById(R.id.pressure_label);
            remark = view.findViewById(R.id.remark);
            remarkLabel = view.findViewById(R.id.remark_label);
        }
    }

    class KeyValueViewHolder extends RecyclerView.ViewHolder {
        final TextView key;
        final TextView value;
        KeyValueViewHolder(View view) {
            super(view);
            value = view.findViewById(R.id.value);
            key = view.findViewById(R.id.key);
        }
    }

    class HeadViewHolder extends RecyclerView.ViewHolder {
        final TextView head;
        HeadViewHolder(View view) {
            super(view);
            head = view.findViewById(R.id.head);
        }
    }

    /**
     * The container starts from the inflated layout and is refilled in code on every bind.
     */
    class TafViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout container;
        TafViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.linear);
        }
    }

    /**
     * Replaces the contents in place, so the list object owned by the adapter stays the same.
     */
    public void setItems(ArrayList<Object> resultado) {
        items.clear();
        items.addAll(resultado);
    }
}
