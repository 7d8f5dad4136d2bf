/*
 * Runs the screen for editing one auto-reply rule. Its options menu opens dialogs for labelling,
 * choosing which app entries the rule targets, exporting, deleting or duplicating the rule, and
 * opens reply history or the upgrade screen. Fields carry state between these handlers: label,
 * lastGroupText, ruleId and counter are read back when a dialog closes or when a delete result
 * goes to the caller. Lifecycle methods work in pairs: onResume registers the free-replies
 * receiver and refreshes the delay from preferences, onPause unregisters it and hides the
 * keyboard, and onDestroy releases the helper, billing and animator. findSkuDetails searches a
 * product list held in a static field.
 */
package syvovex.autoresponderforsignal;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.e_2;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import app.adapters.RuleListAdapter;
import app.adapters.RuleListener;

import app.billing.BillingListener;
import app.billing.BillingManager;
import app.billing.PurchaseState;

import app.selterix.AppUtils;
import app.selterix.BackupUtils;
import app.selterix.SelteRixDialog;

import org.apache.commons.lang3.StringUtils;
import v3.AlertDialogBuilder;

/**
 * Implements BillingListener and RuleListener, so billing and list-adapter callbacks arrive on
 * this activity. The methods shown reach billing only through billingClient, billingManager and
 * contactList.
 */
