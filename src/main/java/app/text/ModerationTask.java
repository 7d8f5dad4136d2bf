package app.text;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.util.Collections;

/**
 * OpenAI moderation. Arguments: the moderations URL, the API key and the text to check. Hands
 * back the service's JSON ({"results":[{"flagged":…}]}), or {"ARerror": text} on a failure.
 */
public class ModerationTask extends AsyncTask<String, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(String... params) {
        try {
            HttpJson.Response response = HttpJson.request(params[0],
                    Collections.singletonMap("Authorization", "Bearer " + params[1]),
                    new JSONObject().put("input", params[2]), 30000);
            JSONObject json = response.json();
            if (!response.isOk() || json == null) {
                return HttpJson.error("ARerror", HttpJson.errorMessage(response));
            }
            return json;
        } catch (Exception e) {
            return HttpJson.error("ARerror", e.toString());
        }
    }
}
