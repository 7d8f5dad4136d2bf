/*
 * Tests webhook replies against a local HTTP server. The server records the Authorization header,
 * the X-Rule header and the JSON body of each request, and always answers with the two replies
 * "one" and "two". The first test runs the notification engine from EngineTest with a webhook
 * rule, then checks both the replies sent and the request the server saw. The second builds the
 * main list from three rules and reads the text each row's send button shares. Every request
 * overwrites the recorded fields, so assertions see only the last request.
 */
package syvovex.autoresponderforsignal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Replies that ask a web service (here a webhook on 127.0.0.1), by the engine and by hand from the main list. */
@RunWith(RobolectricTestRunner.class)
public class RemoteReplyTest {
    /**
     * Written by the server's handler thread and read by the test thread once the reply has been
     * seen.
     */
    HttpServer server;
    String hook, auth, header;
    JSONObject posted;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hook", exchange -> {
            auth = exchange.getRequestHeaders().getFirst("Authorization");
            header = exchange.getRequestHeaders().getFirst("X-Rule");
            // A body that is not valid JSON leaves posted null, so the failure shows up in the
            // test's later getJSONObject rather than inside the handler.
            try (InputStream in = exchange.getRequestBody()) {
                posted = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                posted = null;
            }
            // The declared length is the byte count of the UTF-8 answer, which must match what is
            // written.
            byte[] answer = "{\"replies\":[{\"message\":\"one\"},{\"message\":\"two\"}]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // the rule's URL field as Rule stores it: url<#>user<#>password<##>header<#>value
        hook = "http://127.0.0.1:" + server.getAddress().getPort() + "/hook<#>user<#>pw<##>X-Rule<#>rule %rule_id%";
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting for exchanges in progress, so the port is
        // released before the next test.
        server.stop(0);
    }

    @Test
    public void webhookRuleAnswersWithTheServersReplies() throws Exception {
        // EngineTest is used here as a helper object: its setUp and tearDown are called by hand,
        // and tearDown sits in finally so the service is released even when an assertion fails.
        EngineTest engine = new EngineTest();
        engine.setUp();
        // The returned id lets the test check that ruleId in the body and the %rule_id% in the
        // header both carry this rule's id.
        long id = EngineTest.rule(engine.db, 1, "none", "*", hook, "b", "webhook");
        engine.startService();
        try {
            engine.service.onNotificationPosted(engine.message("Alice", "what's up?"));
            EngineTest.drain(engine.service);
            assertEquals(Arrays.asList("one", "two"), EngineTest.sent(EngineTest.REPLY_ACTION));
        } finally {
            engine.tearDown();
        }
        JSONObject query = posted.getJSONObject("query");
        // The body's query joins sender, message, rule id and the group flag; for rule 7 the
        // expected string is "Alice|what's up?|7|false".
        assertEquals("Alice|what's up?|" + id + "|false", query.getString("sender") + "|" + query.getString("message")
                + "|" + query.getInt("ruleId") + "|" + query.getBoolean("isGroup"));
        assertEquals(EngineTest.SIGNAL, posted.getString("messengerPackageName"));
        // The user and password from the stored URL are sent as HTTP Basic auth: "Basic " plus the
        // Base64 of "user:pw" with no line breaks.
        assertEquals("Basic " + Base64.encodeToString("user:pw".getBytes(), Base64.NO_WRAP), auth);
        // The header value "rule %rule_id%" arrives with the id filled in, for example "rule 7".
        assertEquals("rule " + id, header);
    }

    @Test
    public void sendingByHandSharesTheReplyOrTheWebhooksAnswer() throws Exception {
        SQLiteDatabase db = EngineTest.freshDatabase(RuntimeEnvironment.getApplication());
        EngineTest.rule(db, 1, "none", "hello", "Hi there<#>unused", "b", "single");
        EngineTest.rule(db, 2, "none", "order status", hook, "b", "webhook");
        EngineTest.rule(db, 3, "none", "empty", "", "b", "random");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = MainActivityTest.startList(activity);

        // A single-reply rule shares only the text before "<#>". A webhook rule shares the
        // server's replies joined by a blank line ("one\n\ntwo"). A random rule with an empty
        // reply shares "".
        assertEquals("Hi there", shared(activity, list, 0));
        assertEquals("one\n\ntwo", shared(activity, list, 1));
        assertEquals("", shared(activity, list, 2));
        // When a reply is sent by hand, the webhook gets "AutoResponder" as the sender and the
        // rule's received text as the message.
        assertEquals("AutoResponder|order status", posted.getJSONObject("query").getString("sender") + "|"
                + posted.getJSONObject("query").getString("message"));
    }

    /** Taps the row's send button and returns the text of the share sheet it opens. */
    static String shared(MainActivity activity, RecyclerView list, int row) throws InterruptedException {
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.send_directly).performClick();
        // Tries up to 250 times. An empty answer waits 20 ms before the next try, while a started
        // activity that is not a chooser is skipped at once. If no chooser turns up, an
        // AssertionError ends the test.
        for (int i = 0; i < 250; i++) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
                // The chooser wraps the real SEND intent in EXTRA_INTENT, and that intent's
                // EXTRA_TEXT is the shared text.
                Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, send.getAction());
                return send.getStringExtra(Intent.EXTRA_TEXT);
            }
            if (started == null) Thread.sleep(20);
        }
        throw new AssertionError("no share sheet opened");
    }
}