public class Rule extends AppCompatActivity implements BillingListener, RuleListener {
    Button tryFreeButton2;
    ImageView arrowImage;
    ImageView addButtonIcon;
    EditText periodEditText;
    Menu optionsMenu;
    /**
     * onPause and several menu handlers use bodyInput's window token to hide the keyboard without
     * a null check. So bodyInput must be set before the first pause or menu action.
     */
    EditText bodyInput, emojiInput, gptMaxTokensInput, gptViolationReplyInput; RadioButton radioButton;
    SharedPreferences preferences2;
    /**
     * When the rule is deleted, counter goes back as "deletePosition" and ruleId as "id". ruleId
     * is also the "rule_id" extra for reply history.
     */
    private int counter = 0, ruleId = 0;
    /**
     * lastGroupText holds the comma-separated raw entries chosen in the specific versions dialog,
     * or empty. label holds the trimmed text shown as the action bar subtitle, or empty when there
     * is none.
     */
    String lastGroupText = "", label = "";
    private final ArrayList<Object> rules = new ArrayList<>();
    private final ArrayList<Object> pendingItems = new ArrayList<>();
    boolean isPro = false;
    /**
     * Read only when the menu is built, to decide whether the rule-only items appear. The
     * duplicate action sets it back to false.
     */
    boolean gptPolicyAccepted = false;
    private boolean dragEnabled = false;
    private ValueAnimator animator;
    private RuleListAdapter adapter;
    private ContextThemeWrapper themeWrapper;  boolean isPremium = false;
    /**
     * Static, so every instance of the screen shares it. findSkuDetails casts its elements to e_2,
     * so an element of any other type makes that loop throw ClassCastException.
     */
    public static List contactList;
    private BillingManager billingClient;
    TextView titleText;
    Spinner periodSpinner;
    SQLiteDatabase database2;
    SelteRixDialog selteRixHelper;
    private Snackbar snackbar;
    private FirebaseAnalytics analytics2;
    private PurchaseState billingManager;
    ConstraintLayout rootLayout;
    /**
     * Hands the long extra "diamonds" to setDelay. Bundle.getLong returns 0 when the key is
     * absent, so an intent that has other extras but no "diamonds" sets the delay from 0.
     */
    BroadcastReceiver diamondsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                long totalDiamonds = intent.getExtras().getLong("diamonds");
                setDelay(totalDiamonds);
            }
        }
    }; boolean receiverRegistered = false;

    @Override
    public boolean onCreateOptionsMenu(final Menu menu2) {
        getMenuInflater().inflate(R.menu.menu_rule, menu2);
        // Kept in optionsMenu so the duplicate handler can hide items later, outside this
        // callback.
        optionsMenu = menu2;isPro = true;
        // Whether the pro item shows depends on isPremium as it stands 200 ms after the menu is
        // built, not at build time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isPremium) {
                    MenuItem proItem = menu2.findItem(R.id.action_go_pro);
                    proItem.setVisible(true);
                }
            }
        }, 200);
        // These five items apply only to an existing rule. They appear only if gptPolicyAccepted
        // is already true when the menu is created.
        if (gptPolicyAccepted) {
            menu2.findItem(R.id.duplicate).setVisible(true);
            menu2.findItem(R.id.export_stats).setVisible(true);
            menu2.findItem(R.id.export_rule).setVisible(true);
            menu2.findItem(R.id.reply_history).setVisible(true);
            menu2.findItem(R.id.delete_rule).setVisible(true);
        }
        menu2.findItem(R.id.specific_versions).setVisible(true);
        menu2.findItem(R.id.add_label).setVisible(true); MenuItem proItem2 = menu2.findItem(R.id.action_go_pro);
        // A menu item with a custom action view does not send its clicks to onOptionsItemSelected
        // by itself, so the click is routed there by hand. The go-pro item must have an action
        // view, or getActionView() returns null and this line throws.
        proItem2.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(proItem2);
            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        // The null check covers a helper that was never created. Nulling the field keeps a second
        // call from releasing it again.
        if (selteRixHelper != null) {
            selteRixHelper.release();selteRixHelper = null;
        }
        releaseBilling();
        if (animator != null) {
            animator.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Branches that return true consume the event. The label, export and delete branches only
        // show a dialog and then fall through to the superclass result at the end.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_go_pro) {
            // Opens the Pro screen, hides the keyboard attached to bodyInput's window and logs
            // "go_pro_rules".
            Context context = getApplicationContext();
            Intent proIntent = new Intent(context, Pro.class);
            startActivity(proIntent);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(bodyInput.getWindowToken(), 0);
            }
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "go_pro_rules");
            analytics2.logEvent("go_pro_rules", bundle);
            return true;
        } else if (id == R.id.duplicate) {
            // Turns the screen into an unsaved copy: it clears the flag, hides the rule-specific
            // items, resets the title, empties both lists and refreshes the adapter. ruleId, label
            // and lastGroupText keep their values.
            gptPolicyAccepted = false; optionsMenu.findItem(R.id.duplicate).setVisible(false);
            optionsMenu.findItem(R.id.export_stats).setVisible(false);
            optionsMenu.findItem(R.id.export_rule).setVisible(false);
            optionsMenu.findItem(R.id.reply_history).setVisible(false);
            optionsMenu.findItem(R.id.delete_rule).setVisible(false);
            setTitle(getResources().getString(R.string.rule));
            Toast.makeText(this, getResources().getString(R.string.duplicate_rule), Toast.LENGTH_SHORT).show();

            if (rules != null) {
                rules.clear();
            }
            if (pendingItems != null) {
                pendingItems.clear();
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "duplicate_rule");
            analytics2.logEvent("duplicate_rule", bundle);
            return true;
        }
        else if (id == R.id.add_label) {
            final View view2 = this.getCurrentFocus();
            if (view2 != null) {
                view2.clearFocus();
            }

            final ContextThemeWrapper context = new ContextThemeWrapper(this, R.style.MaterialAlertDialog);
            AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context);
            final EditText editText = new EditText(this);

            // Pre-filled with the current label, so pressing OK without editing keeps it.
            editText.setText(label); // Load the saved label
            editText.setInputType( InputType.TYPE_CLASS_TEXT  | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            editText.setSingleLine();
            editText.setHint(getString(R.string.add_label)); // Set a hint

            // The 24 dp margins are turned into pixels with the screen density. For example, at
            // density 2.0, 24 * 2.0 gives 48 px on the left, right and top.
            float scale = getResources().getDisplayMetrics().density;
            FrameLayout container = new FrameLayout(this);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = (int) (24 * scale);
            params.rightMargin = (int) (24 * scale);
            params.topMargin = (int) (24 * scale);
            editText.setLayoutParams(params);
            container.addView(editText);

            alertDialogBuilder.setView(container);

            // Not cancelable, so only OK or Cancel can close it, and both hide the keyboard first.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The text is trimmed. Input of only spaces, such as "   ", becomes empty and
                    // clears both the label and the subtitle.
                    String newLabel = editText.getText().toString().trim();

                    if (!newLabel.isEmpty()) {
                        label = newLabel;
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setSubtitle(label);
                        }
                    } else {
                        label = "";
                        if (getSupportActionBar() != null) {
                            getSupportActionBar().setSubtitle(null);
                        }
                    }

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    dialog.cancel();
                }
            });

            alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    dialog.cancel();
                }
            });

            Dialog alertDialog = alertDialogBuilder.create();
            if (alertDialog.getWindow() != null) {
                // SOFT_INPUT_STATE_VISIBLE shows the keyboard when the dialog window gets focus.
                // requestFocus after show() gives that focus to editText.
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            alertDialog.show();
            editText.requestFocus();
        }
        else if (id == R.id.specific_versions) {
            Set<String> stringSet;
            try {
                // The saved "package_name_set" is copied into a new HashSet, so adding entries
                // leaves the preference's own set untouched. If reading fails, the code falls back
                // to an empty set.
                stringSet = new HashSet<>(Objects.requireNonNull(preferences2.getStringSet("package_name_set", new HashSet<String>())));
            } catch (Exception ex) {
                stringSet = new HashSet<> ();
                ex.printStackTrace();
            }

            // Example: lastGroupText "com.a@2, com.b" splits on commas into "com.a@2" and "
            // com.b", which are stripped to "com.a@2" and "com.b". Both join the choices even if
            // they are not in the saved set, and both start checked. An empty lastGroupText adds
            // nothing.
            String[] stringArray = StringUtils.split(lastGroupText, ',');
            HashSet<String> flatList = new HashSet(Arrays.asList(StringUtils.stripAll(stringArray)));
            stringSet.addAll(flatList);
            // When the merged set is empty, the title says nothing has been received yet and the
            // dialog lists no items.
            String title = getString(stringSet.size() == 0 ? R.string.no_notifications_received_yet : R.string.specific_versions);
            final CharSequence[] array = stringSet.toArray(new CharSequence[0]);
            // nice holds the display text, while array keeps the raw values used when saving. The
            // part before the first '@' is replaced by AppUtils.getAppName and the rest is
            // rejoined with '@'. StringUtils.split merges neighbouring separators, so "x@@y" comes
            // back as "x@y".
            final CharSequence[] nice = array.clone();
            for (int i = 0; i < nice.length; i++) {
                String[] split = StringUtils.split(nice[i].toString(),'@');
                split[0] = AppUtils.getAppName(this, split[0]);
                nice[i]= TextUtils.join("@", split);
            }
            // selections is indexed like array. Each entry from lastGroupText checks every
            // position whose raw value matches it.
            final boolean[] selections = new boolean[stringSet.size()];
            for (String key : flatList) {
                for (int i = 0; i < array.length; i++) {
                    if (array[i].equals(key)) {
                        selections[i] = true;
                    }
                }
            }

            new AlertDialogBuilder(themeWrapper)

                    .setTitle(title)
                    .setMultiChoiceItems(nice, selections, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            selections[which] = isChecked;

                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK rebuilds lastGroupText from the checked raw entries, joined by
                            // commas with no spaces, in the set's iteration order, for example
                            // "com.a@2,com.b". With nothing checked it becomes empty. Cancel
                            // leaves it unchanged.
                            boolean hasSelected = false;
                            StringBuilder groupTextBuilder = new StringBuilder();
                            for (int i = 0; i < array.length; i++) {
                                if (selections[i]) {
                                    if (hasSelected) groupTextBuilder.append(",");
                                    groupTextBuilder.append(array[i]);
                                    hasSelected = true;
                                }
                            }
                            lastGroupText = groupTextBuilder.toString();
                            dialog.cancel();
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "specific_version_rule");
                            analytics2.logEvent("specific_version_rule", bundle);
                        }
                    })

                    .show();
            return true;
        }

        else if (id == R.id.reply_history) {

            Context context = getApplicationContext();
            Intent intent = new Intent(context, ReplyHistory.class);
            intent.putExtra("rule_id", ruleId);
            startActivity(intent);

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(bodyInput.getWindowToken(), 0);
            }
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "reply_history_rule");
            analytics2.logEvent("reply_history_rule", bundle);
            return true;

        } else if (id == R.id.export_stats) {

            if (snackbar != null) {
                snackbar.y();
            }

            new AlertDialogBuilder(themeWrapper)
                    .setTitle(this.isPremium ? R.string.replies_sent : R.string.pro_required)
                    .setMessage(getString(R.string.export_replies_sent_message))
                    .setPositiveButton(R.string.export, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            if (isPremium) {
                                exportStats();
                            } else {
                                Intent proIntent = new Intent(getApplicationContext(), Pro.class);
                                startActivity(proIntent);
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(bodyInput.getWindowToken(), 0);
                                }
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "go_pro_rule_stats");
                                analytics2.logEvent("go_pro_rule_stats", bundle);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                        }
                    })
                    .setCancelable(true)
                    .show();
        }
        else if (id == R.id.export_rule) {
            if (snackbar != null) {
                snackbar.y();
            }

            new AlertDialogBuilder(themeWrapper)
                    .setTitle(getString(R.string.export_string))
                    .setMessage(getString(R.string.export_rules_message))
                    .setPositiveButton(getString(R.string.with_contacts), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            exportRule(false);
                        }
                    })

                    .setNegativeButton(getString(R.string.without), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            exportRule(true);
                        }
                    })
                    .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                        }
                    })

                    .setCancelable(true)
                    .show();
        }
        else if (id == R.id.delete_rule) {

            new AlertDialogBuilder(themeWrapper)
                    .setTitle(getString(R.string.delete_rule))
                    .setMessage(getString(R.string.r_u_sure))
                    .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            // After deleting through BackupUtils, returns RESULT_OK with both
                            // values as strings. For example, ruleId 7 and counter 3 give "id" =
                            // "7" and "deletePosition" = "3". Then the screen finishes.
                            BackupUtils.deleteRule(database2, ruleId);

                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "rule_deleted");
                            analytics2.logEvent("rule_deleted", bundle);

                            Intent returnIntent2 = new Intent();
                            returnIntent2.putExtra("id", Integer.toString(ruleId));
                            returnIntent2.putExtra("deletePosition", Integer.toString(counter));
                            setResult(RESULT_OK, returnIntent2);
                            finish();
                        }
                    })
                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                        }
                    })
                    .setCancelable(true)
                    .show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (snackbar != null) {
            snackbar.y();
        }
        // The flag makes sure the receiver is unregistered only while registered. Unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        if (receiverRegistered) {
            unregisterReceiver(diamondsReceiver);
            receiverRegistered = false;
        }
        // Runs before super.onPause, and needs bodyInput to be set already.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(bodyInput.getWindowToken(), 0);
        }
        View view2 = this.getCurrentFocus();
        if (view2 != null) {
            view2.clearFocus();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both request codes are handled the same way, and the code is passed on so
        // openContactPicker knows which one was granted. An empty grantResults, which happens when
        // the request is interrupted, counts as denied and shows the toast.
        if (requestCode == 6312 || requestCode == 6313) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {openContactPicker(requestCode); }
            else {
                Toast.makeText(this, getString(R.string.grantPermissionTitle), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();disconnectBilling();
        if (selteRixHelper != null) {
            selteRixHelper.showPendingReward();
        } if (adapter != null) {
            // Clicks on the list and the add button are enabled again on every resume.
            adapter.setClickEnabled(true);
        }
        if (addButtonIcon != null) {
            addButtonIcon.setEnabled(true);
        }

        if (!receiverRegistered) {
            // From Android 13 (TIRAMISU) an export flag is passed. RECEIVER_NOT_EXPORTED accepts
            // only broadcasts from this app. The action is the package name plus
            // ".UPDATE_FREE_REPLIES", on both branches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(diamondsReceiver, new IntentFilter(getPackageName() + ".UPDATE_FREE_REPLIES"), RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(diamondsReceiver, new IntentFilter(getPackageName() + ".UPDATE_FREE_REPLIES"));
            }
            receiverRegistered = true;
        }
        // Reads the stored "dmnds" value, defaulting to 0, so the delay is refreshed even if no
        // broadcast arrived while the screen was paused.
        long newDimnds = preferences2.getLong("dmnds", 0);setDelay(newDimnds);
        // dragEnabled mirrors the "disable_swipe_to_delete" preference, defaulting to false, and
        // is re-read on each resume.
        dragEnabled = preferences2.getBoolean("disable_swipe_to_delete", false);
    }

    public void releaseBilling() {
        // The null check covers a billing client that was never created.
        if (billingClient != null) billingClient.destroy(); 
    }

    /**
     * Linear search that logs each element and returns the first whose b() result equals
     * productId. Returns null when contactList is null or empty, or when nothing matches.
     */
    public e_2 findSkuDetails(String productId) {
        if (contactList != null && contactList.size() > 0) {
            for (e_2 skuDetail : (List<e_2>)contactList) {
                Log.i("RuleActivity", "Searching in sku: " + skuDetail);
                if (skuDetail.b().equals(productId)) {
                    return skuDetail;
                }
            }
        }
        return null;
    }

    public boolean hasEntitlement() {
        // Delegates to billingManager, which must be set before this is called.
        return this.billingManager.hasActiveSubscription();
    }
}
