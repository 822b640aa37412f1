package app.route2;

import java.util.ArrayList;

/**
 * Start and end are fixed by Pair; the section is null until setSection runs.
 */
public class Journey extends Pair {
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
     * Value and unit are kept as separate strings; nothing here converts or validates the value
     * against its unit.
     */
    public static class Detail{
        private String code;
        private String label;
        private String value;
        private String unit;
        private String description;

        public String getCode() {
            return code;
        }

        public String getUnit() {
            return unit;
        }

        public String getDescription() {
            return description;
        }

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }
    /**
     * Heading and details are independent; details may be null or empty.
     */
    public static class Section{
        private String heading;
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

        /**
         * Stores the caller's list by reference, so later edits to it change this section.
         */
        public void setDetails(ArrayList<Detail> details) {
            this.details = details;
        }
    }
}
