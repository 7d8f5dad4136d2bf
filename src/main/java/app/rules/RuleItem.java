/*
 * Mutable view of one rule row. Text setters turn null into an empty string and the mode setter
 * turns null into "single", so those getters never return null. A new item is therefore an enabled
 * single-reply rule with empty texts and no sub-rules.
 */
package app.rules;

/**
 * One row of the rules table as a list shows it.
 */
public class RuleItem {
    private int id;
    private String receivedMessage = "";
    private String replyMessage = "";
    private boolean enabled = true;
    private String label = "";
    /** The multiple_replies column: single, all, random, gpt3, dialogflow2, webhook, tasker. */
    private String replyMode = "single";
    /** Whether the rule shows the sub-rule button (it has sub-rules). */
    private boolean hasSubmenu;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getReceivedMessage() {
        return receivedMessage;
    }

    public void setReceivedMessage(String receivedMessage) {
        this.receivedMessage = receivedMessage == null ? "" : receivedMessage;
    }

    public String getReplyMessage() {
        return replyMessage;
    }

    public void setReplyMessage(String replyMessage) {
        this.replyMessage = replyMessage == null ? "" : replyMessage;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label == null ? "" : label;
    }

    public String getReplyMode() {
        return replyMode;
    }

    /**
     * Named after the column it fills; the value is read back through getReplyMode.
     */
    public void setMultipleReplies(String multipleReplies) {
        this.replyMode = multipleReplies == null ? "single" : multipleReplies;
    }

    public boolean hasSubmenu() {
        return hasSubmenu;
    }

    public void setHasSubmenu(boolean hasSubmenu) {
        this.hasSubmenu = hasSubmenu;
    }
}
