/*
 * Runs on the Timer's background thread once the 200 ms delay has passed. It hands the waypoint
 * search to the UI thread through a SearchRunnable, because that search fills a dropdown.
 */
package com.cyrotix.map;

import android.text.Editable;

import java.util.TimerTask;

class DelayedSearchTask extends TimerTask {
    final ChangeSearchWatcher watcher;
    final Editable editable;

    DelayedSearchTask(ChangeSearchWatcher changeSearchWatcher, Editable editable) {
        super();
        this.watcher = changeSearchWatcher;
        this.editable = editable;
    }

    @Override
    public void run() {
        watcher.fragment.activity.runOnUiThread(new SearchRunnable(this));
    }
}
