package app.rules;

/**
 * One entry of a pick list: the title shown and the value inserted or returned.
 */
public class ActionOption {
    private String title;
    private String value;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
