/*
 * A Pair of two strings extended with an optional Section, which holds a heading and a list of
 * Detail records; every value is text kept as given and starts null. Callers fill Details, collect
 * them in a list, put it in a Section and attach that with setSection; no method here reads across
 * these levels or checks that any level is present.
 */
package app.route2;

import java.util.ArrayList;

public class Journey extends Pair {
    /**
     * Null until setSection runs; the getter returns this same object, so changes made through it
     * are seen by every holder of this Journey.
     */
    private Section section;

    public Journey(String first, String second) {
        super(first, second);
    }

    public Section getSection() {
        return section;
    }

    public void setSection(Section section) {
        this.section = section;
    }
    /**
     * One TAF group: its period, wind, visibility and the two temperatures, each kept as the text
     * given.
     */
    public static class Detail{
        private String period;
        private String wind;
        private String visibility;
        private String maxTemperature;
        private String minTemperature;

        public String getPeriod() {
            return period;
        }

        public String getMaxTemperature() {
            return maxTemperature;
        }

        public String getMinTemperature() {
            return minTemperature;
        }

        public String getVisibility() {
            return visibility;
        }

        public String getWind() {
            return wind;
        }

        public void setPeriod(String period) {
            this.period = period;
        }

        public void setMaxTemperature(String maxTemperature) {
            this.maxTemperature = maxTemperature;
        }

        public void setMinTemperature(String minTemperature) {
            this.minTemperature = minTemperature;
        }

        public void setVisibility(String visibility) {
            this.visibility = visibility;
        }

        public void setWind(String wind) {
            this.wind = wind;
        }
    }
    public static class Section{
        private String heading;
        /**
         * Stored by reference from setDetails and null until then; nothing here copies, sorts or
         * checks the list.
         */
        private ArrayList<Detail> details;

        public String getHeading() {
            return heading;
        }

        public ArrayList<Detail> getDetails() {
            return details;
        }

        public void setHeading(String heading) {
            this.heading = heading;
        }

        public void setDetails(ArrayList<Detail> details) {
            this.details = details;
        }
    }
}
