/*
 * Android activity for editing one auto-reply rule, with its list of sub-rules, its recipient
 * fields and its trial and upgrade prompts. Billing callbacks and adapter callbacks both end in
 * showTrialPrompts or loadSubscriptionDetails, which show or relabel the trial buttons on this
 * screen. Results from child screens, document pickers and the contact picker all return through
 * onActivityResult, which picks its work by request code. That method keeps the list fields in
 * step with the adapter, and it exports, imports or fills in fields as the result asks.
 */
package syvovex.autoresponderforsignal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.wafflecopter.multicontactpicker.MultiContactPicker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.adapters.RuleListAdapter;
import app.adapters.RuleListener;

import app.billing.BillingListener;
import app.billing.BillingManager;
import app.billing.BillingProducts;
import org.json.JSONException;
import org.json.JSONObject;
import app.rules.RuleItem;
import app.selterix.AutoResponderUtils;
import app.selterix.BackupUtils;
import app.selterix.SelteRixDialog;
import app.selterix.JsonFileReader;

public class Rule extends AppCompatActivity implements BillingListener, RuleListener {

    ConstraintLayout rootLayout;
    SharedPreferences preferences2;
    EditText labelInput;
    EditText recipientsField;
    EditText ccField;
    EditText bccField;
    EditText delayField;
    EditText fridayInput;
    private FirebaseAnalytics analytics2;
    /**
     * Rule id passed to every export in onActivityResult (request codes 8153, 8133 and 8134).
     */
    private int ruleId = 0;
    private int ruleIndex = 0;
    private boolean modified = false;
    private EmptyRecyclerView recyclerEmptyList;

    private RuleListAdapter adapter;
    /**
     * Kept in step with pendingItems: every add, remove and set in onActivityResult is applied to
     * both lists at the same index, so a position in one is valid in the other.
     */
    private final ArrayList rules = new ArrayList<>();
    private final ArrayList pendingItems = new ArrayList<>();
    private ItemTouchHelper itemTouchHelper;
    Menu optionsMenu;
    boolean isPro = false;
    boolean isPremium = false;
    SelteRixDialog selteRixHelper;
    private BillingManager billingClient;
    private ProductDetails productDetails;
    /**
     * Static, so it outlives this activity; it is replaced only when a billing query returns a
     * non-empty product list.
     */
    public static List contactList;
    private FirebaseRemoteConfig remoteConfig;
    CheckBox enableCheckBox;
    LinearLayout multipleReplyDelayLayout;
    TextView multipleReplyDelayTitle;
    RadioButton exactMatchRadio;
    RadioButton patternMatchingRadio;
    Button dialogflowButton;
    Button tryFreeButton2;
    ImageView dialogflowInfoIcon;
    ImageView dialogflowIcon;
    EditText gptModelField;
    EditText gptViolationReplyInput;
    CardView cardView;
    /**
     * Set once the delayed trial button has faded in, so later calls to showTrialPrompts do not
     * replay the animation.
     */
    boolean trialButtonShown = false;
    /**
     * Set once the try-free button has faded in; same one-shot role as trialButtonShown.
     */
    boolean tryFreeShown = false;
    Button chooseJsonButton;
    /**
     * Holds the project_id of the last imported JSON file, which is also the base name of its copy
     * in the app's files directory.
     */
    String dialogflowFileName = "";

    private void pickJsonFile() {
        Intent chooseJson = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Any file type can be picked here; whether it is JSON is checked only after it is read,
        // in the 7502 branch of onActivityResult.
        chooseJson.setType("*/*");
        chooseJson.addCategory(Intent.CATEGORY_OPENABLE);
        chooseJson.putExtra("android.content.extra.SHOW_ADVANCED", true);
        // 7502 is the request code that onActivityResult matches to import the picked file.
        startActivityForResult(chooseJson, 7502);
    }

