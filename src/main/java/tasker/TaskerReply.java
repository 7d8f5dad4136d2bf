package tasker;

/**
 * The answer a Tasker task sends back for one raised event, matched by the random message id. Reply
 * and go-to rule are never null.
 */
public class TaskerReply {
    private final int id;
    private volatile String reply = "";
    private volatile String goToRule = "";

    public TaskerReply(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply == null ? "" : reply;
    }

    public String getGoToRule() {
        return goToRule;
    }

    public void setGoToRule(String goToRule) {
        this.goToRule = goToRule == null ? "" : goToRule;
    }
}
