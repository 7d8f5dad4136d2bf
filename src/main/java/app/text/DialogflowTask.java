package app.text;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.util.Collections;

/**
 * Dialogflow ES v2 {@code detectIntent}. Arguments: the session's detectIntent URL, the OAuth
 * access token, the query text and the language code. Hands back the service's JSON; a failure
 * comes back in the service's own error shape {"error":{"message":…}}.
 */
public class DialogflowTask extends AsyncTask<String, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(String... params) {
        try {
            JSONObject body = new JSONObject().put("queryInput", new JSONObject()
                    .put("text", new JSONObject().put("text", params[2]).put("languageCode", params[3])));
            HttpJson.Response response = HttpJson.request(params[0],
                    Collections.singletonMap("Authorization", "Bearer " + params[1]), body, 30000);
            JSONObject json = response.json();
            if (response.isOk() && json != null) {
                return json;
            }
            if (json != null && json.optJSONObject("error") != null) {
                return json;
            }
            return error(HttpJson.errorMessage(response));
        } catch (Exception e) {
            return error(e.toString());
        }
    }

    private static JSONObject error(String message) {
        return new JSONObject(Collections.singletonMap("error", HttpJson.error("message", message)));
    }
}
