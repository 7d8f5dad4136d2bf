/*
 * Builds the text of automatic replies for incoming chat messages and controls the responder's
 * on/off state. replacePlaceholders expands %...% tokens in a reply template using the sender, the
 * message, the clock, counters from preferences and the reply_stats and answer_replacements
 * tables. getReplacementTokens lists the tokens a user can insert into a template. The three
 * remote backends (Dialogflow, the OpenAI endpoints and a user webhook) each block until their
 * task returns, then turn the JSON into reply text or null. On failure each backend shows a Toast
 * and returns null. The remaining methods write the pause flag file, send enable or disable
 * actions to NotificationReceiver, refresh the on/off widget, and manage discount timing and the
 * diamond balance in SharedPreferences.
 */
package app.selterix;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.rules.ActionOption;
import app.text.ChatCompletionTask;
import app.text.CompletionTask;
import app.text.DialogflowTask;
import app.text.ModerationTask;
import app.text.WebhookTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import syvovex.autoresponderforsignal.NotificationReceiver;
import syvovex.autoresponderforsignal.R;
import syvovex.autoresponderforsignal.widgets.OnOffWidget;

/**
 * Declared abstract and holds only static methods, so it is called through the class name and
 * never instantiated. Methods that take a SQLiteDatabase or SharedPreferences read them but do not
 * own them, so callers keep them open.
 */
public abstract class AutoResponderUtils {

