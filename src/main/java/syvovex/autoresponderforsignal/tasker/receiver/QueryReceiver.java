/*
 * Answers a plugin host's condition query by checking whether the autoresponder event carried in
 * the intent matches the selection stored in the host's settings bundle. The event extras are read
 * first, then the intent and settings bundle pass through PluginIntentHelper's scrub methods, and
 * the bundle is checked with TaskerBundles.isValidBundle. If the host accepts variables, every
 * event extra is copied into the result extras under a "%"-prefixed name. The result code is then
 * 16 when the selection matches and 17 otherwise. An invalid bundle leaves the result code
 * untouched.
 */
package syvovex.autoresponderforsignal.tasker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import plugin.ResultExtrasHelper;

import app.tasker.PluginIntentHelper;

import app.tasker.TaskerBundles;

public final class QueryReceiver extends BroadcastReceiver {

  /**
   * Set on every matching broadcast before anything reads it, so logTaskerActionTriggered depends
   * on onReceive running first.
   */
  private FirebaseAnalytics analytics;

  @Override
  public void onReceive(final Context context, final Intent intent) {
    // Any other action returns at once, so no result code or variables are set.
    if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction())) return;
    analytics = FirebaseAnalytics.getInstance(context);
    BaseBundle extras = ResultExtrasHelper.Extras.readExtras(intent);
    PluginIntentHelper.scrubIntent(intent);
    final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
    PluginIntentHelper.scrubBundle(bundle);
    // An invalid bundle skips everything below, so neither 16 nor 17 is set.
    if (TaskerBundles.isValidBundle(bundle)) {
      String tasker_msg = bundle.getString("syvovex.autoresponderforsignal.tasker.extra.STRING");

      try {
        // Tasker variables are copied only when the host accepts them, but the result code below is
        // decided either way.
        if (ResultExtrasHelper.IntentChecker.hostSupportsVariableReturn(intent.getExtras())) {
          Bundle vars = new Bundle();
          vars.putString("%bot_enabled", extras.getString("bot_enabled"));
          vars.putString("%messenger_package", extras.getString("messenger_package"));
          vars.putString("%message", extras.getString("message"));
          vars.putString("%sender", extras.getString("sender"));
          vars.putString("%is_group", extras.getString("is_group"));
          vars.putString("%group_participant", extras.getString("group_participant"));
          vars.putString("%reply_sent", extras.getString("reply_sent"));
          vars.putString("%raw_reply", extras.getString("raw_reply"));
          vars.putString("%reply", extras.getString("reply"));
          vars.putString("%rule_id", extras.getString("rule_id"));
          vars.putString("%rule_label", extras.getString("rule_label"));
          vars.putString("%received_count_sender", extras.getString("received_count_sender"));
          vars.putString("%reply_count_contacts", extras.getString("reply_count_contacts"));
          vars.putString("%reply_count_groups", extras.getString("reply_count_groups"));
          vars.putString("%reply_count_all", extras.getString("reply_count_all"));
          vars.putString("%reply_count_day", extras.getString("reply_count_day"));
          vars.putString("%action", extras.getString("action"));
          vars.putString("%random_message_id", extras.getString("random_message_id"));

          // getResultExtras(true) creates the result extras if the broadcast has none yet.
          ResultExtrasHelper.addVariables(getResultExtras(true), vars);
        }

        // If readExtras returned null, this or any earlier getString throws a NullPointerException
        // inside the try, and the catch reports the condition as unsatisfied.
        String rule_id = extras.getString("rule_id");

        // "all_messages" matches even when rule_id is null or empty, while "all", "all_rules" or
        // an exact id need a non-empty rule_id. For example, a stored "5" with rule_id "5" gives
        // 16, but rule_id "12" or "" gives 17, and a null stored string always gives 17.
        if ((tasker_msg != null && tasker_msg.equals("all_messages")) || (tasker_msg != null && rule_id != null && !rule_id.isEmpty() && (tasker_msg.equals("all") || tasker_msg.equals("all_rules") || tasker_msg.equals(rule_id)))) {
          logTaskerActionTriggered();
          // condition satisfied
          setResultCode(16);
        } else {
          // condition unsatisfied
          setResultCode(17);
        }
      } catch (Exception e) {
        // Any failure while building variables or comparing counts as unsatisfied.
        setResultCode(17);
      }
    }
  }

  private void logTaskerActionTriggered() {
    Bundle analyticsBundle = new Bundle();
    analyticsBundle.putString("content_type", "tasker_action_triggered");
    analytics.logEvent("tasker_action_triggered", analyticsBundle);
  }

}
