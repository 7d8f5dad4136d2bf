package app.text;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.util.Map;

/**
 * POSTs a rule's webhook request. Arguments: {@code "webhook"}, the URL, the request headers
 * ({@code Map<String, String>}) and the JSON body. Hands back the server's JSON
 * ({"replies":[{"message":…}]}), or {"error": text} when the request fails.
 */
public class WebhookTask extends AsyncTask<Object, Void, JSONObject> {

    @Override
    @SuppressWarnings("unchecked")
    protected JSONObject doInBackground(Object... params) {
        try {
            HttpJson.Response response = HttpJson.request((String) params[1], (Map<String, String>) params[2], (JSONObject) params[3], 30000);
            if (!response.isOk()) {
                return HttpJson.error("error", "Webserver ERR: " + HttpJson.errorMessage(response));
            }
            JSONObject json = response.json();
            if (json == null) {
                return HttpJson.error("error", "Webserver ERR: No JSON returned.");
            }
            return json;
        } catch (Exception e) {
            return HttpJson.error("error", "Webserver ERR: " + e);
        }
    }
}