    /**
     * Returns one ActionOption per insertable token, sorted by title. Each entry pairs a localized
     * title with the literal token text that replacePlaceholders recognises. Tokens that take
     * arguments carry sample arguments, which a user can edit after inserting them. The list is
     * built fresh on each call.
     */
    public static ArrayList getReplacementTokens(Context context) {
        ArrayList<ActionOption> possibleActionOptions = new ArrayList<>();
        ActionOption actionOption;

        actionOption = new ActionOption();
        // Each block repeats the same three steps: create an option, set its title from a string
        // resource, set its token value. The value must match the spelling that
        // replacePlaceholders searches for, or the token stays unexpanded.
        actionOption.setTitle(context.getResources().getString(R.string.first_name));
        actionOption.setValue("%first_name%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.last_name));
        actionOption.setValue("%last_name%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.name));
        actionOption.setValue("%name%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.chat_name));
        actionOption.setValue("%chat_name%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.name_url_encoded));
        actionOption.setValue("%name_url_encoded%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.chat_name_url_encoded));
        actionOption.setValue("%chat_name_url_encoded%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.received_message));
        actionOption.setValue("%message%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.received_message_url_encoded));
        actionOption.setValue("%message_url_encoded%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.hour));
        actionOption.setValue("%hour%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.hour_short));
        actionOption.setValue("%hour_short%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.hour_of_day));
        actionOption.setValue("%hour_of_day%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.hour_of_day_short));
        actionOption.setValue("%hour_of_day_short%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.minute));
        actionOption.setValue("%minute%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.second));
        actionOption.setValue("%second%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.millisecond));
        actionOption.setValue("%millisecond%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        // This is the only title given as a fixed string rather than a resource, so it is not
        // translated.
        actionOption.setTitle("AM/PM");
        actionOption.setValue("%am/pm%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.month));
        actionOption.setValue("%month%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.month_short));
        actionOption.setValue("%month_short%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.month_name));
        actionOption.setValue("%month_name%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.month_name_short));
        actionOption.setValue("%month_name_short%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.year));
        actionOption.setValue("%year%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.year_short));
        actionOption.setValue("%year_short%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.day_of_year));
        actionOption.setValue("%day_of_year%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.day_of_month_short));
        actionOption.setValue("%day_of_month_short%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.day_of_month));
        actionOption.setValue("%day_of_month%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.day_of_week));
        actionOption.setValue("%day_of_week%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.day_of_week_short));
        actionOption.setValue("%day_of_week_short%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.week_of_year));
        actionOption.setValue("%week_of_year%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.battery_level));
        actionOption.setValue("%battery%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.app_name_tag));
        actionOption.setValue("%app_name%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.app_version_tag));
        actionOption.setValue("%app_version%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.app_url_tag));
        actionOption.setValue("%app_url%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.reply_count_day));
        actionOption.setValue("%reply_count_day%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.reply_count_contacts));
        actionOption.setValue("%reply_count_contacts%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.reply_count_groups));
        actionOption.setValue("%reply_count_groups%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.reply_count_overall));
        actionOption.setValue("%reply_count_overall%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.received_count));
        actionOption.setValue("%received_count%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.reply_count));
        actionOption.setValue("%reply_count%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.reply_count_rule_id));
        // The rule id 0 here means any rule: countReplies drops the rule_id filter when the id
        // list is exactly {"0"}, so the count covers replies to this sender from all rules.
        actionOption.setValue("%reply_count_0%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.rule_id));
        actionOption.setValue("%rule_id%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.message_process_time));
        actionOption.setValue("%processing_time%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.rndm_num));
        // The two numbers are the inclusive bounds of the random value, so this sample produces a
        // single digit from 0 to 9.
        actionOption.setValue("%rndm_num_0_9%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.rndm_abc_lower));
        // The trailing number is the count of characters to generate. For the grawlix token below
        // the sample count is 6.
        actionOption.setValue("%rndm_abc_lower_1%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.rndm_abc_upper));
        actionOption.setValue("%rndm_abc_upper_1%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.rndm_abc));
        actionOption.setValue("%rndm_abc_1%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.rndm_abcnum_lower));
        actionOption.setValue("%rndm_abcnum_lower_1%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.rndm_abcnum_upper));
        actionOption.setValue("%rndm_abcnum_upper_1%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.rndm_abcnum));
        actionOption.setValue("%rndm_abcnum_1%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.rndm_ascii));
        actionOption.setValue("%rndm_ascii_1%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.rndm_symbol));
        actionOption.setValue("%rndm_symbol_1%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.rndm_grawlix));
        actionOption.setValue("%rndm_grawlix_6%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.capturing_group));
        // The number picks the capturing group of the rule's own regex. replacePlaceholders
        // expands it only for the "expert" bot type.
        actionOption.setValue("%capturing_group_1%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.capturing_group_url_encoded));
        actionOption.setValue("%capturing_group_1_url_encoded%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.rndm_custom));
        // The format is count, underscore, then comma-separated items. This sample picks one of
        // the three emoji at random.
        actionOption.setValue("%rndm_custom_1_😊,😂,😎%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.prev_message));
        // The first number is a rule id list (0 for any rule) and the second is how many rows back
        // to look, where 1 is the newest stored row. The three-number form below adds a maximum
        // length of 512 characters.
        actionOption.setValue("%prev_message_0_1%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.prev_reply));
        actionOption.setValue("%prev_reply_0_1%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.prev_message_length));
        actionOption.setValue("%prev_message_0_1_512%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.prev_reply_length));
        actionOption.setValue("%prev_reply_0_1_512%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.received_message_length));
        actionOption.setValue("%message_512%");
        possibleActionOptions.add(actionOption);

        // Computes local midnight on 1 January of next year, used as the sample target for both
        // countdown tokens. The time fields are zeroed so the timestamp falls exactly on the day
        // boundary.
        Calendar startOfNextYear = new GregorianCalendar();
        startOfNextYear.set(Calendar.YEAR, startOfNextYear.get(Calendar.YEAR) + 1);
        startOfNextYear.set(Calendar.DAY_OF_YEAR, 1);

        startOfNextYear.set(Calendar.HOUR_OF_DAY, 0);
        startOfNextYear.set(Calendar.MINUTE, 0);
        startOfNextYear.set(Calendar.SECOND, 0);
        startOfNextYear.set(Calendar.MILLISECOND, 0);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.countdown));
        // The target is stored in whole seconds since the epoch, which is the unit the countdown
        // patterns in replacePlaceholders parse and multiply back by 1000.
        actionOption.setValue("%countdown_" + startOfNextYear.getTimeInMillis() / 1000L + "%");
        possibleActionOptions.add(actionOption);

        actionOption = new ActionOption();
        actionOption.setTitle(context.getResources().getString(R.string.countdown_days));
        actionOption.setValue("%countdown_days_" + startOfNextYear.getTimeInMillis() / 1000L + "%");
        possibleActionOptions.add(actionOption);

        // Sorts alphabetically by the localized title, so the order shown to the user depends on
        // the device language and not on the order the options were added.
        Collections.sort(possibleActionOptions, new Comparator<ActionOption>() {
            @Override
            public int compare(ActionOption s1, ActionOption s2) {
                return s1.getTitle().compareTo(s2.getTitle());
            }
        });

        return possibleActionOptions;
    }

    /**
     * Sends the message to a Dialogflow ES agent and returns {reply text, action name}, or null on
     * any error, missing key or empty reply. projectID can carry a "[beta]" marker and a
     * "///language" suffix. A reply built from several text messages joins them with "<#>". The
     * action is "" when the result has none.
     */
    public static String[] dialogflowReply(Context context, FirebaseAnalytics mFirebaseAnalytics, String query, String sender, String projectID) {
        try {
            // Remove control characters from message; limit to 256 length
            final Pattern controlCharPattern = Pattern.compile("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}&&[^\\p{Space}\u200D\uFE0F]]");

            Matcher m = controlCharPattern.matcher(query);
            query = m.replaceAll("");

            // Keeps at most the first 256 characters of the cleaned message. Shorter messages pass
            // through unchanged.
            query = query.substring(0, Math.min(256, query.length()));

            // Remove control characters and whitespace from sender to build the session id
            m = controlCharPattern.matcher(sender);
            String cleanedSender = m.replaceAll("");

            // A phone-number sender ("+" prefix) loses its whitespace; other names get '_' in
            // place of each whitespace char. The result is the Dialogflow session id, passed to
            // AppUtils.truncate with 36.
            cleanedSender = cleanedSender.replaceAll("\\s", ((sender.startsWith("+")) ? "" : "_"));

            sender = AppUtils.truncate(cleanedSender, 36);

            // v2 is the default API path. The "[beta]" marker switches it to v2beta1 and is
            // removed from the id before the id is used anywhere else.
            String dialogflowVersion = "v2";

            if (projectID.contains("[beta]")) {
                dialogflowVersion = "v2beta1";
                projectID = projectID.replace("[beta]", "");
            }

            String languageCode = "en";
            // Example: "my-agent///de" gives project "my-agent" and language "de". Without the
            // separator the split returns one element and the language stays "en".
            String[] projIdLanguage = StringUtils.splitByWholeSeparator(projectID, "///");
            if (projIdLanguage.length > 1) {
                projectID = projIdLanguage[0].trim();
                languageCode = URLEncoder.encode(projIdLanguage[1].trim(), "utf-8");
            }

            projectID = projectID.trim();
            // The encoded id goes into the URL, while the raw trimmed id names the key file below,
            // so both forms must stay in step.
            String encodedProjectID = URLEncoder.encode(projectID, "utf-8");

            // The service-account key is expected at <filesDir>/<projectID>.json. A missing file
            // stops here with a Toast before any network work.
            final File file = new File(context.getFilesDir(), projectID + ".json");
            if (!file.exists()) {
                Toast.makeText(context, "Error: Dialogflow JSON key not found. Please update rule.", Toast.LENGTH_LONG).show();
                return null;
            }

            // Allows network access on the calling thread for the rest of its life, since the
            // credential refresh below performs an HTTP request directly on this thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            GoogleCredentials googleCredentials;
            try (FileInputStream fis = new FileInputStream(file)) {
                googleCredentials = GoogleCredentials.fromStream(fis)
                        .createScoped(Arrays.asList("https://www.googleapis.com/auth/cloud-platform", "https://www.googleapis.com/auth/dialogflow"));
            }
            // The credentials are scoped first, so the token obtained here is valid for both the
            // cloud-platform and dialogflow scopes. The token value is then sent to
            // DialogflowTask.
            googleCredentials.refreshIfExpired();
            AccessToken token = googleCredentials.refreshAccessToken();

            // get() waits for the task's result, so this method blocks its caller until the
            // detectIntent response or an error arrives.
            JSONObject resultJson = new DialogflowTask().execute(
                    "https://dialogflow.googleapis.com/" + dialogflowVersion + "/projects/" + encodedProjectID + "/agent/sessions/" + URLEncoder.encode(sender, "utf-8") + ":detectIntent",
                    token.getTokenValue(),
                    query, languageCode
            ).get();

            if (resultJson != null) {
                // An "error" object in the response is shown to the user and yields null instead
                // of a reply.
                if (resultJson.has("error")) {
                    Toast.makeText(context, "Dialogfl ERR: " + resultJson.getJSONObject("error").getString("message"), Toast.LENGTH_LONG).show();
                    return null;
                }

                String textReply = "";
                String textWithDelimiter;

                boolean firstMessage = true;

                if (resultJson.getJSONObject("queryResult").has("fulfillmentMessages")) {

                    JSONArray fulfillmentMessages = resultJson.getJSONObject("queryResult").getJSONArray("fulfillmentMessages");

                    for (int i = 0; i < fulfillmentMessages.length(); i++) {
                        JSONObject fulfillmentMessage = fulfillmentMessages.getJSONObject(i);
                        if (fulfillmentMessage.has("text") && !fulfillmentMessage.has("platform")) {
                            textWithDelimiter = "";
                            if (!firstMessage) {
                                textWithDelimiter = "<#>";
                            }

                            textReply += textWithDelimiter + fulfillmentMessage.getJSONObject("text").getJSONArray("text").get(0);

                            firstMessage = false;
                        }
                    }
                } else {
                    // A result without fulfillmentMessages yields no reply at all, even if the
                    // agent returned other fields.
                    return null;
                }

                // Whitespace-only output counts as no reply, so nothing is sent and no analytics
                // event is logged.
                if (textReply.trim().isEmpty()) {
                    return null;
                }

                Bundle analyticsBundle = new Bundle();
                analyticsBundle.putString("content_type", "dialogflow2_reply");
                mFirebaseAnalytics.logEvent("dialogflow2_reply", analyticsBundle);

                // The second element is the matched intent's action string, or "" when queryResult
                // has no action.
                return new String[]{textReply, (resultJson.getJSONObject("queryResult").has("action")) ? resultJson.getJSONObject("queryResult").getString("action") : ""};

            }
        } catch (Exception e) {
            // Any exception, including JSON fields missing from an unexpected response, ends in a
            // Toast and a null result. The Toast is wrapped in its own try because showing it can
            // also throw.
            e.printStackTrace();

            try {
                Toast.makeText(context, "Dialogfl ES ERR: " + e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Runs the prompt through OpenAI moderation, then through a completion model, and returns the
     * reply text with replyPrefix in front. It returns null when no text comes back or an
     * exception occurs. The model parameters are passed through as strings.
     */
    public static String gpt3Reply(Context context, FirebaseAnalytics mFirebaseAnalytics, String prompt, String apiKey, String gpt3engine, String moderationReply,
                                   String errorReply, String replyPrefix, String modelMaxTokens, String modelTemperature, String modelTopP,
                                   String modelStop, String modelPresencePenalty, String modelFrequencyPenalty) {

        String choiceString = "";
        // Strips line breaks, tabs and non-breaking spaces that often come along when a key is
        // pasted, so the Authorization value the tasks build stays on one line.
        apiKey = apiKey.replace("\n", "").replace("\r", "").replace("\t", "").replace("\u00A0", "").trim();

        try {
            JSONObject resultJson;

            // Any flagged result returns replyPrefix + moderationReply, or "###" alone when that is
            // the moderationReply (send nothing), and no completion is requested.
            resultJson = new ModerationTask().execute(
                    "https://api.openai.com/v1/moderations",
                    apiKey, prompt
            ).get();

            // A null moderation result is not treated as flagged, so the prompt still goes to the
            // completion request.
            if (resultJson != null) {
                if (resultJson.has("results")) {
                    JSONArray moderationArray = resultJson.getJSONArray("results");
                    for (int i = 0; i < moderationArray.length(); i++) {
                        if (moderationArray.getJSONObject(i).getBoolean("flagged")) {
                            return moderationReply.equals("###") ? moderationReply : replyPrefix + moderationReply;
                        }
                    }
                }

            }

            // Model names starting with "gpt-" or a fine-tuned "ft:gpt-" use the chat endpoint.
            // Any other name goes to the legacy completions endpoint with the same parameters.
            if (gpt3engine.startsWith("gpt-") || gpt3engine.startsWith("ft:gpt-")) {
                resultJson = new ChatCompletionTask().execute(
                        "https://api.openai.com/v1/chat/completions",
                        apiKey, prompt, gpt3engine, modelMaxTokens,
                        modelTemperature, modelTopP, modelStop,
                        modelPresencePenalty, modelFrequencyPenalty
                ).get();
            } else {
                resultJson = new CompletionTask().execute(
                        "https://api.openai.com/v1/completions",
                        apiKey, prompt, gpt3engine, modelMaxTokens,
                        modelTemperature, modelTopP, modelStop,
                        modelPresencePenalty, modelFrequencyPenalty
                ).get();
            }

            if (resultJson != null) {
                // "ARerror" is the key under which the tasks report a failure. A non-empty
                // errorReply is sent in its place; otherwise the raw error text becomes the reply.
                if (resultJson.has("ARerror")) {
                    if (errorReply.isEmpty()) {
                        return resultJson.getString("ARerror");
                    } else {
                        return errorReply;
                    }
                }

                // Only the first choice is used. Legacy completions put the text in "text", while
                // chat completions put it in message.content.
                JSONObject choiceJson = resultJson.getJSONArray("choices").getJSONObject(0);
                if (choiceJson.has("text")) {
                    choiceString = choiceJson.getString("text").trim();
                } else if (choiceJson.has("message")) {
                    choiceString = choiceJson.getJSONObject("message").getString("content").trim();
                }

                if (choiceString.isEmpty()) {
                    return null;
                }

                Bundle analyticsBundle = new Bundle();
                analyticsBundle.putString("content_type", "gpt3_reply");
                mFirebaseAnalytics.logEvent("gpt3_reply", analyticsBundle);

                // The prefix is added unless the reply already begins with it. An empty prefix
                // always matches, so the text is returned as is.
                if (!choiceString.trim().startsWith(replyPrefix)) {
                    return replyPrefix + choiceString;
                }

                return choiceString;
            }
        } catch (Exception e) {
            e.printStackTrace();

            try {
                Toast.makeText(context, "ChatGPT error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return null;
    }

    /**
     * POSTs the message details as JSON to a user-configured webhook and returns the joined
     * replies, or null. webhookURL packs the URL, optional Basic credentials and extra headers
     * into one string. Header values may contain placeholders, which are expanded with
     * replacePlaceholders before sending.
     */
    public static String webhookReply(Context context, FirebaseAnalytics mFirebaseAnalytics, String messengerPackageName, final int ruleID,
                                      String query, String sender, boolean isGroup, String groupParticipant, String webhookURL, boolean isTestMessage,
                                      SharedPreferences prefs, SQLiteDatabase db, String responseString, String botType,
                                      long prevMsgCountAll, long prevMsgCountRule) {
        try {
            // Remove control characters from message; limit to 10000 length
            final Pattern controlCharPattern = Pattern.compile("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}&&[^\\p{Space}\u200D\uFE0F]]");

            Matcher m = controlCharPattern.matcher(query);
            query = m.replaceAll("");

            // The message is cut to 10000 characters and the sender to 300 after control
            // characters are removed, which bounds the size of the POST body.
            query = query.substring(0, Math.min(10000, query.length()));

            // Remove control characters from sender; limit to 300 length
            m = controlCharPattern.matcher(sender);
            sender = m.replaceAll("");

            sender = sender.substring(0, Math.min(300, sender.length()));

            // groupParticipant is sent only for group chats. For direct chats the field is an
            // empty string, whatever the caller passed.
            JSONObject postBodyJSON = new JSONObject()
                    .put("appPackageName", context.getPackageName())
                    .put("messengerPackageName", messengerPackageName)
                    .put("query", new JSONObject()
                            .put("sender", sender)
                            .put("message", query)
                            .put("isGroup", isGroup)
                            .put("groupParticipant", isGroup ? groupParticipant : "")
                            .put("ruleId", ruleID)
                            .put("isTestMessage", isTestMessage)
                    );

            String[] webhookURLAndHeaders = StringUtils.splitByWholeSeparator(webhookURL, "<##>");
            String[] nameValue;

            Map<String, String> requestHeaders = new ArrayMap<>();

            for (int i = 0; i < webhookURLAndHeaders.length; i++) {
                nameValue = StringUtils.splitByWholeSeparator(webhookURLAndHeaders[i], "<#>");

                // The first segment holds the URL and optional credentials. Basic auth is added
                // only when both a user and a password follow the URL, that is, with at least
                // three fields.
                if (i == 0) {
                    if (nameValue.length > 2) {
                        // NO_WRAP keeps the Base64 text on one line, since a trailing newline
                        // would corrupt the header value.
                        requestHeaders.put("Authorization",
                                "Basic " + android.util.Base64.encodeToString(
                                        (nameValue[1] + ":" + nameValue[2]).getBytes(),
                                        android.util.Base64.NO_WRAP
                                ));
                    }

                    continue;
                }

                // The value passes through replacePlaceholders with processing time -1, so a
                // %processing_time% in a header expands to "-1".
                if (nameValue.length > 1) {
                    requestHeaders.put(nameValue[0], replacePlaceholders(context, prefs, db, query,
                            ruleID, responseString, nameValue[1], botType, sender, groupParticipant,
                            -1, prevMsgCountAll, prevMsgCountRule));
                } else {
                    // A header segment without "<#>" is still sent, with an empty value.
                    requestHeaders.put(nameValue[0], "");
                }
            }

            // Splitting on "<#" takes everything before the first "<#>" or "<##>", so a plain URL
            // with neither separator is used whole.
            JSONObject resultJson = new WebhookTask().execute(
                    "webhook",
                    StringUtils.splitByWholeSeparator(webhookURL, "<#")[0].trim(),
                    requestHeaders,
                    postBodyJSON
            ).get();

            if (resultJson != null) {
                if (resultJson.has("error")) {
                    Toast.makeText(context, resultJson.getString("error"), Toast.LENGTH_LONG).show();
                    return null;
                }

                String textReply = "";
                String textWithDelimiter;

                boolean firstMessage = true;

                // The server must answer with {"replies":[{"message":...},...]}. Messages are
                // joined with "<#>" in array order.
                if (resultJson.has("replies")) {

                    JSONArray fulfillmentMessages = resultJson.getJSONArray("replies");

                    for (int i = 0; i < fulfillmentMessages.length(); i++) {
                        JSONObject fulfillmentMessage = fulfillmentMessages.getJSONObject(i);
                        if (fulfillmentMessage.has("message")) {
                            textWithDelimiter = "";
                            if (!firstMessage) {
                                textWithDelimiter = "<#>";
                            }

                            textReply += textWithDelimiter + fulfillmentMessage.getString("message");

                            firstMessage = false;
                        } else {
                            // Only a malformed first entry triggers a Toast. Later entries without
                            // "message" are skipped silently.
                            if (i == 0) {
                                Toast.makeText(context, "Webserver ERR: No \"message\" JSON object (Wrong JSON returned).", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(context, "Webserver ERR: No \"replies\" JSON array (Wrong JSON returned).", Toast.LENGTH_LONG).show();
                    return null;
                }

                if (textReply.trim().isEmpty()) {
                    return null;
                }

                Bundle analyticsBundle = new Bundle();
                analyticsBundle.putString("content_type", "webhook_reply");
                mFirebaseAnalytics.logEvent("webhook_reply", analyticsBundle);

                return textReply;

            } else {
                // A null task result leaves this branch and the method falls through to return
                // null.
                Toast.makeText(context, "AutoResponder webserver error", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();

            try {
                Toast.makeText(context, "Webserver ERR: " + e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Decides whether a time-limited discount is showing and records its window in preferences.
     * Long.MAX_VALUE marks a start or end time that has not been set. The first call not in a
     * discount schedules the start after discount_delay_seconds. The first call in a discount
     * fixes the end after discount_seconds. Premium users, or users with premium pending transfer,
     * never see it.
     */
    public static boolean updateDiscountState(SharedPreferences prefs, SharedPreferences.Editor prefsEditor, FirebaseRemoteConfig mRemoteConfig, boolean premiumEnabled, boolean premiumOnTransfer) {

        long discountStartTime = prefs.getLong("discount_start_time", Long.MAX_VALUE);
        long discountEndTime = prefs.getLong("discount_end_time", Long.MAX_VALUE);

        boolean discountActive;

        // Example: delay 3600 and length 86400. The first call sets start to now+1h and returns
        // false. One hour later, with the remote flag on, the window opens and end is set to that
        // moment +24h. After end passes, the stored start keeps the else branch from rescheduling,
        // so the discount does not return.
        if (mRemoteConfig.getBoolean("discount_active") && discountStartTime < System.currentTimeMillis() &&
                discountEndTime > System.currentTimeMillis() && !premiumEnabled && !premiumOnTransfer) {
            discountActive = true;
            // The end is set only once. Later active calls keep the stored end, so the length
            // counts from the first call that found the discount active.
            if (discountEndTime == Long.MAX_VALUE) {
                prefsEditor.putLong("discount_end_time", System.currentTimeMillis() + mRemoteConfig.getLong("discount_seconds") * 1000L);
                prefsEditor.apply();
            }
        } else {
            discountActive = false;
            // Only an unset start is written, so repeated inactive calls, including those for
            // premium users, do not push the start further away.
            if (discountStartTime == Long.MAX_VALUE) {
                prefsEditor.putLong("discount_start_time", System.currentTimeMillis() + mRemoteConfig.getLong("discount_delay_seconds") * 1000L);
                prefsEditor.apply();
            }
        }

        return discountActive;
    }

    /**
     * Marks the responder as paused by writing "true" to the private file "paused", tells
     * NotificationReceiver to disable, then refreshes the widget. resume reverses these steps.
     */
    public static void pause(Context context) {
        FileOutputStream fos = null;

        try {
            // MODE_PRIVATE overwrites any earlier content, so calling pause twice leaves the same
            // file.
            fos = context.openFileOutput("paused", Context.MODE_PRIVATE);
            fos.write("true".getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // The action string is the package name plus ".DISABLE_ACTION". Failing to reach the
            // service is only logged, so the flag file and widget are still updated.
            context.startService(new Intent(context.getApplicationContext(), NotificationReceiver.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(context.getApplicationContext().getPackageName() + ".DISABLE_ACTION"));
        } catch (Exception ignored) {
            Log.d("AutoResponderUtils", "NotificationReceiver not running. Failed to disable.");
        }

        updateWidget(context);
    }

    /**
     * Counts reply_stats rows for this contact whose multiple_reply_number is "0", limited to the
     * given rule ids. The single id "0" means every rule.
     */
    private static long countReplies(SQLiteDatabase db, String sender, String[] ruleIdArray) {
        StringBuilder questionsString = new StringBuilder();
        // Appends one "?," fewer than there are ids. The query adds the last "?", so {"3","5"}
        // gives "IN (?,?)".
        for(int i = 0; i < ruleIdArray.length - 1; i++) {
            questionsString.append("?,");
        }

        String[] argumentsArray;
        String whereClause;
        
        if (ruleIdArray.length == 1 && ruleIdArray[0].equals("0")) {
            whereClause = "contact_name = ? AND multiple_reply_number = ?";
            argumentsArray =  new String[] {sender, "0"};
        } else {
            whereClause = "rule_id IN (" + questionsString + "?) AND contact_name = ? AND multiple_reply_number = ?";
            // The bind arguments follow the placeholder order: the rule ids first, then the
            // contact name, then "0".
            argumentsArray = ArrayUtils.addAll(ruleIdArray, sender, "0");
        }

        return DatabaseUtils.queryNumEntries(db,"reply_stats", whereClause, argumentsArray);
    }

    /**
     * Returns the received message (returnType 1) or the sent reply (returnType 2) from the stored
     * row previousSpaces back for this contact, counting the newest as 1. It returns "" when no
     * such row exists or returnType is anything else. Rule ids filter as in countReplies.
     */
    private static String getPreviousMessage(SQLiteDatabase db, String sender, String[] ruleIdArray, String previousSpaces, int returnType) {
        int previousRow = 0;

        try {
            // A non-numeric count is logged and treated as the newest row. Zero or negative counts
            // are also clamped to offset 0.
            previousRow = Integer.parseInt(previousSpaces) - 1;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (previousRow < 0) {
            previousRow = 0;
        }

        String[] statsColumnsArray = {
                "rule_id",
                "received_message",
                "reply_message"
        };

        StringBuilder questionsString = new StringBuilder();
        for(int i = 0; i < ruleIdArray.length - 1; i++) {
            questionsString.append("?,");
        }

        String[] argumentsArray;
        String whereClause;

        if (ruleIdArray.length == 1 && ruleIdArray[0].equals("0")) {
            whereClause = "contact_name = ?";
            argumentsArray =  new String[] {sender};
        } else {
            whereClause = "rule_id IN (" + questionsString + "?) AND contact_name = ?";
            argumentsArray = ArrayUtils.add(ruleIdArray, sender);
        }

        // Rows are ordered by _id, newest first, and LIMIT offset,1 picks a single row. Example:
        // previousSpaces "2" gives offset 1, the second newest stored exchange with this sender.
        Cursor statsCursor = db.query("reply_stats", statsColumnsArray, whereClause, argumentsArray, null, null,
                "_id DESC LIMIT " + previousRow + ",1");

        String nthMessage = "";
        
        if (statsCursor != null) {
            if (statsCursor.moveToFirst()) {
                // Nth Previous Message
                if (returnType == 1) {
                    nthMessage = statsCursor.getString(statsCursor.getColumnIndexOrThrow("received_message"));
                } else if (returnType == 2) {
                    nthMessage = statsCursor.getString(statsCursor.getColumnIndexOrThrow("reply_message"));
                }
            }
            statsCursor.close();
        }

        return nthMessage;
    }

    /**
     * Expands every supported %token% in responseWithPlaceholders and returns the result.
     * User-defined replacements run first, then fixed tokens, counters, random and countdown
     * tokens, history, regex groups and finally the message itself. Tokens with malformed
     * arguments stay in the text. sender and groupParticipant must not be null. Passing -1 for the
     * counts or the processing time prints "-1".
     */
    public static String replacePlaceholders(Context context, SharedPreferences prefs, SQLiteDatabase db, String query, int ruleID,
                                             String responseString, String responseWithPlaceholders, String botType, String sender,
                                             String groupParticipant, long processingTimeLong, long prevMsgCountAll, long prevMsgCountRule) {

        // Text without any '%' cannot contain a token, so it returns before any database query or
        // date formatting.
        if (!responseWithPlaceholders.contains("%")) {
            return responseWithPlaceholders;
        }

        String[] answerReplacementsColumnsArray = {
                "name",
                "replacement"
        };

        // The rows are applied in order_id order. Their replacement text is inserted before the
        // built-in tokens are expanded, so a replacement may itself contain built-in tokens that
        // the later steps fill in.
        Cursor answerReplacementsCursor = db.query("answer_replacements", answerReplacementsColumnsArray, null, null, null, null,"order_id");
        String name, replacement;

        String responseWithReplacements = responseWithPlaceholders;

        if (answerReplacementsCursor != null) {
            if (answerReplacementsCursor.moveToFirst()) {
                do {
                    name = "%" + answerReplacementsCursor.getString(answerReplacementsCursor.getColumnIndexOrThrow("name")) + "%";
                    replacement = answerReplacementsCursor.getString(answerReplacementsCursor.getColumnIndexOrThrow("replacement"));
                    // Names are stored without the percent signs and wrapped here. Every
                    // occurrence is replaced, with the replacement trimmed.
                    responseWithReplacements = responseWithReplacements.replace(name, replacement.trim());
                } while (answerReplacementsCursor.moveToNext());
            }
            answerReplacementsCursor.close();
        }

        String processingTime = Long.toString(processingTimeLong);

        Calendar mCal = Calendar.getInstance();

        // All formatters use the default locale and time zone, so names such as the month and
        // weekday come out in the device language.
        DateFormat dfDayOfWeek = new SimpleDateFormat("EEEE");
        DateFormat dfDayOfWeekShort = new SimpleDateFormat("EEEEEE");

        DateFormat dfMonth = new SimpleDateFormat("MMMM");
        DateFormat dfMonthShort = new SimpleDateFormat("MMM");

        DateFormat dfMillisecondOfSecond = new SimpleDateFormat("SSS");
        DateFormat dfSecondOfMin = new SimpleDateFormat("ss");
        DateFormat dfMinOfHour = new SimpleDateFormat("mm");
        DateFormat dfHourOfDay = new SimpleDateFormat("hh");
        DateFormat dfHourOfDayShort = new SimpleDateFormat("h");
        DateFormat dfHourOfDay24 = new SimpleDateFormat("HH");
        DateFormat dfHourOfDay24Short = new SimpleDateFormat("H");
        DateFormat dfDayOfMonth = new SimpleDateFormat("dd");
        DateFormat dfDayOfMonthShort = new SimpleDateFormat("d");
        DateFormat dfDayOfYear = new SimpleDateFormat("D");
        DateFormat dfWeekOfYear = new SimpleDateFormat("w");
        DateFormat dfMonthInYear = new SimpleDateFormat("MM");
        DateFormat dfMonthInYearShort = new SimpleDateFormat("M");
        DateFormat dfYear = new SimpleDateFormat("y");
        DateFormat dfYearShort = new SimpleDateFormat("yy");

        // A single Date feeds every time token, so hour, minute and second in one reply all
        // describe the same instant.
        Date mDate = new Date();

        // In a group the participant's name is used for the personal tokens, while %chat_name%
        // below always uses the chat name in sender.
        String senderName;
        if (groupParticipant.isEmpty()) {
            senderName = sender;
        } else {
            senderName = groupParticipant;
        }

        // Splits on spaces and strips each part. Example: "Ana Maria Lopez" gives first name "Ana"
        // and last name "Lopez". A single word fills both tokens with the same word.
        String[] nameArray = StringUtils.stripAll(StringUtils.split(senderName, ' '));

        // A name containing "+" is treated as a phone number and used whole for both first and
        // last name, instead of being split.
        if (senderName.contains("+")) {
            responseWithReplacements = responseWithReplacements.replace("%first_name%", senderName.trim())
                    .replace("%last_name%", senderName.trim());
        } else {
            if (nameArray.length > 0) {
                responseWithReplacements = responseWithReplacements.replace("%first_name%", nameArray[0].trim())
                        .replace("%last_name%", nameArray[nameArray.length - 1].trim());
            } else {
                responseWithReplacements = responseWithReplacements.replace("%first_name%", "").replace("%last_name%", "");
            }
        }

        try {
            // URLEncoder writes spaces as "+" and a literal "+" as "%2B", so every remaining "+"
            // is a space and becomes "%20", the form used in URL paths.
            responseWithReplacements = responseWithReplacements.replace("%name_url_encoded%",
                    URLEncoder.encode(senderName.trim(), "utf-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // This runs after %name_url_encoded% is handled. "%name%" is not a substring of that
        // longer token, so the order only keeps each token exact.
        responseWithReplacements = responseWithReplacements.replace("%name%", senderName.trim());

        try {
            responseWithReplacements = responseWithReplacements.replace("%chat_name_url_encoded%",
                    URLEncoder.encode(sender.trim(), "utf-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Zero-padded and unpadded forms differ: "hh" gives 01–12, "h" gives 1–12, "HH" gives
        // 00–23, "H" gives 0–23. %reply_count_overall% adds the contact and group counters from
        // preferences. The battery level is rounded to a whole number.
        responseWithReplacements = responseWithReplacements.replace("%chat_name%", sender.trim())
                .replace("%hour%", dfHourOfDay.format(mDate))
                .replace("%hour_short%", dfHourOfDayShort.format(mDate))
                .replace("%hour_of_day%", dfHourOfDay24.format(mDate))
                .replace("%hour_of_day_short%", dfHourOfDay24Short.format(mDate))
                .replace("%minute%", dfMinOfHour.format(mDate))
                .replace("%second%", dfSecondOfMin.format(mDate))
                .replace("%millisecond%", dfMillisecondOfSecond.format(mDate))
                //ampm = AM or PM value of HOUR_OF_DAY
                .replace("%am/pm%", (Integer.toString(mCal.get(Calendar.AM_PM)).equals("0")) ? "am" : "pm")
                .replace("%month%", dfMonthInYear.format(mDate))
                .replace("%month_short%", dfMonthInYearShort.format(mDate))
                .replace("%month_name%", dfMonth.format(mDate))
                .replace("%month_name_short%", dfMonthShort.format(mDate))
                .replace("%year%", dfYear.format(mDate))
                .replace("%year_short%", dfYearShort.format(mDate))
                .replace("%day_of_year%", dfDayOfYear.format(mDate))
                .replace("%day_of_month_short%", dfDayOfMonthShort.format(mDate))
                .replace("%day_of_month%", dfDayOfMonth.format(mDate))
                .replace("%day_of_week%", dfDayOfWeek.format(mDate))
                .replace("%day_of_week_short%", dfDayOfWeekShort.format(mDate))
                .replace("%week_of_year%", dfWeekOfYear.format(mDate))
                .replace("%battery%", Integer.toString(Math.round(AppUtils.getBatteryLevel(context))))
                .replace("%rule_id%", Integer.toString(ruleID))
                .replace("%processing_time%", processingTime)
                .replace("%reply_count_day%", Long.toString(prefs.getLong("reply_count_day", 0)))
                .replace("%reply_count_groups%", Long.toString(prefs.getLong("reply_count_group", 0)))
                .replace("%reply_count_contacts%", Long.toString(prefs.getLong("reply_count_contact", 0)))
                .replace("%reply_count_overall%", Long.toString(prefs.getLong("reply_count_contact", 0)
                        + prefs.getLong("reply_count_group", 0)))
        ;

        // prevMsgCountAll is inserted as is. The -1 value from callers without a count also prints
        // "-1".
        if (prevMsgCountAll != -1) {
            responseWithReplacements = responseWithReplacements.replace("%received_count%", Long.toString(prevMsgCountAll));
        } else {
            responseWithReplacements = responseWithReplacements.replace("%received_count%", "-1");
        }

        if (prevMsgCountRule != -1) {
            // The count is shown plus one, so it includes the reply now being sent. Example: 4
            // earlier replies give "5".
            responseWithReplacements = responseWithReplacements.replace("%reply_count%", Long.toString(prevMsgCountRule + 1L));
        } else {
            responseWithReplacements = responseWithReplacements.replace("%reply_count%", "-1");
        }

        Matcher placeholderMatcher;
        String[] ruleIdArray;

        if (responseWithReplacements.contains("%reply_count_")) {

            // Captures a comma-separated id list such as "3,5" from "%reply_count_3,5%". The fixed
            // names like %reply_count_day% were already replaced and contain no digits, so they
            // never match.
            placeholderMatcher = Pattern.compile("%reply_count_(\\d{1,9}?[\\d,]*)%").matcher(responseWithReplacements);

            // The matcher scans the text as it was before this loop. Each hit replaces the first
            // remaining copy of the same token in the working string, so repeated identical tokens
            // are each replaced in turn.
            while (placeholderMatcher.find()) {
                String ruleIds = placeholderMatcher.group(1);
                ruleIdArray = StringUtils.split(ruleIds, ",");

                if (ruleIdArray == null) {
                    continue;
                }
                List ruleIdList = Arrays.asList(ruleIdArray);
                int addOne = 0;
                // When the list includes the current rule, the count adds one for the reply being
                // sent, matching %reply_count% above. Example: 2 stored replies from rules 3 and
                // 5, current rule 5, gives "3".
                if (ruleIdList.contains(Integer.toString(ruleID))) {
                    addOne = 1;
                }
                // Without a sender there is no contact to count for, so the token becomes "-1".
                if (!sender.isEmpty()) {
                    responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0), Long.toString(countReplies(db,
                            sender, ruleIdArray) + addOne));
                } else {
                    responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0), "-1");
                }
            }
        }

        if (responseWithReplacements.contains("%rndm_num_")) {

            placeholderMatcher = Pattern.compile("%rndm_num_(\\d{1,18}?)_(\\d{1,18}?)%").matcher(responseWithReplacements);

            while (placeholderMatcher.find()) {
                // nextLong's upper bound is exclusive, hence the +1 to make it inclusive. Example:
                // %rndm_num_5_7% yields 5, 6 or 7. A token whose minimum exceeds its maximum is
                // left in the text.
                if (Long.parseLong(placeholderMatcher.group(1)) <= Long.parseLong(placeholderMatcher.group(2))) {
                    responseWithReplacements = responseWithReplacements.replaceFirst(placeholderMatcher.group(0),
                            Long.toString(ThreadLocalRandom.current().nextLong(Long.parseLong(placeholderMatcher.group(1)),
                                    Long.parseLong(placeholderMatcher.group(2)) + 1L)));
                }
            }
        }

        if (responseWithReplacements.contains("%countdown_days")) {

            Calendar mCal1;
            Calendar mCal2;

            placeholderMatcher = Pattern.compile("%countdown_days_(\\d{1,14}?)%").matcher(responseWithReplacements);

            while (placeholderMatcher.find()) {
                mCal1 = new GregorianCalendar();
                // The target timestamp is in seconds. Both calendars are moved to local midnight,
                // so the answer counts calendar days, not 24-hour periods from now.
                mCal1.setTimeInMillis(Long.parseLong(placeholderMatcher.group(1)) * 1000L);
                mCal1.set(Calendar.HOUR_OF_DAY, 0);
                mCal1.set(Calendar.MINUTE, 0);
                mCal1.set(Calendar.SECOND, 0);
                mCal1.set(Calendar.MILLISECOND, 0);

                mCal2 = new GregorianCalendar();
                mCal2.set(Calendar.HOUR_OF_DAY, 0);
                mCal2.set(Calendar.MINUTE, 0);
                mCal2.set(Calendar.SECOND, 0);
                mCal2.set(Calendar.MILLISECOND, 0);

                // A daylight saving change between the two midnights leaves the difference an hour
                // off whole days, so it is rounded to the nearest day.
                responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0),
                        Math.round((mCal1.getTimeInMillis() - mCal2.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1)) + "");
            }
        }

        // This block runs after the days form has been replaced. The pattern needs only digits
        // before the closing '%', so any %countdown_days_...% left behind never matches here.
        if (responseWithReplacements.contains("%countdown_")) {

            long timeStampSeconds;
            long elapsedTime;
            boolean isElapsed;
            long secondsDisplay, minutesDisplay, hoursDisplay, daysDisplay;
            StringBuilder timeString;

            placeholderMatcher = Pattern.compile("%countdown_(\\d{1,14}?)%").matcher(responseWithReplacements);

            while (placeholderMatcher.find()) {

                timeString = new StringBuilder();
                timeStampSeconds = Long.parseLong(placeholderMatcher.group(1));
                // The difference is computed in whole seconds and then scaled to milliseconds, so
                // the display never shows a partial second.
                elapsedTime = (timeStampSeconds - System.currentTimeMillis() / 1000L) * 1000L;
                isElapsed = elapsedTime < 0L;

                elapsedTime = Math.abs(elapsedTime);

                // Splits the absolute difference into days, hours, minutes and seconds by
                // repeatedly subtracting the larger units. Example: 90061 seconds ahead gives 1
                // day, 1 hour, 1 minute, 1 second and prints "1:01:01:01".
                daysDisplay = (int) (elapsedTime / 1000 / 60 / 60 / 24);
                elapsedTime = elapsedTime - (daysDisplay * 24 * 60 * 60 * 1000);
                hoursDisplay = (int) (elapsedTime / 1000 / 60 / 60);
                elapsedTime = elapsedTime - (hoursDisplay * 60 * 60 * 1000);
                minutesDisplay = (int) (elapsedTime / 1000 / 60);
                elapsedTime = elapsedTime - (minutesDisplay * 60 * 1000);
                secondsDisplay = (int) (elapsedTime / 1000);

                if (isElapsed) {
                    //elapsed
                    timeString.append("-");
                }

                // The day field is left out when it is zero, and the other fields are padded to
                // two digits. Example: a target 59 seconds in the past prints "-00:00:59".
                if (daysDisplay > 0) {
                    timeString.append(daysDisplay).append(":");
                }

                if (hoursDisplay <= 9) {
                    timeString.append("0");
                }
                timeString.append(hoursDisplay).append(":");

                if (minutesDisplay <= 9) {
                    timeString.append("0");
                }
                timeString.append(minutesDisplay).append(":");

                if (secondsDisplay <= 9) {
                    timeString.append("0");
                }
                timeString.append(secondsDisplay);

                responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0), timeString.toString());
            }
        }

        if (responseWithReplacements.contains("%rndm_abc_lower_")) {

            placeholderMatcher = Pattern.compile("%rndm_abc_lower_(\\d{1,4}?)%").matcher(responseWithReplacements);

            while (placeholderMatcher.find()) {
                // A count of 0 leaves the token in the text. Letters come from a–z and A–Z and are
                // then lower-cased, so %rndm_abc_lower_3% might give "qfa".
                if (Integer.parseInt(placeholderMatcher.group(1)) > 0) {
                    responseWithReplacements = responseWithReplacements.replaceFirst(placeholderMatcher.group(0),
                            RandomStringUtils.randomAlphabetic(Integer.parseInt(placeholderMatcher.group(1))).toLowerCase());
                }
            }
        }

        if (responseWithReplacements.contains("%rndm_abc_upper_")) {

            placeholderMatcher = Pattern.compile("%rndm_abc_upper_(\\d{1,4}?)%").matcher(responseWithReplacements);

            while (placeholderMatcher.find()) {
                if (Integer.parseInt(placeholderMatcher.group(1)) > 0) {
                    responseWithReplacements = responseWithReplacements.replaceFirst(placeholderMatcher.group(0),
                            RandomStringUtils.randomAlphabetic(Integer.parseInt(placeholderMatcher.group(1))).toUpperCase());
                }
            }
        }

        // These run after the _lower_ and _upper_ forms, but their patterns need digits right
        // after "abc_", so they never take those longer tokens.
        if (responseWithReplacements.contains("%rndm_abc_")) {

            placeholderMatcher = Pattern.compile("%rndm_abc_(\\d{1,4}?)%").matcher(responseWithReplacements);

            while (placeholderMatcher.find()) {
                if (Integer.parseInt(placeholderMatcher.group(1)) > 0) {
                    responseWithReplacements = responseWithReplacements.replaceFirst(placeholderMatcher.group(0),
                            RandomStringUtils.randomAlphabetic(Integer.parseInt(placeholderMatcher.group(1))));
                }
            }
        }

        // The alphanumeric forms follow the same rules as the letter forms, with digits 0–9 added
        // to the character set.
        if (responseWithReplacements.contains("%rndm_abcnum_lower_")) {

            placeholderMatcher = Pattern.compile("%rndm_abcnum_lower_(\\d{1,4}?)%").matcher(responseWithReplacements);

            while (placeholderMatcher.find()) {
                if (Integer.parseInt(placeholderMatcher.group(1)) > 0) {
                    responseWithReplacements = responseWithReplacements.replaceFirst(placeholderMatcher.group(0),
                            RandomStringUtils.randomAlphanumeric(Integer.parseInt(placeholderMatcher.group(1))).toLowerCase());
                }
            }
        }

        if (responseWithReplacements.contains("%rndm_abcnum_upper_")) {

            placeholderMatcher = Pattern.compile("%rndm_abcnum_upper_(\\d{1,4}?)%").matcher(responseWithReplacements);

            while (placeholderMatcher.find()) {
                if (Integer.parseInt(placeholderMatcher.group(1)) > 0) {
                    responseWithReplacements = responseWithReplacements.replaceFirst(placeholderMatcher.group(0),
                            RandomStringUtils.randomAlphanumeric(Integer.parseInt(placeholderMatcher.group(1))).toUpperCase());
                }
            }
        }

        if (responseWithReplacements.contains("%rndm_abcnum_")) {

            placeholderMatcher = Pattern.compile("%rndm_abcnum_(\\d{1,4}?)%").matcher(responseWithReplacements);

            while (placeholderMatcher.find()) {
                if (Integer.parseInt(placeholderMatcher.group(1)) > 0) {
                    responseWithReplacements = responseWithReplacements.replaceFirst(placeholderMatcher.group(0),
                            RandomStringUtils.randomAlphanumeric(Integer.parseInt(placeholderMatcher.group(1))));
                }
            }
        }

        if (responseWithReplacements.contains("%rndm_ascii_")) {

            placeholderMatcher = Pattern.compile("%rndm_ascii_(\\d{1,4}?)%").matcher(responseWithReplacements);

            while (placeholderMatcher.find()) {
                if (Integer.parseInt(placeholderMatcher.group(1)) > 0) {
                    // randomGraph draws from the printable ASCII characters without the space.
                    // replaceOnce matches the token literally, so any character that lands in the
                    // output cannot be mistaken for pattern syntax.
                    responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0),
                            RandomStringUtils.randomGraph(Integer.parseInt(placeholderMatcher.group(1))));
                }
            }
        }

        if (responseWithReplacements.contains("%rndm_symbol_")) {

            placeholderMatcher = Pattern.compile("%rndm_symbol_(\\d{1,4}?)%").matcher(responseWithReplacements);

            while (placeholderMatcher.find()) {
                StringBuilder sb = new StringBuilder();
                final String characterSymbols = "!\"#$%&\\'()*+,-./:;<=>?@[\\\\]^_`{|}~";

                // The characters come from the fixed punctuation list above. Unlike the letter
                // forms there is no positive-count check, so a count of 0 replaces the token with
                // an empty string.
                for (int i = 0; i < (Integer.parseInt(placeholderMatcher.group(1))); i++) {
                    sb.append(characterSymbols.charAt(ThreadLocalRandom.current().nextInt(characterSymbols.length())));
                }

                responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0), sb.toString());
            }
        }

        if (responseWithReplacements.contains("%rndm_grawlix_")) {

            placeholderMatcher = Pattern.compile("%rndm_grawlix_(\\d{1,4}?)%").matcher(responseWithReplacements);

            while (placeholderMatcher.find()) {
                StringBuilder sb = new StringBuilder();
                // Each of the count positions is filled with one of these seven characters.
                // Example: %rndm_grawlix_4% might give "$#@!".
                final String grawlix = "#$%&@*!";

                for (int i = 0; i < (Integer.parseInt(placeholderMatcher.group(1))); i++) {
                    sb.append(grawlix.charAt(ThreadLocalRandom.current().nextInt(grawlix.length())));
                }

                responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0), sb.toString());
            }
        }

        if (responseWithReplacements.contains("%rndm_custom_")) {

            // The lazy item list stops at the first '%', so items cannot contain a percent sign.
            // Example: "%rndm_custom_2_a,b,c%" has count 2 and items a, b and c.
            placeholderMatcher = Pattern.compile("%rndm_custom_(\\d{1,4}?)_([\\s\\S]+?)%").matcher(responseWithReplacements);

            String characterSymbols;
            StringBuilder sb;
            String[] customItems;

            while (placeholderMatcher.find()) {
                // Characters delimited by comma
                characterSymbols = placeholderMatcher.group(2);
                sb = new StringBuilder();
                // Empty items are kept, so "a,,b" can pick an empty string and add nothing for
                // that position.
                customItems = StringUtils.splitPreserveAllTokens(characterSymbols, ",");

                for (int i = 0; i < (Integer.parseInt(placeholderMatcher.group(1))); i++) {
                    sb.append(customItems[ThreadLocalRandom.current().nextInt(customItems.length)]);

                    // Generation stops once the result passes 9999 characters, which caps a large
                    // count with long items.
                    if (sb.toString().length() > 9999) {
                        break;
                    }
                }

                characterSymbols = sb.toString();

                // A result that is only whitespace leaves the token unexpanded rather than
                // inserting blanks.
                if (!characterSymbols.trim().isEmpty()) {
                    responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0), characterSymbols);
                }
            }
        }

        responseWithReplacements = responseWithReplacements.replace("%app_name%", context.getResources().getString(R.string.app_name));
        try {
            // versionName comes from this app's own package entry. If the lookup fails, the token
            // remains in the text.
            responseWithReplacements = responseWithReplacements.replace("%app_version%", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        responseWithReplacements = responseWithReplacements.replace("%app_url%", "https://play.google.com/store/apps/details?id=" + context.getPackageName());

        String ruleIds;
        String rowString;

        if (responseWithReplacements.contains("%prev_reply_")) {
            // Handles the three-number form: rule ids, rows back and a maximum length. Example:
            // "%prev_reply_0_2_50%" gives the first 50 characters of the second newest reply sent
            // to this contact by any rule.
            placeholderMatcher = Pattern.compile("%prev_reply_(\\d{1,9}?[\\d,]*)_(\\d{1,9}?)_(\\d{1,9}?)%").matcher(responseWithReplacements);

            while (placeholderMatcher.find()) {
                ruleIds = placeholderMatcher.group(1);
                rowString = placeholderMatcher.group(2);
                ruleIdArray = StringUtils.split(ruleIds, ",");

                // Grab nth message row back
                if (!sender.isEmpty()) {
                    String prevMessage = getPreviousMessage(db, sender, ruleIdArray, rowString, 2);
                    // If parsing the length fails, the whole stored text is used instead of a
                    // shortened one.
                    try {
                        // Restirct previous message to x length
                        responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0),
                                prevMessage.substring(0, Math.min(Integer.parseInt(placeholderMatcher.group(3)), prevMessage.length())));
                    } catch (Exception e) {
                        responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0),
                                prevMessage);
                        // no digit defined, return all characters
                    }
                } else {
                    // With no sender there is no history to search, so the history token is
                    // removed.
                    responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0), "");
                }
            }
        }

        if (responseWithReplacements.contains("%prev_message_")) {
            placeholderMatcher = Pattern.compile("%prev_message_(\\d{1,9}?[\\d,]*)_(\\d{1,9}?)_(\\d{1,9}?)%").matcher(responseWithReplacements);

            while (placeholderMatcher.find()) {
                ruleIds = placeholderMatcher.group(1);
                rowString = placeholderMatcher.group(2);
                ruleIdArray = StringUtils.split(ruleIds, ",");

                // Grab nth message row back
                if (!sender.isEmpty()) {
                    String prevMessage = getPreviousMessage(db, sender, ruleIdArray, rowString, 1);
                    try {
                        // Restirct previous message to x length
                        responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0),
                                prevMessage.substring(0, Math.min(Integer.parseInt(placeholderMatcher.group(3)), prevMessage.length())));
                    } catch (Exception e) {
                        responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0),
                                prevMessage);
                        // no digit defined, return all characters
                    }                } else {
                    responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0), "");
                }
            }
        }

        if (responseWithReplacements.contains("%prev_reply_")) {
            // The two-number forms insert the stored text at full length. Their patterns fail on a
            // third number, so the loops above and below never take each other's tokens.
            placeholderMatcher = Pattern.compile("%prev_reply_(\\d{1,9}?[\\d,]*)_(\\d{1,9}?)%").matcher(responseWithReplacements);

            while (placeholderMatcher.find()) {
                ruleIds = placeholderMatcher.group(1);
                rowString = placeholderMatcher.group(2);
                ruleIdArray = StringUtils.split(ruleIds, ",");

                // Grab nth message row back
                if (!sender.isEmpty()) {
                    responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0),
                            getPreviousMessage(db, sender, ruleIdArray, rowString, 2));
                } else {
                    responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0), "");
                }
            }
        }

        if (responseWithReplacements.contains("%prev_message_")) {
            placeholderMatcher = Pattern.compile("%prev_message_(\\d{1,9}?[\\d,]*)_(\\d{1,9}?)%").matcher(responseWithReplacements);

            while (placeholderMatcher.find()) {
                ruleIds = placeholderMatcher.group(1);
                rowString = placeholderMatcher.group(2);
                ruleIdArray = StringUtils.split(ruleIds, ",");

                // Grab nth message row back
                if (!sender.isEmpty()) {
                    responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0),
                            getPreviousMessage(db, sender, ruleIdArray, rowString, 1));
                } else {
                    responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0), "");
                }
            }
        }

        // Capturing-group tokens are expanded only for the "expert" bot type, where responseString
        // holds the rule's regex. For other bot types they stay as literal text.
        if (responseWithReplacements.contains("%capturing_group_") && botType.equals("expert")) {

            placeholderMatcher = Pattern.compile("%capturing_group_(\\d{1,2}?)_url_encoded%").matcher(responseWithReplacements);

            while (placeholderMatcher.find()) {

                // (?s) = DOTALL and (?i) = ignore case
                Matcher matchRegex = Pattern.compile("(?s)(?i)" + responseString).matcher(query);

                // Only the first match of the rule's pattern is used. A group number above
                // groupCount, or a group that did not take part in the match, leaves the
                // placeholder untouched, as in the plain form below.
                if (matchRegex.find() && matchRegex.groupCount() >= Integer.parseInt(placeholderMatcher.group(1))
                        && matchRegex.group(Integer.parseInt(placeholderMatcher.group(1))) != null) {
                    try {
                        responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0),
                                URLEncoder.encode(matchRegex.group(Integer.parseInt(placeholderMatcher.group(1))), "utf-8")
                                        .replace("+", "%20"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The plain form inserts the group text without encoding. Example: with the pattern
            // above, %capturing_group_1% also becomes "42".
            placeholderMatcher = Pattern.compile("%capturing_group_(\\d{1,2}?)%").matcher(responseWithReplacements);

            while (placeholderMatcher.find()) {

                // (?s) = DOTALL and (?i) = ignore case
                Matcher matchRegex = Pattern.compile("(?s)(?i)" + responseString).matcher(query);

                if (matchRegex.find() && matchRegex.groupCount() >= Integer.parseInt(placeholderMatcher.group(1))) {
                    responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0), matchRegex.group(Integer.parseInt(placeholderMatcher.group(1))));
                }
            }
        }

        // When the incoming message is empty, the message tokens fall back to responseString, the
        // rule's own text.
        try {
            if (!query.isEmpty()) {
                responseWithReplacements = responseWithReplacements.replace("%message_url_encoded%",
                        URLEncoder.encode(query.trim(), "utf-8").replace("+", "%20"));
            } else {
                responseWithReplacements = responseWithReplacements.replace("%message_url_encoded%",
                        URLEncoder.encode(responseString.trim(), "utf-8").replace("+", "%20"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if (responseWithReplacements.contains("%message_")) {
            // Inserts the first N characters of the trimmed message. Example: with N 5 and message
            // "  hello world", %message_5% becomes "hello".
            placeholderMatcher = Pattern.compile("%message_(\\d{1,9}?)%").matcher(responseWithReplacements);

            while (placeholderMatcher.find()) {
                try {
                    // If the length cannot be parsed, the catch below inserts the full trimmed
                    // text instead.
                    if (!query.isEmpty()) {
                        query = query.trim();

                        // Restirct query length
                        responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements,
                                placeholderMatcher.group(0), query.substring(0, Math.min(Integer.parseInt(placeholderMatcher.group(1)), query.length())));
                    } else {
                        responseString = responseString.trim();

                        // Restirct query length
                        responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements,
                                placeholderMatcher.group(0), responseString.substring(0, Math.min(Integer.parseInt(placeholderMatcher.group(1)), responseString.length())));
                    }

                } catch (Exception e) {
                    // No correct digit defined, return the full message

                    if (!query.isEmpty()) {
                        query = query.trim();
                        responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0), query);
                    } else {
                        responseString = responseString.trim();
                        responseWithReplacements = StringUtils.replaceOnce(responseWithReplacements, placeholderMatcher.group(0), responseString);
                    }
                }
            }
        }

        // %message% is replaced last, after the longer message tokens are handled, and uses the
        // same empty-message fallback to responseString.
        if (!query.isEmpty()) {
            query = query.trim();
            return responseWithReplacements.replace("%message%", query);
        }

        return responseWithReplacements.replace("%message%", responseString.trim());
    }

    /**
     * Sets the diamond balance to 20 for a premium user holding fewer than 20. It sets the value
     * rather than adding to it, so a balance of 5 becomes 20. It then broadcasts the new balance
     * only within this app's package.
     */
    public static void grantFreeDiamonds(Context context, SharedPreferences prefs, SharedPreferences.Editor prefsEditor, boolean premiumEnabled) {
        if (premiumEnabled && prefs.getLong("dmnds", 0) < 20) {
            // grant 20 free diamonds
            prefsEditor.putLong("dmnds", 20);
            prefsEditor.apply();

            // Broadcast the new balance
            Intent intent = new Intent(context.getPackageName() + ".UPDATE_FREE_REPLIES");
            intent.putExtra("diamonds", 20L);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    public static void resume(Context context) {
        // Deleting the "paused" file clears the flag that pause wrote. Then the ENABLE_ACTION is
        // sent. Unlike pause, a failure to start the service is not caught here and propagates to
        // the caller.
        context.getFileStreamPath("paused").delete();
        context.startService(new Intent(context.getApplicationContext(), NotificationReceiver.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(context.getApplicationContext().getPackageName() + ".ENABLE_ACTION"));
        updateWidget(context);
    }

    /**
     * Broadcasts an update to every OnOffWidget instance currently placed, so each one redraws its
     * on/off state. With no widgets placed the id array is empty.
     */
    public static void updateWidget(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), OnOffWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetIds(new ComponentName(context.getApplicationContext(), OnOffWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }
}
