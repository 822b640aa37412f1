/*
 * Turns one airport's JSON response into the sheet's list and wires the raw/decode toggle and the
 * reload button. The entries list pairs header strings with model objects for MetarAdapter.
 * Choosing decode shows a copy where the latest Trip is replaced by its Route and each Journey by
 * its Section; choosing raw restores the original list. The reload button gets a
 * ReloadClickListener that refetches the same code.
 */
package com.cyrotix.map;

import android.view.View;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.volley.Response;
import com.cyrotix.MetarAdapter;
import com.cyrotix.R;

import app.route2.Item;
import app.route2.Journey;
import app.route2.Route;
import app.route2.Trip;

import java.util.ArrayList;

import org.json.JSONObject;

class MetarResponseListener implements Response.Listener<JSONObject> {

    /**
     * The code this response was requested for, used by reloads; separate from the "name" read
     * from the response body.
     */
    final String icao;
    final MetarFragment fragment;

    MetarResponseListener(MetarFragment fragment, String icao) {
        this.fragment = fragment;
        this.icao = icao;
    }

    @Override
    public void onResponse(JSONObject response) {
        // Order matters: "AERODROME" and its item first, then METAR, then TAF entries. The decoded
        // view finds the latest METAR right after its header in this list.
        final ArrayList<Object> entries = new ArrayList<>();
        JSONObject airport = response.optJSONObject("aerodrome");
        if (airport != null) {
            String icao = airport.optString("name");
            String city = airport.optString("city");
            String state = airport.optString("state");
            String source = airport.optString("source");
            Item item = new Item();
            item.setTitle(icao);
            item.setName(city);
            item.setLabel(state);
            item.touch(source);
            entries.add("AERODROME");
            entries.add(item);
        }
        fragment.addMetarEntries(response, entries);
        fragment.addTafEntries(response, entries);
        final MetarAdapter adapter = new MetarAdapter(fragment.activity, entries);
        // Raw is selected before the new listener is attached, so this fires only a listener left
        // from an earlier response, which updates that earlier adapter.
        fragment.viewOption.check(R.id.raw);
        fragment.viewOption.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                if (id == R.id.decode) {
                    // A shallow copy, so entries keeps the raw order for switching back.
                    ArrayList<Object> items =
                            (ArrayList<Object>) entries.clone();
                    // The latest METAR report follows its header; without one there is no decode.
                    int latest = entries.indexOf("METAR/SPECI") + 1;
                    // Without the header, indexOf gives -1 and latest becomes 0; then, or when the
                    // Trip has no Route, the adapter keeps its current list.
                    Route route = latest > 0 ? ((Trip) entries.get(latest)).getRoute() : null;
                    if (route != null) {
                        items.remove(latest);
                        items.add(latest, route);
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i) instanceof Journey) {
                                Journey journey = (Journey) items.get(i);
                                Journey.Section section = journey.getSection();
                                // Replacing in place keeps every position, so the index stays
                                // valid during the loop.
                                items.remove(i);
                                items.add(i, section);
                            }
                        }
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    adapter.setItems(entries);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        fragment.sheetView.findViewById(R.id.progress).setVisibility(View.GONE);
        fragment.recycler
                .setLayoutManager(new LinearLayoutManager(fragment.activity,
                        LinearLayoutManager.VERTICAL, false));
        fragment.recycler.setAdapter(adapter);
        // Replaced on each response, so reload always refetches the airport loaded last.
        fragment.activity.findViewById(R.id.reload).setOnClickListener(new ReloadClickListener(this));
    }
}
