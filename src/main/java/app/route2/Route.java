package app.route2;

import java.util.ArrayList;

/**
 * Every field is text as given and stays null until set; distance and duration are never parsed
 * into numbers.
 */
public class Route {
    private String origin;
    private String destination;

    private ArrayList<Step> steps;

    private String distance;
    private String duration;
    private String summary;
    private String startAddress;
    private String endAddress;
    private String polyline;
    private String mode;
    private String copyright;


    /**
     * Returns the stored list itself, so changes made by the caller show up in this route.
     */
    public ArrayList<Step> getSteps() {
        return steps;
    }

    public String getOrigin() {
        return origin;
    }

    public String getSummary() {
        return summary;
    }

    public String getPolyline() {
        return polyline;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public String getDestination() {
        return destination;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getMode() {
        return mode;
    }

    public String getDuration() {
        return duration;
    }

    public String getDistance() {
        return distance;
    }

    public String getEndAddress() {
        return endAddress;
    }

    /**
     * Keeps the caller's list by reference rather than copying it; passing null leaves getSteps
     * returning null.
     */
    public void setSteps(ArrayList<Step> steps) {
        this.steps = steps;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setPolyline(String polyline) {
        this.polyline = polyline;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }
    // Does nothing.
    public void touch(String lang){
    }
    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    /**
     * The order defaults to 0 until set, and nothing here keeps the steps sorted by it.
     */
    public static class Step{
        String instruction;
        int order;

        public String getInstruction() {
            return instruction;
        }

        public int getOrder() {
            return order;
        }

        public void setInstruction(String instruction) {
            this.instruction = instruction;
        }

        public void setOrder(int order) {
            this.order = order;
        }
    }
}
