/*
 * Lets the user choose what the plugin event fires on: all rules, all messages, or one rule picked
 * from a list read from the "rules" table. Every choice goes through finishWithBlurb, which
 * returns a settings bundle and blurb to the host only after editUnlocked is set. The billing
 * callbacks set it: onPurchasesChanged unlocks editing when the subscription is active and
 * otherwise shows the pro dialog, which onBillingError also shows. onCreate builds the buttons,
 * billing objects and rule list, onResume asks for purchases again once billing reports response
 * code 0, and onDestroy destroys the billing manager.
 */
package syvovex.autoresponderforsignal.tasker.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.text.ItemClickListener;

import java.util.ArrayList;

import app.billing.BillingManager;
import app.billing.BillingListener;

import database.DatabaseHelper;

import syvovex.autoresponderforsignal.EmptyRecyclerView;
import syvovex.autoresponderforsignal.MainActivity;
import syvovex.autoresponderforsignal.R;

import activities.BaseTaskerActivity;

import app.selterix.JsonFileReader;

import app.rules.RuleItem;

import app.adapters.RuleListAdapter;

import app.billing.PurchaseState;

import app.tasker.TaskerBundles;

import app.tasker.PluginIntentHelper;

public final class EditActivityEvent extends BaseTaskerActivity implements BillingListener {

  String selectedBlurb;
  Button allRulesButton;
  Button allMessagesButton;
  private PurchaseState licenseManager;
  private EmptyRecyclerView rulesRecyclerView;
  /**
   * Backs the adapter, and click positions index into it, so it must stay in the same order as the
   * adapter's rows.
   */
  private ArrayList rules = new ArrayList<>();
  private ArrayList rulesCopy = new ArrayList<>();
  private RuleListAdapter rulesAdapter;

  private BillingManager billingManager;

  private DatabaseHelper dbHelper;
  private Cursor cursor;
  private SQLiteDatabase database;

  private FirebaseAnalytics analytics;
  private AlertDialog proDialog;

  /**
   * Stays false until unlockEditing runs, so until then taps on the buttons or on a rule are
   * ignored.
   */
  private boolean editUnlocked = false;

  /**
   * The blurb serves both as the stored selection and as the label the host shows. For example,
   * tapping the rule with id 7 returns "7".
   */
  private void finishWithBlurb(String blurb) {
    if (!editUnlocked) return;
    Intent resultIntent = new Intent();
    Bundle resultBundle = TaskerBundles.buildSimpleBundle(getApplicationContext(), blurb);
    resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
    resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
    setResult(RESULT_OK, resultIntent);
    finish();
  }

