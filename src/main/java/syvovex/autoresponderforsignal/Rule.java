/*
 * Rule is an AppCompatActivity, and the code here covers the help and information dialogs of its
 * rule editor, a one-time staged reveal of feature cards and buttons with a guided walkthrough, a
 * receiver that passes a diamonds balance on to setDelay, a contact picker launcher and a one-time
 * scroll to a card after layout. Every help dialog is built on the themeWrapper field, so that
 * field must be non-null before any of the show methods runs. showFeatureCards and
 * scrollToCardOnLayout read and set plain boolean fields so that each step takes effect at most
 * once per activity instance. That lets callers invoke them repeatedly without replaying
 * animations.
 */
package syvovex.autoresponderforsignal;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.android.billingclient.api.e_2;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import app.adapters.RuleListAdapter;
import app.adapters.RuleListener;
import billing.BillingConnection;
import app.billing.BillingListener;
import app.billing.BillingManager;
import database.DatabaseHelper;
import dialogs.AlertDialogBuilder;
import picker.ColumnLimit;
import app.selterix.AppUtils;
import app.selterix.SelteRixDialog;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import uk.co.deanwild.materialshowcaseview.f_2;
import uk.co.deanwild.materialshowcaseview.g_2;
import uk.co.deanwild.materialshowcaseview.k_2;

/**
 * Besides its view references, the class keeps one-shot flags (cardShown, tryFreeShown,
 * trialButtonShown, validationDone, showcaseShown, cardScrollDone) that gate the reveal and scroll
 * logic further down.
 */
