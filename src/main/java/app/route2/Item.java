/*
 * Plain mutable holder for three separate text values, title, name and label; each starts null,
 * setters store whatever is passed, and nothing validates or links them.
 */
package app.route2;

public class Item {
    private String title;
    private String name;
    private String label;

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return label;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    // Does nothing.
    public void touch(String lang) {
    }
}
