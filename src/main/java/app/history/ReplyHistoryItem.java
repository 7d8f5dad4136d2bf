/*
 * Plain holder for one reply_stats row. Whoever reads the table fills it through the setters, and
 * the history list reads it through the getters. Some getter names differ from their fields:
 * getSenderName returns groupParticipant, getReplyCount returns priority, and isGroupMessage
 * returns group. Nothing is validated, and string fields stay null until set.
 */
package app.history;

/**
 * One row of the reply_stats table as the reply history lists it.
 */
public class ReplyHistoryItem {
    /**
     * Row id in reply_stats.
     */
    private int id;
    private String packageName;
    /**
     * Id of the rule that produced this reply.
     */
    private int ruleId;
    private long timestamp;
    private String contactName;
    /**
     * is_group column, read back through isGroupMessage.
     */
    private boolean group;
    /**
     * group_participant column, read back through getSenderName.
     */
    private String groupParticipant;
    private String receivedMessage;
    private String replyMessage;
    private int multipleReplyNumber;
    /**
     * The rule's priority, read back through getReplyCount. A value of 1 or more marks a priority
     * reply.
     */
    private int priority;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getRuleId() {
        return ruleId;
    }

    public void setRuleId(int ruleId) {
        this.ruleId = ruleId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    /** is_group of the row. */
    public boolean isGroupMessage() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    /** group_participant: the sender inside a group. */
    public String getSenderName() {
        return groupParticipant;
    }

    public void setGroupParticipant(String groupParticipant) {
        this.groupParticipant = groupParticipant;
    }

    public String getReceivedMessage() {
        return receivedMessage;
    }

    public void setReceivedMessage(String receivedMessage) {
        this.receivedMessage = receivedMessage;
    }

    public String getReplyMessage() {
        return replyMessage;
    }

    public void setReplyMessage(String replyMessage) {
        this.replyMessage = replyMessage;
    }

    public void setMultipleReplyNumber(int multipleReplyNumber) {
        this.multipleReplyNumber = multipleReplyNumber;
    }

    /** The rule's priority (1 or more for a priority reply, which the list marks with a bell). */
    public int getReplyCount() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
