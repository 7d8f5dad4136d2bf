package app.chat;

/**
 * One row of the test chat: type 0 is the date bubble, 1 an incoming (bot) message, 2 the user's own
 * message.
 */
public class ChatMessage {
    private final int type;
    private final String text;
    private final long timestamp;

    public ChatMessage(int type, String text, long timestamp) {
        this.type = type;
        this.text = text;
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
