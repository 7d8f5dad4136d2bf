package tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;

/**
 * Receives the plug-in's "&lt;pkg&gt;.TASKER_REPLY.&lt;id&gt;" broadcast (sent by FireReceiver), stores its
 * "reply" and "go_to_rule_id" extras and releases the engine waiting on the latch.
 */
public class TaskerReplyReceiver extends BroadcastReceiver {
    private final CountDownLatch signal;
    private final TaskerReply reply;

    public TaskerReplyReceiver(CountDownLatch signal, TaskerReply reply) {
        this.signal = signal;
        this.reply = reply;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        reply.setReply(intent.getStringExtra("reply"));
        reply.setGoToRule(intent.getStringExtra("go_to_rule_id"));
        signal.countDown();
    }
}
