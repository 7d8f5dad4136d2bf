/*
 * Carries what is needed to answer a notification later: the sender, the reply Action, that
 * action's RemoteInputs, and whether the chat is a group. The setters store each value as given;
 * the list is kept by reference, so later changes by the caller show through.
 */
package app.rules;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.util.ArrayList;

/**
 * A notification's reply action, kept with its sender and remote inputs.
 */
public class PendingReply {
    private String sender;
    private NotificationCompat.Action action;
    private ArrayList<RemoteInput> remoteInputs;
    private boolean group;

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setAction(NotificationCompat.Action action) {
        this.action = action;
    }

    public void setRemoteInputs(ArrayList<RemoteInput> remoteInputs) {
        this.remoteInputs = remoteInputs;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
}
