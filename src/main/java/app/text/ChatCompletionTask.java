package app.text;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * OpenAI chat completion. Arguments, as the rule stores them: URL, API key, prompt, model,
 * max tokens, temperature, top_p, stop sequence, presence penalty, frequency penalty (an empty
 * setting is left to the service's default). Hands back the service's JSON
 * ({"choices":[{"message":{"content":…}}]}), or {"ARerror": text} on a failure.
 */
public class ChatCompletionTask extends AsyncTask<String, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(String... params) {
        try {
            JSONObject body = new JSONObject()
                    .put("model", params[3])
                    .put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", params[2])));
            return request(params, body);
        } catch (Exception e) {
            return HttpJson.error("ARerror", e.toString());
        }
    }

    /** Adds the model settings of {@code params} to {@code body}, sends it and reads the answer. */
    static JSONObject request(String[] params, JSONObject body) throws Exception {
        putNumber(body, "max_tokens", params[4], true);
        putNumber(body, "temperature", params[5], false);
        putNumber(body, "top_p", params[6], false);
        if (params[7] != null && !params[7].isEmpty()) {
            body.put("stop", params[7]);
        }
        putNumber(body, "presence_penalty", params[8], false);
        putNumber(body, "frequency_penalty", params[9], false);
        HttpJson.Response response = HttpJson.request(params[0],
                Collections.singletonMap("Authorization", "Bearer " + params[1]), body, 90000);
        JSONObject json = response.json();
        if (!response.isOk() || json == null) {
            return HttpJson.error("ARerror", HttpJson.errorMessage(response));
        }
        return json;
    }

    private static void putNumber(JSONObject body, String name, String value, boolean integer) throws JSONException {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        try {
            if (integer) {
                body.put(name, Integer.parseInt(value.trim()));
            } else {
                body.put(name, Double.parseDouble(value.trim()));
            }
        } catch (NumberFormatException e) {
            body.put(name, value.trim());
        }
    }
}
