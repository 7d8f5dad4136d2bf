package app.text;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * OpenAI (legacy) completion, for models that are not chat models. Same arguments as
 * {@link ChatCompletionTask}; the prompt goes in "prompt". Hands back the service's JSON
 * ({"choices":[{"text":…}]}), or {"ARerror": text} on a failure.
 */
public class CompletionTask extends AsyncTask<String, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(String... params) {
        try {
            return ChatCompletionTask.request(params, new JSONObject().put("model", params[3]).put("prompt", params[2]));
        } catch (Exception e) {
            return HttpJson.error("ARerror", e.toString());
        }
    }
}
