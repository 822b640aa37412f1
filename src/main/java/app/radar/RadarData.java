/*
 * Holds what RadarManager fills from the timestamp service: every frame timestamp, the subset
 * within a time window, the scale colours, the zoom and the opacity. The getters return the live
 * lists, so callers share the same instances that the manager clears and refills.
 */
package app.radar;

import java.util.ArrayList;

public class RadarData {

    private int zoom;
    private double opacity;
    private ArrayList<Integer> timestamps;
    private ArrayList<Integer> filteredTimestamps;
    private ArrayList<String> colors;

    public RadarData() {
        this.timestamps = new ArrayList<Integer>();
        this.filteredTimestamps = new ArrayList<Integer>();
        this.colors = new ArrayList<String>();
    }

    public ArrayList<String> getColors() {
        return colors;
    }

    public ArrayList<Integer> getTimestamps() {
        return timestamps;
    }

    public ArrayList<Integer> getFilteredTimestamps() {
        return filteredTimestamps;
    }

    public double getOpacity() {
        return opacity;
    }

    public int getZoom() {
        return zoom;
    }

    // The locality zoom is not stored.
    public void setLocalityZoom(int localityZoom) {
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }
}
