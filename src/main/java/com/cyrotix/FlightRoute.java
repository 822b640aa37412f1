/*
 * Holds a named, ordered list of waypoints and can turn that list into bare map positions for
 * drawing a route. Each nested Waypoint carries a map position plus a label, a note, and speed and
 * altitude values with their units, all kept as text. Callers build and edit a route through the
 * list that getWaypoints returns, because FlightRoute has no add or remove methods of its own.
 */
package com.cyrotix;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class FlightRoute {
    /**
     * The live list is handed out as is, so its order is the route order and changes made by
     * callers take effect here directly.
     */
    private ArrayList<Waypoint> waypoints = new ArrayList<>();
    private String name;

    public ArrayList<Waypoint> getWaypoints() {
        return waypoints;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    /**
     * A new list is built on each call, with one entry per waypoint in route order; a waypoint
     * whose position was never set contributes a null entry.
     */
    public ArrayList<LatLng> getPositions() {
        ArrayList<LatLng> positions = new ArrayList<>();
        for (Waypoint w : waypoints) {
            positions.add(w.position);
        }
        return positions;
    }

    public static class Waypoint {
        private String label = "";
        private LatLng position;

        /**
         * These four values stay at their defaults until the setters below replace them.
         */
        private String speed = "300";
        private String altitude = "300";
        private String speedUnit = "ias";
        private String altitudeUnit = "fl";

        public String getLabel() {
            return label;
        }

        public LatLng getPosition() {
            return position;
        }

        public String getAltitude() {
            return altitude;
        }

        public String getAltitudeUnit() {
            return altitudeUnit;
        }

        /**
         * The note starts as an empty string, so getNote never returns null unless setNote is
         * given null.
         */
        private String note = "";


        public String getNote() {
            return note;
        }

        public String getSpeed() {
            return speed;
        }

        public String getSpeedUnit() {
            return speedUnit;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setPosition(LatLng position) {
            this.position = position;
        }

        public void setAltitude(String altitude) {
            this.altitude = altitude;
        }

        public void setAltitudeUnit(String altitudeUnit) {
            this.altitudeUnit = altitudeUnit;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setSpeed(String speed) {
            this.speed = speed;
        }

        public void setSpeedUnit(String speedUnit) {
            this.speedUnit = speedUnit;
        }
    }
}
