/*
 * Runs on the UI thread and filters the fragment's waypoints by the text held in its task.
 */
package com.cyrotix.map;

class SearchRunnable implements Runnable {
    final DelayedSearchTask task;

    SearchRunnable(DelayedSearchTask delayedSearchTask) {
        this.task = delayedSearchTask;
    }

    @Override
    public void run() {
        task.watcher.fragment.searchWaypoints(task.editable);
    }
}
