package app.text;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.util.Collections;

/**
 * Legacy Dialogflow v1 {@code query} request. Arguments: the full query URL and the client
 * access token. Hands back the service's JSON, or {"ar_error": text} when the request fails.
 */
public class DialogflowRequest extends AsyncTask<String, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(String... params) {
        try {
            HttpJson.Response response = HttpJson.request(params[0],
                    Collections.singletonMap("Authorization", "Bearer " + params[1]), null, 30000);
            JSONObject json = response.json();
            if (!response.isOk() || json == null) {
                return HttpJson.error("ar_error", "Dialogflow ERR: " + HttpJson.errorMessage(response));
            }
            return json;
        } catch (Exception e) {
            return HttpJson.error("ar_error", "Dialogflow ERR: " + e);
        }
    }
}
