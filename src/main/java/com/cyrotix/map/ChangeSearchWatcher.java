/*
 * Debounces typing in the waypoint-change field. Each edit cancels the fragment's pending timer,
 * and unless the fragment is suppressing watchers, a new Timer fires a DelayedSearchTask 200 ms
 * later. The timer belongs to the fragment, so every other watcher there shares it.
 */
package com.cyrotix.map;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;

class ChangeSearchWatcher implements TextWatcher {

    final FlightPlanFragment fragment;

    ChangeSearchWatcher(FlightPlanFragment flightPlanFragment) {
        this.fragment = flightPlanFragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (fragment.searchTimer != null) {
            fragment.searchTimer.cancel();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (!fragment.suppressWatchers) {
            fragment.searchTimer = new Timer();
            fragment.searchTimer.schedule(new DelayedSearchTask(this, editable), 200);
        }
    }
}