    private void setProVisible(boolean visible) {

        // GONE rather than INVISIBLE, so the hidden title and layout take no space.
        multipleReplyDelayTitle.setVisibility(visible ? View.VISIBLE:View.GONE);
        multipleReplyDelayLayout.setVisibility(visible ? View.VISIBLE:View.GONE);

    }

    SharedPreferences.Editor preferencesEditor;

    /**
     * Safe to call many times, as onRulesChanged and onRefresh do: the shown flags stop repeat
     * animations, and the helper is built only once. If isPro is true, optionsMenu must already be
     * set, or the last step throws.
     */
    private void showTrialPrompts() {

        // Show buttons with animation.
        if (!isPremium) {
            if (remoteConfig.getBoolean("try_free_enabled") && !isFinishing() && !tryFreeShown && !isPremium) {
                tryFreeButton2.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(Rule.this, R.anim.fade_in);
                tryFreeButton2.startAnimation(animation);
                tryFreeShown = true;
            }
            // The trial button appears 500 ms after the try-free button. Its conditions are
            // checked again inside the runnable because the activity may finish, or the user
            // become premium, during the delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && !trialButtonShown && !isPremium) {
                        dialogflowButton.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(Rule.this, R.anim.fade_in);
                        dialogflowButton.startAnimation(animation);
                        trialButtonShown = true;
                    }
                }
            }, 500);
        }

        // Built on first need only, and only while remote config enables free replies.
        if (selteRixHelper == null && remoteConfig.getBoolean("free_replies_enabled")) {
            selteRixHelper = new SelteRixDialog(this, remoteConfig);
            selteRixHelper.initAdServices();
        }
        if (isPro) {
            optionsMenu.findItem(R.id.action_go_pro).setVisible(true);
        }
    }

    /**
     * Does nothing unless a billing client exists and getStatus() returns 0. The callback only
     * relabels dialogflowButton; it never changes its visibility.
     */
    public void loadSubscriptionDetails() {
        if (billingClient != null && billingClient.getStatus() == 0) {
            billingClient.queryProductDetails(BillingProducts.getProductList("subs"), new s.e_2() {
                @Override
                public void a(BillingResult billingResult, List list) {
                    if (list.size() > 0) {
                        contactList = list;
                    }

                    // Offer choice: first offer by default, then the first offer with no tags,
                    // then the last offer tagged trial-long (when updateDiscountState returns
                    // true) or trial-short (otherwise). Example: with offers [A tagged
                    // trial-short, B untagged], B is taken first, then A replaces it in the else
                    // branch.
                    productDetails = findSkuDetails("pro_yearly");
                    if (productDetails != null && productDetails.getSubscriptionOfferDetails() != null && productDetails.getSubscriptionOfferDetails().size() > 0) {
                        ProductDetails.SubscriptionOfferDetails offerToDisplay =
                                productDetails.getSubscriptionOfferDetails().get(0);
                        // Prefer the base offer without tags.
                        for (ProductDetails.SubscriptionOfferDetails offer :
                                productDetails.getSubscriptionOfferDetails()) {
                            if (offer.getOfferTags().size() == 0) {
                                offerToDisplay = offer;
                                break;
                            }
                        }
                        if (AutoResponderUtils.updateDiscountState(preferences2, preferencesEditor, remoteConfig, false, false)) {
                            // No break in this loop or the next, so if several offers carry the
                            // tag, the last one wins.
                            for (ProductDetails.SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                                if (offer.getOfferTags().contains("trial-long")) {
                                    offerToDisplay = offer;
                                }
                            }
                        } else {
                            for (ProductDetails.SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails()) {
                                if (offer.getOfferTags().contains("trial-short")) {
                                    offerToDisplay = offer;
                                }
                            }
                        }

                        ProductDetails.PricingPhases price = offerToDisplay.getPricingPhases();
                        List<ProductDetails.PricingPhase> details = price.getPricingPhaseList();
                        // A free first phase is the trial; show its length on the button.
                        if (details.get(0).getPriceAmountMicros() == 0L) {
                            String billingPeriod = details.get(0).getBillingPeriod();
                            if (!billingPeriod.isEmpty()) {
                                // The button text is set only when the free phase has a non-empty
                                // billing period; otherwise it keeps its previous text.
                                dialogflowButton.setText(getString(R.string.start_trial, db.c_2.c(billingPeriod).b()));
                            }
                        }
                    }
                }
            });
        }
    }

    public void disconnectBilling() {
        if (billingClient != null) {
            // Purchases are queried only while getStatus() returns 0; with any other status, or no
            // client, nothing happens.
            if (billingClient.getStatus() == 0) {
                billingClient.queryPurchases();
            }
        }
    }

    /**
     * Never throws for bad text: "12" gives 12, while "12a", "" and null all give 0, because
     * Integer.parseInt throws NumberFormatException for each of them.
     */
    int parseIntOrZero(String string) {
        try {
            return Integer.parseInt(string);
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void onRulesChanged(int ruleId) {
        // Re-runs the prompt, line-limit and scroll steps after any change to the list reported by
        // the adapter.
        showTrialPrompts();
        watchLineLimit();
        scrollToCardOnLayout();
    }

    @Override
    public void onBillingConnected() {
        // Product details can only be queried after the billing connection is up, so loading waits
        // for this callback.
        loadSubscriptionDetails();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        // The helper may not exist yet, so a drag request made before it is attached is ignored.
        if (itemTouchHelper != null) {
            itemTouchHelper.startDrag(holder);
        }
    }

    @Override
    public void onRefresh() {
        // Entitled users get the options path and never see trial prompts; the line-limit and
        // scroll steps run either way.
        if (hasEntitlement()) {
            enableAllOptions(false);
        }
        else {
            showTrialPrompts();
        }
        watchLineLimit();
        scrollToCardOnLayout();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The checks below are not exclusive. A request code handled in the first block can still
        // reach the export checks and then the final else, which returns early for any code other
        // than 6312 or 6313.
        super.onActivityResult(requestCode, resultCode, data);

        // Set when the result belongs to a newly created rule.
        boolean newRule = data != null && data.hasExtra("newRule") && data.getBooleanExtra("newRule", false);
        // Request code 1, or any result flagged newRule, appends a sub-rule; request code 2
        // deletes or updates one in place.
        if (requestCode != 1 && !newRule) {
            if (requestCode == 2) {
                if (resultCode == RESULT_OK && data != null && data.getStringExtra("deletePosition") != null && data.getStringExtra("id") != null) {
                    String id = data.getStringExtra("id");

                    // Only validated, the value itself is not used.
                    Integer.parseInt(id);
                    // The index comes from the child screen. remove(int) removes by position, and
                    // it throws if the index is outside either list.
                    int index = Integer.parseInt(data.getStringExtra("deletePosition"));
                    rules.remove(index);
                    pendingItems.remove(index);
                    // A removal shifts every later position, so the whole list is rebound rather
                    // than one item.
                    adapter.notifyDataSetChanged();

                } else if (resultCode == RESULT_OK && data != null && !data.getBooleanExtra("show_purchase_dialog", false) && data.getStringExtra("position") != null && data.getStringExtra("id") != null) {
                    // Update path: the sub-rule at this position is replaced in both lists and
                    // only that row is rebound. It is skipped when the child asked for the
                    // purchase dialog, which is handled further down.
                    int position = Integer.parseInt(data.getStringExtra("position"));
                    int id = Integer.parseInt(data.getStringExtra("id"));
                    String label = data.getStringExtra("label");
                    String message = data.getStringExtra("received_message");
                    String reply = data.getStringExtra("reply_message");
                    boolean enabled = data.getBooleanExtra("enabled", true);
                    boolean hasSubmenu = data.getBooleanExtra("hasSubmenu", false);
                    String multipleReplies = data.getStringExtra("multipleReplies");

                    RuleItem item = new RuleItem();
                    item.setId(id);
                    item.setReceivedMessage(message);
                    item.setReplyMessage(reply);
                    item.setEnabled(enabled);
                    item.setHasSubmenu(hasSubmenu);
                    item.setLabel(label);
                    item.setMultipleReplies(multipleReplies);

                    // set needs an existing position; it replaces the item and never grows the
                    // list.
                    rules.set(position, item);
                    pendingItems.set(position, item);
                    adapter.notifyItemChanged(position);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "subrule_updated");
                    analytics2.logEvent("subrule_updated", bundle);
                }
            }
        } else if (resultCode == RESULT_OK && data != null && !data.getBooleanExtra("show_purchase_dialog", false) && data.getStringExtra("id") != null) {
            int id = Integer.parseInt(data.getStringExtra("id"));
            String label = data.getStringExtra("label");
            String message = data.getStringExtra("received_message");
            String reply = data.getStringExtra("reply_message");
            boolean enabled = data.getBooleanExtra("enabled", true);
            boolean hasSubmenu = data.getBooleanExtra("hasSubmenu", false);
            String multipleReplies = data.getStringExtra("multipleReplies");

            RuleItem item = new RuleItem();
            item.setId(id);
            item.setReceivedMessage(message);
            item.setReplyMessage(reply);
            item.setEnabled(enabled);
            item.setHasSubmenu(hasSubmenu);
            item.setLabel(label);
            item.setMultipleReplies(multipleReplies);

            // Only the last item is compared. Example: a list ending in a sub-rule with id 7 plus
            // a result with id 7 adds nothing, while id 7 anywhere earlier in the list does not
            // stop the append.
            if (rules.size() > 0) {
                Object objectAt = rules.get(rules.size() - 1);
                // Skip the item if it is already the last one in the list.
                if (!(objectAt instanceof RuleItem) || ((RuleItem) objectAt).getId() != id) {
                    rules.add(item);
                    pendingItems.add(item);
                    adapter.notifyItemInserted(rules.size() - 1);
                }
            } else {
                rules.add(item);
                pendingItems.add(item);
                adapter.notifyItemInserted(rules.size() - 1);
            }

            // Below 200 items the list scrolls smoothly to the new last row; at 200 or more it
            // jumps there directly.
            if (rules.size() < 200) {
                recyclerEmptyList.smoothScrollToPosition(rules.size() - 1);
            }
            else {
                recyclerEmptyList.scrollToPosition(rules.size() - 1);
            }
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "subrule_added");
            analytics2.logEvent("subrule_added", bundle);
        }

        if (requestCode == 8153 && resultCode == RESULT_OK && data != null) {
            BackupUtils.exportRepliesSent(this, data.getData(), ruleId);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "replies_sent_exported_rule");
            analytics2.logEvent("replies_sent_exported_rule", bundle);
        }

        if (requestCode == 8133 && resultCode == RESULT_OK && data != null) {
            // The boolean is the only difference from the 8134 branch below; both log the same
            // event.
            BackupUtils.exportRule(this, false, data.getData(), ruleId);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "rule_exported");
            analytics2.logEvent("rule_exported", bundle);
        } else if (requestCode == 8134 && resultCode == RESULT_OK && data != null) {
            BackupUtils.exportRule(this, true, data.getData(), ruleId);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "rule_exported");
            analytics2.logEvent("rule_exported", bundle);
        }

        if (resultCode == RESULT_OK && requestCode == 7502) {
            // A missing URI or path ends the method here, so the later branches do not run for
            // this result.
            if (data == null || data.getData() == null || data.getData().getPath() == null) {
                return;
            }
            try {
                try {
                    // The inner catch handles text that is not JSON or has no project_id; the
                    // outer catch handles other failures while reading, resolving or copying,
                    // including IOException from getCanonicalPath.
                    String projectId = new JSONObject(JsonFileReader.readText(this, data.getData())).getString("project_id");
                    File jsonFile = new File(getFilesDir(), projectId + ".json");
                    String filesDirPath = getFilesDir().getCanonicalPath() + File.separator;
                    // Both paths are canonical, so a project_id with parent-directory parts such
                    // as "../x" resolves outside the files directory and is refused before
                    // anything is copied.
                    if (!jsonFile.getCanonicalPath().startsWith(filesDirPath)) {
                        Toast.makeText(this, getString(R.string.json_required), Toast.LENGTH_LONG).show();
                        return;
                    }
                    JsonFileReader.copyToFile(this, data.getData(), jsonFile);
                    dialogflowFileName = projectId;
                    chooseJsonButton.setText(projectId);
                    chooseJsonButton.setBackground(ContextCompat.getDrawable(this, R.drawable.ripple_button_accent));
                    // Clears any earlier validation error shown on the button now that a file is
                    // set.
                    chooseJsonButton.setError(null);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "json_imported");
                    analytics2.logEvent("json_imported", bundle);
                } catch (JSONException | OutOfMemoryError e) {
                    Toast.makeText(this, getString(R.string.json_required), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Toast.makeText(this, "Error: File cannot be loaded.", Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        } else if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("show_purchase_dialog", false)) {
            // Reached by any result that asks for the purchase dialog, whatever its request code,
            // as long as it is not a 7502 result.
            startActivity(new Intent(getApplicationContext(), Pro.class));
        } else {
            EditText field;
            if (requestCode == 6312) {
                // The keyboard is hidden and then kept hidden while the window regains focus after
                // the picker; this runs even when the picker was cancelled.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
                }
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if (resultCode == RESULT_OK && data != null) {
                    List results = MultiContactPicker.obtainResult(data);
                    String contacts = recipientsField.getText().toString();
                    // Append each picked contact unless it is already in the comma-separated list.
                    for (m7.b_2 contact : (List<m7.b_2>) results) {
                        // Matches the contact only as a whole comma-separated entry with optional
                        // spaces around it. Example: with "Ann, Bob", picking "Bob" matches and is
                        // skipped, while "Bo" does not match because a letter follows it.
                        // Pattern.quote keeps regex characters in a contact from being read as
                        // syntax.
                        if (!Pattern.compile(",*(?<![^,])\\s*" + Pattern.quote(contact.a()) + "\\s*(?![^,])").matcher(contacts).find()) {
                            // An empty or blank field takes the first contact alone, so it never
                            // starts with ", ".
                            if (contacts.trim().isEmpty()) {
                                contacts = contact.a();
                            } else {
                                contacts = contacts + ", " + contact.a();
                            }
                        }
                    }
                    recipientsField.setText(contacts);
                }
                recipientsField.requestFocus();
                field = recipientsField;
            } else {
                // Any request code other than 6312 and 6313 that reaches this point ends here,
                // with no field to focus.
                if (requestCode != 6313) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
                }
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if (resultCode == RESULT_OK && data != null) {
                    List results = MultiContactPicker.obtainResult(data);
                    String contacts = ccField.getText().toString();
                    // Same rule as the recipients branch: a contact already in the CC list is not
                    // added again.
                    for (m7.b_2 contact : (List<m7.b_2>) results) {
                        if (!Pattern.compile(",*(?<![^,])\\s*" + Pattern.quote(contact.a()) + "\\s*(?![^,])").matcher(contacts).find()) {
                            if (contacts.trim().isEmpty()) {
                                contacts = contact.a();
                            } else {
                                contacts = contacts + ", " + contact.a();
                            }
                        }
                    }
                    ccField.setText(contacts);
                }
                ccField.requestFocus();
                field = ccField;
            }
            // Moves the cursor to the end of the chosen field, so typing continues after the last
            // contact.
            field.setSelection(field.getText().length());
        }
    }
}