public class Rule extends AppCompatActivity implements BillingListener, RuleListener {
    public static List sharedList;
    private static final java.util.regex.Pattern controlCharPattern = java.util.regex.Pattern.compile("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}&&[^\\p{Space}\u200D\uFE0F]]");
    LinearLayout actionLayout;
    EditText responseInput;
    EditText minField;
    EditText labelInput;
    private RuleListAdapter adapter;
    EditText maxField;
    EditText messageField;
    private Snackbar snackbar;
    EditText delayField;
    EditText replacementInput;
    private ItemTouchHelper itemTouchHelper;
    EditText emojiInput;
    EditText exampleField;
    EditText startTimeInput;
    EditText candidatesField;
    EditText endTimeInput;
    EditText messageInput;
    DatabaseHelper dbHelper;
    RadioButton contactsRadio;
    EditText recipientsField;
    SQLiteDatabase database;
    RadioButton groupsRadio;
    EditText appInput;
    SharedPreferences preferences;
    RadioButton bothRadio;
    EditText contactField;
    SharedPreferences.Editor editor;
    Button   addButton;
    CheckBox enabledCheckBox;
    Button addReplyButton;
    CheckBox contactCheckBox;
    Button deleteButton;
    CheckBox notifyCheckBox;
    SelteRixDialog selteRixHelper;
    Button chooseJsonButton;
    EditText groupInput;
    Menu optionsMenu;
    RadioButton allRepliesRadio;
    EditText nameEdit;
    RadioButton goToPreviousRadio;
    EditText goToRuleCustomInput;
    String ruleApp;
    RadioButton goToCustomRadio;
    TextView replyCountLabel;
    String ruleName;
    TextView labelView;
    Button createAgentButton;
    LinearLayout multipleReplyDelayLayout;
    Button selectContactsButton;
    TextView multipleRepliesLabel;
    Button ignoredContactsButton;
    private BillingManager billingManager;
    ViewGroup replyContainer;
    Button startTimeButton;
    private BillingConnection billingConnection;
    ImageButton noReplyButton;
    Button endTimeButton;
    ImageButton addTagsButton;
    ScrollView scrollView;
    private e_2 billingClient2;
    CheckBox chargingCheck;
    ImageView addButtonIcon;
    private FirebaseAnalytics analytics2;
    CheckBox silentCheck;
    ImageView patternInfoIcon;
    private com.google.firebase.remoteconfig.a_2 remoteConfig;
    EditText keywordInput;
    ImageView delayInfoIcon;
    private ValueAnimator animator;
    TextInputLayout keywordLayout;
    ImageView contactsInfoIcon;
    CheckBox dayCheckBox;
    RelativeLayout timeLayout;
    EditText apiKeyInput;
    CheckBox patternMatchingCheckBox;
    CheckBox doNotDisturbCheck;
    ImageView timesInfoIcon;
    CheckBox carModeCheck;
    EditText dialogflowProjectInput;
    CheckBox dialogflowCheck;
    ConstraintLayout dialogflowLayout;
    ConstraintLayout webhookLayout;
    CheckBox caseSensitiveCheckBox;
    CheckBox exclusiveModeCheck;
    CheckBox replyLimitCheck;
    RelativeLayout gptLayout;
    EditText multipleReplyDelayInput;
    EditText gptModelField;
    CheckBox goToRuleCheckBox;
    EditText gptPresencePenaltyInput;
    RadioButton radioButtonMatch;
    EditText gptTemperatureInput;
    RadioButton radioButtonNoMatch;
    EditText gptMaxTokensInput;
    ImageView submenuInfoIcon;
    /**
     * Read by showFeatureCards: while it is false, the save button gets a colour animator and the
     * walkthrough may run.
     */
    private boolean hasAddedRule;
    EditText gptFrequencyPenaltyInput;
    EditText gptViolationReplyInput;
    EditText replyLimitInput;
    RadioGroup filterRadioGroup;
    /**
     * Context used to build every AlertDialogBuilder in this class, so the dialogs take its theme
     * rather than the activity's own.
     */
    private ContextThemeWrapper themeWrapper;
    EditText webhookInput;
    EditText patternInput;
    Spinner pauseSpinner;
    RadioGroup patternMatchingGroup;
    Button tryFreeButton;
    Button dialogflowButton;
    CardView cardView;
    RadioButton exactMatchRadio;
    ConstraintLayout rootLayout;
    RadioButton similarityMatchRadio;
    FloatingActionButton addFab;
    RadioButton patternMatchingRadio;
    CheckBox gptCheck;
    private EmptyRecyclerView recyclerEmptyList;
    EditText bodyInput;
    EditText lastGroupField;
    /**
     * Starts at zero, like parentRuleId and ruleId below, and is only changed outside the shown
     * methods.
     */
    private int counter = 0;
    private int parentRuleId = 0;
    /**
     * Starts false, and showFeatureCards only ever clears it. The walkthrough therefore runs only
     * if some other code sets it to true first.
     */
    private boolean showcaseShown = false;
    String lastReplyText = "";
    String dialogflowFileName = "";
    String lastGroupText = "";
    String label = "";
    /**
     * Set on the first call of scrollToCardOnLayout so that later calls return at once and never
     * stack further layout listeners.
     */
    boolean cardScrollDone = false;
    /**
     * cardShown, trialButtonShown, tryFreeShown and validationDone each guard one step of
     * showFeatureCards. Once a step has run, its view stays visible and the slide-up animation is
     * not replayed.
     */
    boolean cardShown = false;
    boolean trialButtonShown = false;
    boolean tryFreeShown = false;
    boolean validationDone = false;
    List extraViews = new ArrayList<>();
    List keyValueRows = new ArrayList<>();
    private final java.util.ArrayList rules = new java.util.ArrayList<>();
    private final java.util.ArrayList pendingItems = new java.util.ArrayList<>();
    int ruleId = 0;
    boolean dragEnabled = false;
    boolean lineLimitWatcherAdded = false;
    boolean showAd = false;
    boolean gptPolicyAccepted = false;
    private boolean isPro = false;
    private boolean exclusiveModeActive = false;
    boolean isPremium = false;
    /**
     * Receives a broadcast that carries a long under the key "diamonds" and forwards it to
     * setDelay.
     */
    BroadcastReceiver diamondsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Guards against a broadcast without extras. Bundle.getLong returns 0 when the key is
            // absent, so a bundle without "diamonds" still calls setDelay(0).
            if (intent.getExtras() != null) {
                long diamonds = intent.getExtras().getLong("diamonds");
                setDelay(diamonds);
            }
        }
    };
    /**
     * Tracks whether diamondsReceiver is currently registered, so registration and unregistration
     * can be kept paired and unregistering an unregistered receiver is avoided.
     */
    boolean receiverRegistered = false;
    private VelocityTracker velocityTracker = null;

    /**
     * Scrolls the screen to card_view9 once, after the next layout pass. Waiting for layout
     * matters because positions are not final before it, and scrolling earlier could land at the
     * wrong offset.
     */
    private void scrollToCardOnLayout() {
        if (cardScrollDone) return;
        // The flag is set before the listener is attached, so a second call made before layout
        // completes still returns early.
        cardScrollDone = true;
        CardView card = findViewById(R.id.card_view9);
        // A global layout listener fires on every layout pass, so it must remove itself on the
        // first callback or the scroll would repeat whenever the tree lays out again.
        card.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Remove listener so this runs only once
                card.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Scrolls only when the adapter exists and holds at least one item, and the
                // go-to-rule box is unchecked. With an empty list or the box checked, the position
                // is left alone.
                if (adapter != null && adapter.getItemCount() > 0 && !goToRuleCheckBox.isChecked() ) {
                    // Scroll to the CardView
                    card.getParent().requestChildFocus(card, card);
                    // requestChildFocus on the card's parent brings the card into view. The extra
                    // vertical scroll then moves a bit further, by an amount computed by
                    // AppUtils.e from 130.0F for this context.
                    scrollView.scrollBy(0, AppUtils.e(Rule.this, 130.0F));
                }
            }
        });
    }

    /**
     * Opens the multi-contact picker, themed with ContactPickerTheme and the accent colour. The id
     * is passed to the final builder call, so the result can be matched to the request that
     * started it.
     */
    private void openContactPicker(int id) {
        new com.wafflecopter.multicontactpicker.a_2.a_3(this)
                .f(R.style.ContactPickerTheme)
                .b(ContextCompat.getColor(this, R.color.colorAccent))
                .a(ContextCompat.getColor(this, R.color.colorAccent))
                .d(getString(id == 6313 ? R.string.ignored_contacts : R.string.specific_contacts))
                .c(ColumnLimit.NONE)
                .e(id);
    }

    /**
     * Shows the contacts help text with a help address appended after a blank line. The OK button
     * simply cancels the dialog.
     */
    private void showContactsInfo() {
        // The message view is looked up on the object that show() returns, so its text is only
        // linkified after the dialog has been displayed.
        View message = new AlertDialogBuilder(themeWrapper)
                .setTitle(getResources().getString(R.string.contacts))
                .setMessage(getResources().getString(R.string.contact_info) + "\n\napp-help.example/contacts")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);
        // Linkify turns the appended web address in the message into a tappable span.
        // setLinksClickable keeps the text view handling those taps.
        Linkify.addLinks((TextView) message, Linkify.WEB_URLS);
        ((TextView) message).setLinksClickable(true);
    }

    /**
     * Same pattern as showContactsInfo, but with the reply-delay title and explanation plus its
     * own help address.
     */
    private void showReplyDelayInfo() {
        View message = new AlertDialogBuilder(themeWrapper)
                .setTitle(getResources().getString(R.string.reply_delay))
                .setMessage(getResources().getString(R.string.reply_delay_info) + "\n\napp-help.example/delay")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);
        Linkify.addLinks((TextView) message, Linkify.WEB_URLS);
        ((TextView) message).setLinksClickable(true);
    }

    /**
     * Unlike the other info dialogs, this one appends no address and is not linkified. Its
     * positive button opens the Dialogflow ES documentation in whatever app handles ACTION_VIEW
     * for a web URL.
     */
    private void showDialogflowInfo() {
        new AlertDialogBuilder(themeWrapper)
                .setTitle("Dialogflow ES")
                .setMessage(getResources().getString(R.string.dialogflow_dialog))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setPositiveButton("Dialogflow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The dialog is cancelled before startActivity, so it is already gone when
                        // the user returns from the browser.
                        dialogInterface.cancel();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cloud.google.com/dialogflow/es/docs"));
                        startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * Shows the exact-match explanation. The message has no appended address, but it is still
     * linkified, so any web address in the string resource itself becomes tappable.
     */
    private void showExactMatchInfo() {
        View message = new AlertDialogBuilder(themeWrapper)
                .setTitle(getResources().getString(R.string.exact_match))
                .setMessage(getResources().getString(R.string.exact_match_dialog))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);
        Linkify.addLinks((TextView) message, Linkify.WEB_URLS);
        ((TextView) message).setLinksClickable(true);
    }

    /**
     * Explains the ChatGPT option. Cancel just closes the dialog, while the "OpenAI API" button
     * closes it and opens the OpenAI documentation through ACTION_VIEW.
     */
    private void showChatGptInfo() {
        View message = new AlertDialogBuilder(themeWrapper)
                .setTitle("OpenAI ChatGPT")
                .setMessage(getResources().getString(R.string.gpt_info))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setPositiveButton("OpenAI API", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://platform.openai.com/docs/introduction/overview"));
                        startActivity(intent);
                    }
                })
                .show()
                .findViewById(android.R.id.message);
        // Linkify runs on the message even though the positive button already offers a link, so
        // that addresses inside the gpt_info text are clickable too.
        Linkify.addLinks((TextView) message, Linkify.WEB_URLS);
        ((TextView) message).setLinksClickable(true);
    }

    /**
     * Shows the basic pattern-matching help from the pattern_dialog layout rather than a text
     * message, so there is no message view to linkify.
     */
    private void showPatternMatchingDialog() {
        new AlertDialogBuilder(themeWrapper)
                .setTitle(getResources().getString(R.string.pattern_matching))
                .setView(R.layout.pattern_dialog)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show();
    }

    /**
     * Expert counterpart of showPatternMatchingDialog: same structure, with the
     * pattern_expert_dialog layout and title.
     */
    private void showPatternExpertDialog() {
        new AlertDialogBuilder(themeWrapper)
                .setTitle(getResources().getString(R.string.pattern_matching_expert))
                .setView(R.layout.pattern_expert_dialog)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show();
    }

    /**
     * Explains the pause-rule-for setting, with a help address appended and linkified.
     */
    private void showPauseRuleInfo() {
        View message = new AlertDialogBuilder(themeWrapper)
                .setTitle(getResources().getString(R.string.pause_rule_for))
                .setMessage(getResources().getString(R.string.pause_rule_for_info) + "\n\napp-help.example/pause-rule-for")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);
        Linkify.addLinks((TextView) message, Linkify.WEB_URLS);
        ((TextView) message).setLinksClickable(true);
    }

    /**
     * Shown when the submenu is used before the rule exists, telling the user to save the rule
     * first. It is a plain text dialog with no link handling.
     */
    private void showSubmenuSaveHint() {
        new AlertDialogBuilder(themeWrapper)
                .setTitle(getResources().getString(R.string.submenu))
                .setMessage(getResources().getString(R.string.save_rule_first))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show();
    }

    /**
     * Explains similarity matching, appending a help address that is then made tappable.
     */
    private void showSimilarityMatchInfo() {
        View message = new AlertDialogBuilder(themeWrapper)
                .setTitle(getResources().getString(R.string.similarity_match))
                .setMessage(getResources().getString(R.string.similarity_match_dialog)+ "\n\napp-help.example/similarity-match")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);

        Linkify.addLinks((TextView) message, Linkify.WEB_URLS);
        ((TextView) message).setLinksClickable(true);
    }

    /**
     * General submenu explanation, unlike showSubmenuSaveHint: it carries a help address and a
     * linkified message.
     */
    private void showSubmenuInfo() {
        View message = new AlertDialogBuilder(themeWrapper)
                .setTitle(getResources().getString(R.string.submenu))
                .setMessage(getResources().getString(R.string.submenu_info) + "\n\napp-help.example/submenu")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);

        Linkify.addLinks((TextView) message, Linkify.WEB_URLS);
        ((TextView) message).setLinksClickable(true);
    }

    /**
     * Opens the Tasker activity through an explicit intent on the application context, with no
     * extras.
     */
    private void openTasker() {
        startActivity(new Intent(getApplicationContext(), Tasker.class));
    }

    /**
     * Shows webhook help from the webhook_dialog layout, with a single OK button that cancels it.
     */
    private void showWebhookDialog() {
        new AlertDialogBuilder(themeWrapper)
                .setTitle(getResources().getString(R.string.webhook))
                .setView(R.layout.webhook_dialog)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show();
    }

    /**
     * Explains the welcome-message option, with a linkified help address.
     */
    private void showWelcomeMessageInfo() {
        View message = new AlertDialogBuilder(themeWrapper)
                .setTitle(getResources().getString(R.string.welcome_message))
                .setMessage(getResources().getString(R.string.welcome_message_dialog) + "\n\napp-help.example/welcome-message")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);

        Linkify.addLinks((TextView) message, Linkify.WEB_URLS);
        ((TextView) message).setLinksClickable(true);
    }

    /**
     * Explains the timeout for going back to the previous rule, with a linkified help address.
     */
    private void showRuleTimeoutInfo() {
        View message = new AlertDialogBuilder(themeWrapper)
                .setTitle(getResources().getString(R.string.prev_rule_timeout_checkbox))
                .setMessage(getResources().getString(R.string.prev_rule_timeout_info) + "\n\napp-help.example/rule-timeout")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);

        Linkify.addLinks((TextView) message, Linkify.WEB_URLS);
        ((TextView) message).setLinksClickable(true);
    }

    /**
     * Explains priority notifications, with a linkified help address.
     */
    private void showPriorityNotificationsInfo() {
        View message = new AlertDialogBuilder(themeWrapper)
                .setTitle(getResources().getString(R.string.priority_notifications))
                .setMessage(getResources().getString(R.string.priority_notification_info) + "\n\napp-help.example/priority-notifications")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);

        Linkify.addLinks((TextView) message, Linkify.WEB_URLS);
        ((TextView) message).setLinksClickable(true);
    }

    /**
     * Explains the probability setting, with a linkified help address.
     */
    private void showProbabilityInfo() {
        View message = new AlertDialogBuilder(themeWrapper)
                .setTitle(getResources().getString(R.string.probability))
                .setMessage(getResources().getString(R.string.probability_info)  + "\n\napp-help.example/probability")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);

        Linkify.addLinks((TextView) message, Linkify.WEB_URLS);
        ((TextView) message).setLinksClickable(true);
    }

    /**
     * Reveals the editor's secondary UI in a fixed order: the feature card, the try-free button,
     * the Dialogflow button, the root layout, and finally the walkthrough. Each step is guarded by
     * its own flag, so repeated calls only run the steps that have not run yet.
     */
    private void showFeatureCards() {
        if (!cardShown) {
            cardView.setVisibility(View.VISIBLE);
            cardView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
            cardShown = true;
        }

        // The try-free button needs three things: the user is not premium, it has not been shown
        // yet, and the remote config value read under "try_free_enabled" by remoteConfig.j is
        // true.
        if (!isPremium && !tryFreeShown && remoteConfig.j("try_free_enabled")) {
            tryFreeButton.setVisibility(View.VISIBLE);
            tryFreeButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
            tryFreeShown = true;
        }

        // The Dialogflow button depends only on the premium state and its own flag, not on remote
        // config.
        if (!isPremium && !trialButtonShown) {
            dialogflowButton.setVisibility(View.VISIBLE);
            dialogflowButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
            trialButtonShown = true;
        }
        if (!validationDone) {
            rootLayout.setVisibility(View.VISIBLE);
            rootLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
            validationDone = true;
            // Any earlier animator is cancelled before a new one may be created, so two animators
            // never drive the save button at the same time.
            if (animator != null) animator.cancel();
            if (!hasAddedRule) {
                // The animator is created only when no rule has been added yet. AppUtils.a
                // receives the save button, the accent colour and an orange parsed from "#ff9500",
                // and returns the ValueAnimator that is kept here.
                animator = AppUtils.a(addFab, getResources().getColor(R.color.colorAccent), Color.parseColor("#ff9500"));
            }
        }


        // One-time walkthrough of the reply card, the replacements button and the save button
        if (!hasAddedRule && showcaseShown) {
            // Cleared before the walkthrough is built, so a later call to showFeatureCards cannot
            // start it a second time.
            showcaseShown = false;

            // The sequence object carries the mask colour and a flag, and is attached to the
            // showcase below before any step is added.
            k_2 sequence = new k_2();
            sequence.j(getResources().getColor(R.color.showcase_mask_color));
            sequence.k(true);

            // The showcase is created with the key "sc_create_rule_2". Steps are added in the
            // order they should appear: reply card, replacements button, then save button.
            f_2 showcase = new f_2(this, "sc_create_rule_2");
            showcase.d(sequence);
            // The callback runs as the walkthrough progresses and schedules the soft keyboard to
            // be hidden 2000 ms later, using bodyInput's window token.
            showcase.e(new f_2.a_2() {
                @Override
                public void a(g_2 secondExample, int itemCount) {
                    // A Handler created without arguments uses the current thread's looper, so the
                    // delayed runnable runs on the thread that received the callback.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // The try/catch makes any exception while hiding the keyboard end the
                            // runnable silently. The null check covers the case where no
                            // InputMethodManager is returned.
                            try {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                //Hide Keyboard
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(bodyInput.getWindowToken(), 0);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }, 2000);
                }
            });
            // First step: highlights card_view2 with the reply-message text and an upper-cased
            // "got it" label.
            showcase.b(new g_2.d(this)
                    .j(findViewById(R.id.card_view2))
                    .g(getString(R.string.got_it).toUpperCase())
                    .c(getString(R.string.sc_reply_message))
                    .d(1500)
                    .f(true)
                    .b()
                    .i(getResources().getColor(R.color.showcase_mask_color))
                    .l()
                    .a());

            // Second step: highlights the tags button with the answer-replacements explanation.
            showcase.b(new g_2.d(this)
                    .j(addTagsButton)
                    .g(getString(R.string.got_it).toUpperCase())
                    .c(getString(R.string.sc_answer_replacements))
                    .d(500)
                    .f(true)
                    .b()
                    .i(getResources().getColor(R.color.showcase_mask_color))
                    .l()
                    .a());

            // Final step: highlights the save button, whose dismiss label is "get started" instead
            // of "got it".
            showcase.b(new g_2.d(this)
                    .j(addFab)
                    .g(getString(R.string.get_started).toUpperCase())
                    .c(getString(R.string.sc_save_rule))
                    .d(500)
                    .f(true)
                    .b()
                    .i(getResources().getColor(R.color.showcase_mask_color))
                    .a());

            // Starts the walkthrough only after all three steps are registered. Adding steps after
            // this call would not follow the order built above.
            showcase.i();
        }
    }

    /**
     * Explains the specific-times setting, with a help address appended and made clickable in the
     * message view.
     */
    private void showSpecificTimesInfo() {
        View message = new AlertDialogBuilder(themeWrapper)
                .setTitle(getResources().getString(R.string.specific_times))
                .setMessage(getResources().getString(R.string.specific_times_info) + "\n\napp-help.example/specific-times")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .show()
                .findViewById(android.R.id.message);
        Linkify.addLinks((TextView) message, Linkify.WEB_URLS);
        ((TextView) message).setLinksClickable(true);
    }
}
