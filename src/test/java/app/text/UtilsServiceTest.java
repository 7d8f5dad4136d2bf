/*
 * Checks each network task against a local HttpServer on the loopback address. Its handler records
 * the method, path, Authorization and X-Rule headers and body of the last request into fields. It
 * answers with the status and text that serve set beforehand. Each test calls serve, runs a task
 * and blocks on get for its JSONObject, then compares the recorded request and the parsed result.
 * The server is started before and stopped after every test.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Each service task against a small server on 127.0.0.1: the request it sends, the JSON it hands back. */
@RunWith(RobolectricTestRunner.class)
public class UtilsServiceTest {
    private HttpServer server;
    private String base;
    /**
     * Status and body for the next response: the test thread writes them through serve and the
     * server thread reads them when a request arrives.
     */
    private int code;
    private String answer;
    /**
     * Parts of the most recent request, overwritten by each new one, so an assertion has to follow
     * the call it checks and come before the next.
     */
    private String method, path, auth, header, body;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is why base is built from the real port
        // only after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().toString();
            auth = exchange.getRequestHeaders().getFirst("Authorization");
            header = exchange.getRequestHeaders().getFirst("X-Rule");
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // answer is read when the request arrives, so serve must run before the task is
            // executed or the handler has no text to send.
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void serve(int status, String json) {
        code = status;
        answer = json;
    }

    @Test
    public void webhookPostsBodyWithHeadersAndHandsBackReplies() throws Exception {
        serve(200, "{\"replies\":[{\"message\":\"a\"},{\"message\":\"b\"}]}");
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Basic dTpw");
        headers.put("X-Rule", "7");
        JSONObject query = new JSONObject().put("query", new JSONObject().put("message", "hi"));
        // get blocks until the task has finished, so the fields recorded by the handler are set
        // when the assertions below read them.
        JSONObject result = new WebhookTask().execute("webhook", base + "/hook", headers, query).get();
        assertEquals("POST /hook Basic dTpw 7", method + " " + path + " " + auth + " " + header);
        assertEquals("hi", new JSONObject(body).getJSONObject("query").getString("message"));
        assertEquals("b", result.getJSONArray("replies").getJSONObject(1).getString("message"));

        // A 500 status with a body that is not JSON still gives back a JSONObject, one with an
        // "error" key, rather than throwing.
        serve(500, "down");
        assertTrue(new WebhookTask().execute("webhook", base + "/hook", headers, query).get().has("error"));
    }

    @Test
    public void dialogflowV2DetectIntentAndItsError() throws Exception {
        serve(200, "{\"queryResult\":{\"action\":\"greet\"}}");
        // The arguments are the detectIntent URL, the bearer token, the query text and the
        // language code, and the body places the last two under queryInput.text as text and
        // languageCode.
        JSONObject result = new DialogflowTask().execute(base + "/v2/projects/p/agent/sessions/s:detectIntent", "tok", "hello", "de").get();
        assertEquals("POST Bearer tok", method + " " + auth);
        JSONObject text = new JSONObject(body).getJSONObject("queryInput").getJSONObject("text");
        assertEquals("hello de", text.getString("text") + " " + text.getString("languageCode"));
        assertEquals("greet", result.getJSONObject("queryResult").getString("action"));

        serve(403, "{\"error\":{\"code\":403,\"message\":\"denied\"}}");
        // On a 403 the error object from the response body is handed back, so its message can be
        // read directly.
        assertEquals("denied", new DialogflowTask().execute(base + "/x", "tok", "q", "en").get().getJSONObject("error").getString("message"));
    }

    @Test
    public void dialogflowV1QueryAndItsError() throws Exception {
        serve(200, "{\"result\":{\"action\":\"a\"}}");
        // The query travels in the URL of a GET request with no body; on an error status the
        // result carries an "ar_error" key instead.
        JSONObject result = new DialogflowRequest().execute(base + "/v1/query?lang=en&query=hi", "tok").get();
        assertEquals("GET /v1/query?lang=en&query=hi Bearer tok", method + " " + path + " " + auth);
        assertEquals("a", result.getJSONObject("result").getString("action"));

        serve(401, "{\"status\":{\"code\":401}}");
        assertTrue(new DialogflowRequest().execute(base + "/v1/query", "tok").get().has("ar_error"));
    }

    @Test
    public void moderationSendsInputWithKey() throws Exception {
        serve(200, "{\"results\":[{\"flagged\":true}]}");
        JSONObject result = new ModerationTask().execute(base + "/v1/moderations", "key", "text").get();
        assertEquals("POST Bearer key text", method + " " + auth + " " + new JSONObject(body).getString("input"));
        assertTrue(result.getJSONArray("results").getJSONObject(0).getBoolean("flagged"));
    }

    @Test
    public void chatCompletionSendsTheRuleSettingsAndReportsErrors() throws Exception {
        serve(200, "{\"choices\":[{\"message\":{\"content\":\"hey\"}}]}");
        // Every setting is passed as a string and converted. "600" is sent as an integer. "1" and
        // "0" become the doubles 1.0 and 0.0. "END" is sent as the stop string.
        JSONObject result = new ChatCompletionTask().execute(base + "/v1/chat/completions", "key", "prompt",
                "gpt-x", "600", "0.9", "1", "END", "0.6", "0").get();
        JSONObject sent = new JSONObject(body);
        assertEquals("Bearer key", auth);
        assertEquals("gpt-x prompt 600 0.9 1.0 END 0.6 0.0", sent.getString("model") + " "
                + sent.getJSONArray("messages").getJSONObject(0).getString("content") + " " + sent.getInt("max_tokens") + " "
                + sent.getDouble("temperature") + " " + sent.getDouble("top_p") + " " + sent.getString("stop") + " "
                + sent.getDouble("presence_penalty") + " " + sent.getDouble("frequency_penalty"));
        assertEquals("hey", result.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content"));

        serve(401, "{\"error\":{\"message\":\"Incorrect API key\"}}");
        // Blank settings are accepted, and on a 401 the message from the response's error object
        // comes back under "ARerror".
        assertEquals("Incorrect API key", new ChatCompletionTask().execute(base + "/v1/chat/completions", "bad", "p",
                "gpt-x", "", "", "", "", "", "").get().getString("ARerror"));
    }

    @Test
    public void completionSendsPrompt() throws Exception {
        serve(200, "{\"choices\":[{\"text\":\" hi\"}]}");
        JSONObject result = new CompletionTask().execute(base + "/v1/completions", "key", "prompt",
                "davinci", "50", "", "", "", "", "").get();
        JSONObject sent = new JSONObject(body);
        // A blank temperature string leaves the temperature key out of the request entirely, so
        // has returns false, while "50" arrives as max_tokens.
        assertEquals("davinci prompt 50 false", sent.getString("model") + " " + sent.getString("prompt") + " "
                + sent.getInt("max_tokens") + " " + sent.has("temperature"));
        assertEquals(" hi", result.getJSONArray("choices").getJSONObject(0).getString("text"));
    }
}
