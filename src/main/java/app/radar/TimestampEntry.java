/*
 * Radar frame tile; RadarOverlay passes milliseconds and the seconds string as name.
 */
package app.radar;

import timeline.WeatherTile;

public class TimestampEntry extends WeatherTile {

    public TimestampEntry(long timestamp, String imageName) {
        super(timestamp, imageName);
    }

}
