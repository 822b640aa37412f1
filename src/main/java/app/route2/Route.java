/*
 * Mutable record of one weather observation: text fields for conditions plus a list of cloud
 * Steps, each pairing a condition with an integer height. Setters only store what they receive and
 * getters return it, so a caller fills a Route field by field and any reader must allow for any
 * field still being null.
 */
package app.route2;

import java.util.ArrayList;

/**
 * Every field is text as given and stays null until set; wind and temperature are never parsed
 * into numbers.
 */
public class Route {
    private String date;
    private String remarks;

    /**
     * Cloud layers as Step entries, kept in whatever order the caller built the list; null until
     * setClouds runs.
     */
    private ArrayList<Step> clouds;

    private String wind;
    private String temperature;
    private String humidity;
    private String pressure;
    private String visibility;
    private String precipitation;
    private String snow;
    /**
     * Held apart from remarks; nothing here links it to the other fields or derives them from it.
     */
    private String report;


    public ArrayList<Step> getClouds() {
        return clouds;
    }

    public String getDate() {
        return date;
    }

    public String getHumidity() {
        return humidity;
    }

    public String getPrecipitation() {
        return precipitation;
    }

    public String getPressure() {
        return pressure;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getReport() {
        return report;
    }

    public String getSnow() {
        return snow;
    }

    public String getTemperature() {
        return temperature;
    }

    public String getWind() {
        return wind;
    }

    public String getVisibility() {
        return visibility;
    }

    /**
     * Keeps the caller's list by reference rather than copying it; passing null leaves getClouds
     * returning null.
     */
    public void setClouds(ArrayList<Step> clouds) {
        this.clouds = clouds;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public void setPrecipitation(String precipitation) {
        this.precipitation = precipitation;
    }

    public void setPressure(String pressure) {
        this.pressure = pressure;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setReport(String report) {
        this.report = report;
    }

    public void setSnow(String snow) {
        this.snow = snow;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }
    // Does nothing.
    public void touch(String lang){
    }
    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    /**
     * The height defaults to 0 until set, and nothing here keeps the clouds sorted by it.
     */
    public static class Step{
        String condition;
        /**
         * Package-private like condition, so code in app.route2 can set it without the setter; a
         * stored 0 cannot be told apart from a height never set.
         */
        int height;

        public String getCondition() {
            return condition;
        }

        public int getHeight() {
            return height;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
}