  /**
   * The early returns stop a dialog from opening on a finishing activity and stop a second copy
   * from stacking. Because the dialog cannot be cancelled, the user has to pick a button, and both
   * buttons finish the activity.
   */
  private void showProDialog() {
    if (isFinishing()) {
      return;
    }
    if (proDialog != null && proDialog.isShowing()) {
      return;
    }
    proDialog = new AlertDialog.Builder(this)
            .setMessage(getString(R.string.tasker_pro_req))
            .setCancelable(false)
            .setNegativeButton( android.R.string.no, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
              }
            })
            .setPositiveButton( "Go PRO", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
                myIntent.putExtra("show_purchase_dialog", true);
                startActivity(myIntent);

                // The handler uses the looper of the thread running the click, which is the main
                // thread. The gopro broadcast fires 1000 ms later, after MainActivity has been
                // started and this activity has finished, and it is limited to this app's own
                // package.
                new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    Intent gopro = new Intent("syvovex.autoresponderforsignal.gopro");
                    gopro.setPackage(getPackageName());
                    sendBroadcast(gopro);
                  }
                }, 1000);

                Bundle purchase_bundle = new Bundle();
                purchase_bundle.putString("content_type", "tasker_edit_go_pro");
                analytics.logEvent("tasker_edit_go_pro", purchase_bundle);
                finish();
              }
            })
            .show();
    // Logged only when a dialog is actually built, because the guard returns above skip it.
    Bundle proRequiredBundle = new Bundle();
    proRequiredBundle.putString("content_type", "tasker_pro_req");
    analytics.logEvent("tasker_pro_req", proRequiredBundle);
  }

  /**
   * Besides setting the flag, this enables both buttons and dismisses a pro dialog that is still
   * open, so a purchase confirmed late replaces the prompt.
   */
  private void unlockEditing() {
    if (isFinishing()) {
      return;
    }
    editUnlocked = true;
    allRulesButton.setEnabled(true);
    allMessagesButton.setEnabled(true);
    if (proDialog != null && proDialog.isShowing()) {
      proDialog.dismiss();
    }
  }

  @Override
  public void onBillingError(int responseCode) {
    showProDialog();
  }

  @Override
  public void onPurchasesChanged() {
    if (isProUnlocked()) {
      unlockEditing();
    } else {
      showProDialog();
    }
  }

  @Override
  public void onBillingConnected() {
  }

  @Override
  public void finish() {
    super.finish();
  }

  /**
   * Called from onDestroy. The null check covers the case where onCreate never reached the
   * creation of the billing manager.
   */
  public void releaseRuleHelper() {
    if (billingManager != null) {
      billingManager.destroy();
    }
  }

  /**
   * Works only after onCreate has created licenseManager.
   */
  public boolean isProUnlocked() {
    return licenseManager.hasActiveSubscription();
  }

  public void loadRules() {
    String[] columns = {
            "_id",
            "received_message",
            "reply_message",
            "label",
            "disabled",
            "go_to_rule",
            "multiple_replies"
    };

    // Rows come back sorted by order_id2, so the list order follows that column. The cursor is
    // closed once every row has been copied.
    cursor = database.query("rules", columns, null, null, null, null, "order_id2");
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        do {
          RuleItem rule = new RuleItem();
          rule.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("_id"))));
          rule.setReceivedMessage(cursor.getString(cursor.getColumnIndexOrThrow("received_message")));
          rule.setReplyMessage(cursor.getString(cursor.getColumnIndexOrThrow("reply_message")));
          // A value of 0 in "disabled" means enabled, and any other integer means disabled.
          rule.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("disabled")) == 0);
          // The && short-circuits, so JsonFileReader.isReferenced is only consulted when
          // go_to_rule is SQL NULL.
          rule.setHasSubmenu(cursor.isNull(cursor.getColumnIndexOrThrow("go_to_rule")) && JsonFileReader.isReferenced(database, cursor.getInt(cursor.getColumnIndexOrThrow("_id"))));
          rule.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("label")));
          rule.setMultipleReplies(cursor.getString(cursor.getColumnIndexOrThrow("multiple_replies")));

          rules.add(rule);
          rulesCopy.add(rule);
        } while (cursor.moveToNext());
      }
      cursor.close();
    }

    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
    rulesAdapter = new RuleListAdapter(this, rules, null);
    rulesAdapter.setSendDirectlyEnabled(false);
    rulesAdapter.notifyDataSetChanged();
    rulesAdapter.setClickListener(new ItemClickListener() {
      @Override
      public void onItemClick(int position) {
        // The tapped rule's integer id becomes the blurb as a decimal string.
        selectedBlurb = Integer.toString(((RuleItem) rules.get(position)).getId());
        finishWithBlurb(selectedBlurb);
      }
    });

    rulesRecyclerView.setHasFixedSize(true);
    rulesRecyclerView.setLayoutManager(linearLayoutManager);
    rulesRecyclerView.setAdapter(rulesAdapter);
  }

  public void refreshRulesIfEmpty() {
    // Runs on every resume, but only when the billing manager exists and reports response code 0.
    if (billingManager != null && billingManager.getResponseCode() == 0) {
      billingManager.queryPurchases();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
    }

    // Both the incoming intent and its settings bundle are scrubbed before the layout and anything
    // else read them.
    PluginIntentHelper.scrubIntent(getIntent());
    PluginIntentHelper.scrubBundle(getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE"));

    setContentView(R.layout.tasker_edit_event);

    analytics = FirebaseAnalytics.getInstance(this);

    allRulesButton = findViewById(R.id.all_rules);
    allMessagesButton = findViewById(R.id.all_messages);

    // licenseManager has to exist first because its purchase listener is handed to the
    // BillingManager constructor.
    licenseManager = new PurchaseState(this);
    billingManager = new BillingManager(this, licenseManager.getPurchaseListener());

    allRulesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finishWithBlurb("all_rules");
      }
    });

    allMessagesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finishWithBlurb("all_messages");
      }
    });

    dbHelper = DatabaseHelper.getInstance(getApplicationContext());
    // This handle is kept for loadRules and for the JsonFileReader lookups it makes per row.
    database = dbHelper.getWritableDatabase();

    rulesRecyclerView = findViewById(R.id.recycler_view_rules);
    rulesRecyclerView.setEmptyView(findViewById(R.id.recycler_empty_view));

    // Runs last, since it needs database and rulesRecyclerView to be assigned.
    loadRules();
  }

  @Override
  protected void onDestroy() {
    releaseRuleHelper();
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    refreshRulesIfEmpty();
  }

}
