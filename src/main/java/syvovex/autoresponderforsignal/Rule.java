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
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.wafflecopter.multicontactpicker.ContactResult;
import com.wafflecopter.multicontactpicker.LimitColumn;
import db.PriceFormatter;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import app.adapters.RuleListAdapter;
import app.adapters.RuleListener;
import app.billing.BillingListener;
import app.billing.BillingManager;
import database.DatabaseHelper;
import app.selterix.AppUtils;
import app.selterix.SelteRixDialog;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.android.billingclient.api.BillingResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.wafflecopter.multicontactpicker.MultiContactPicker;
import java.io.File;
import app.billing.BillingProducts;
import org.json.JSONException;
import org.json.JSONObject;
import app.rules.RuleItem;
import app.selterix.AutoResponderUtils;
import app.selterix.BackupUtils;
import app.selterix.JsonFileReader;
import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;
import app.adapters.TextArrayAdapter;
import app.billing.PurchaseState;
import app.rules.ActionOption;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import org.apache.commons.lang3.StringUtils;
import android.app.Dialog;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import app.text.ItemClickListener;

/**
 * Besides its view references, the class keeps one-shot flags (cardShown, tryFreeShown,
 * trialButtonShown, optionsShown, showcaseShown, cardScrollDone) that gate the reveal and scroll
 * logic further down.
 */
public class Rule extends AppCompatActivity implements BillingListener, RuleListener {
    public static List sharedList;
    private static final java.util.regex.Pattern controlCharPattern = java.util.regex.Pattern.compile("[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}&&[^\\p{Space}\u200D\uFE0F]]");
    LinearLayout keyValueLayout;
    EditText responseInput;
    EditText replyDelayMinInput;
    EditText labelInput;
    private RuleListAdapter adapter;
    EditText replyDelayMaxInput;
    EditText messageField;
    private Snackbar snackbar;
    EditText delayField;
    EditText replacementInput;
    private ItemTouchHelper itemTouchHelper;
    EditText pauseValueInput;
    EditText gptStopSequencesInput;
    EditText startTimeInput;
    EditText gptTopPInput;
    EditText endTimeInput;
    EditText bodyInput;
    DatabaseHelper databaseHelper;
    RadioButton contactsRadio;
    EditText specificContactsInput;
    SQLiteDatabase database;
    RadioButton groupsRadio;
    EditText appInput;
    SharedPreferences preferences;
    RadioButton bothRadio;
    EditText contactField;
    SharedPreferences.Editor editor;
    Button   addButton;
    CheckBox taskerCheckBox;
    Button addReplyButton;
    CheckBox probabilityCheck;
    Button deleteButton;
    CheckBox prevRuleTimeoutCheck;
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
    TextView multipleRepliesText;
    Button ignoredContactsButton;
    private BillingManager billingClient;
    ViewGroup mContainerView;
    Button startTimeButton;
    ImageButton noReplyButton;
    Button endTimeButton;
    ImageButton addTagsButton;
    ScrollView scrollView;
    CheckBox chargingBox;
    ImageView addButtonIcon;
    private FirebaseAnalytics mFirebaseAnalytics;
    CheckBox silentBox;
    ImageView patternInfoIcon;
    EditText keywordInput;
    ImageView delayInfoIcon;
    private ValueAnimator animator;
    TextInputLayout keywordLayout;
    ImageView contactsInfoIcon;
    CheckBox screenOffBox;
    RelativeLayout timeLayout;
    EditText gptApiKeyInput;
    CheckBox patternMatchingCheckBox;
    CheckBox doNotDisturbBox;
    ImageView timesInfoIcon;
    CheckBox carModeBox;
    EditText dialogflowProjectInput;
    CheckBox dialogflowCheck;
    ConstraintLayout dialogflowLayout;
    ConstraintLayout webhookLayout;
    CheckBox webhookCheckBox;
    CheckBox exclusiveModeCheck;
    CheckBox replyLimitCheck;
    RelativeLayout gptLayout;
    EditText multipleReplyDelayInput;
    EditText gptModelInput;
    CheckBox goToRuleCheckbox;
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
     * Context used to build every MaterialAlertDialogBuilder in this class, so the dialogs take its theme
     * rather than the activity's own.
     */
    private ContextThemeWrapper themeWrapper;
    EditText webhookInput;
    EditText patternInput;
    Spinner pauseSpinner;
    RadioGroup patternMatchingGroup;
    Button tryForFreeBtn;
    Button getPremiumBtn;
    CardView cardView;
    RadioButton exactMatchRadio;
    ConstraintLayout optionsLayout;
    RadioButton similarityMatchRadio;
    FloatingActionButton addFab;
    RadioButton normalPatternMatchingRadioBtn;
    CheckBox gptCheck;
    private EmptyRecyclerView recyclerEmptyList;
    EditText lastGroupField;
    /**
     * Starts at zero, like parentRuleId and ruleId below, and is only changed outside the shown
     * methods.
     */
    private int position = 0;
    private int parentRuleId = 0;
    /**
     * Starts false, and showFeatureCards only ever clears it. The walkthrough therefore runs only
     * if some other code sets it to true first.
     */
    private boolean showcaseShown = false;
    String lastReplyText = "";
    String dialogflowFileName = "";
    String packageNames = "";
    String label = "";
    /**
     * Set on the first call of scrollToCardOnLayout so that later calls return at once and never
     * stack further layout listeners.
     */
    boolean cardScrollDone = false;
    /**
     * cardShown, trialButtonShown, tryFreeShown and optionsShown each guard one step of
     * showFeatureCards. Once a step has run, its view stays visible and the slide-up animation is
     * not replayed.
     */
    boolean cardShown = false;
    boolean trialButtonShown = false;
    boolean tryFreeShown = false;
    boolean optionsShown = false;
    List replyFields = new ArrayList<>();
    List keyValueRows = new ArrayList<>();
    int ruleId = 0;
    boolean dragEnabled = false;
    boolean lineLimitWatcherAdded = false;
    boolean showAd = false;
    boolean isEditMode = false;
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

    public static final int PICK_CONTACTS = 6312;
    public static final int PICK_IGNORED_CONTACTS = 6313;

    EditText receivedMessageInput;
    EditText ignoredContactsInput;
    Button replyToAllButton;
    RadioButton contactsRadioBtn;
    RadioButton groupsRadioBtn;
    RadioButton bothRadioBtn;
    RadioButton exactMatchRadioBtn;
    RadioButton similarityMatchRadioBtn;
    RadioButton expertPatternMatchingRadioBtn;
    RadioButton welcomeMessageRadioBtn;
    RadioGroup patternMatchingRadioGroup;
    Button removeReplyButton;
    RadioButton singleReplyRadio;
    RadioButton randomReplyRadio;
    ConstraintLayout keyValuePanel;
    ConstraintLayout gptPanel;
    EditText webhookUrl;
    EditText webhookAuthUser;
    EditText webhookAuthPw;
    CheckBox specificTimesBox;
    EditText prevRuleTimeoutSeconds;
    TextInputLayout probabilityLayout;
    EditText probabilityInput;
    CheckBox priorityNotificationCheck;
    RelativeLayout timesLayout;
    EditText monInput;
    EditText tueInput;
    EditText wedInput;
    EditText thuInput;
    EditText friInput;
    EditText satInput;
    EditText sunInput;
    CheckBox gptCheckBox;
    EditText gptPrefixReplyInput;
    EditText gptErrorReplyInput;
    ImageView dialogflowInfoIcon;
    ImageView gptIcon;
    ImageView webhookInfoIcon;
    ImageView taskerInfoIcon;
    RelativeLayout dialogflowLanguageLayout;
    CheckBox dialogflowBeta;
    ImageView dialogflowLanguageInfoImage;
    EditText language;
    Button facebookLike;
    Button instagram;
    Button telegram;
    Button whatsapp;
    Button viber;
    RadioGroup goToRuleRadioGroup;
    RadioButton goToPreviousRuleRadio;
    RadioButton goToCustomRuleRadio;
    EditText goToCustomRuleInput;
    EditText multipleReplyDelayMinInput;
    EditText multipleReplyDelayMaxInput;
    TextView multipleReplyDelayText;
    TextView replyMessageTitle;
    SharedPreferences.Editor preferencesEditor;
    String lastReplyDelayText;
    String lastMultipleReplyDelayText;
    private PurchaseState purchaseState;
    private FirebaseRemoteConfig remoteConfigManager;
    boolean usesSpecialReplies = false;
    /**
     * Each request code tags a document-creation result so the activity's result callback can tell
     * a stats export from a one-rule or an all-rules CSV export.
     */
    private final int STATS_EXPORT = 8153;
    private final int CSV_RULE_ALL = 8134;
    private final int CSV_RULE = 8133;
    EditText fridayInput;
    EditText bccField;
    private int ruleIndex = 0;
    private boolean modified = false;
    private ProductDetails productDetails;
    /**
     * Static, so it outlives this activity; it is replaced only when a billing query returns a
     * non-empty product list.
     */
    public static List contactList;
    EditText periodEditText;
    TextView titleText;
    Spinner periodSpinner;
    TextView titleView;
    private final ArrayList<RuleItem> rules = new ArrayList<>();
    /**
     * Holds the same RuleItem objects as rules, but a swiped item is kept here until its deletion
     * is final, so undo can rebuild rules from it.
     */
    private final ArrayList<RuleItem> pendingItems = new ArrayList<>();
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
                if (adapter != null && adapter.getItemCount() > 0 && !goToRuleCheckbox.isChecked() ) {
                    // Scroll to the CardView
                    card.getParent().requestChildFocus(card, card);
                    // requestChildFocus on the card's parent brings the card into view. The extra
                    // vertical scroll then moves a bit further, by an amount computed by
                    // AppUtils.dpToPx from 130.0F for this context.
                    scrollView.scrollBy(0, AppUtils.dpToPx(Rule.this, 130.0F));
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
        new MultiContactPicker.Builder(this)
                .theme(R.style.ContactPickerTheme)
                .handleColor(ContextCompat.getColor(this, R.color.colorAccent))
                .bubbleColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setTitleText(getString(id == PICK_IGNORED_CONTACTS ? R.string.ignored_contacts : R.string.specific_contacts))
                .limitToColumn(LimitColumn.NONE)
                .showPickerForResult(id);
    }

    /**
     * Shows the contacts help text with a help address appended after a blank line. The OK button
     * simply cancels the dialog.
     */
    private void showContactsInfo() {
        // The message view is looked up on the object that show() returns, so its text is only
        // linkified after the dialog has been displayed.
        View message = new MaterialAlertDialogBuilder(themeWrapper)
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
        View message = new MaterialAlertDialogBuilder(themeWrapper)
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
        new MaterialAlertDialogBuilder(themeWrapper)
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
        View message = new MaterialAlertDialogBuilder(themeWrapper)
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
        View message = new MaterialAlertDialogBuilder(themeWrapper)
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
        new MaterialAlertDialogBuilder(themeWrapper)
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
        new MaterialAlertDialogBuilder(themeWrapper)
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
        View message = new MaterialAlertDialogBuilder(themeWrapper)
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
        new MaterialAlertDialogBuilder(themeWrapper)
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
        View message = new MaterialAlertDialogBuilder(themeWrapper)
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
        View message = new MaterialAlertDialogBuilder(themeWrapper)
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
        new MaterialAlertDialogBuilder(themeWrapper)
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
        View message = new MaterialAlertDialogBuilder(themeWrapper)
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
        View message = new MaterialAlertDialogBuilder(themeWrapper)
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
        View message = new MaterialAlertDialogBuilder(themeWrapper)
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
        View message = new MaterialAlertDialogBuilder(themeWrapper)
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
     * the get-premium button, the options layout, and finally the walkthrough. Each step is guarded by
     * its own flag, so repeated calls only run the steps that have not run yet.
     */
    private void showFeatureCards() {
        if (!cardShown) {
            cardView.setVisibility(View.VISIBLE);
            cardView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
            cardShown = true;
        }

        // The try-free button needs three things: the user is not premium, it has not been shown
        // yet, and the remote config value read under "try_free_enabled" by getBoolean is
        // true.
        if (!isPremium && !tryFreeShown && remoteConfigManager.getBoolean("try_free_enabled")) {
            tryForFreeBtn.setVisibility(View.VISIBLE);
            tryForFreeBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
            tryFreeShown = true;
        }

        // The get-premium button depends only on the premium state and its own flag, not on remote
        // config.
        if (!isPremium && !trialButtonShown) {
            getPremiumBtn.setVisibility(View.VISIBLE);
            getPremiumBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
            trialButtonShown = true;
        }
        if (!optionsShown) {
            optionsLayout.setVisibility(View.VISIBLE);
            optionsLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up));
            optionsShown = true;
            // Any earlier animator is cancelled before a new one may be created, so two animators
            // never drive the save button at the same time.
            if (animator != null) animator.cancel();
            if (!hasAddedRule) {
                // The animator is created only when no rule has been added yet. AppUtils.startColorAnimation
                // receives the save button, the accent colour and an orange parsed from "#ff9500",
                // and returns the ValueAnimator that is kept here.
                animator = AppUtils.startColorAnimation(addFab, getResources().getColor(R.color.colorAccent), Color.parseColor("#ff9500"));
            }
        }


        // One-time walkthrough of the reply card, the replacements button and the save button
        if (!hasAddedRule && showcaseShown) {
            // Cleared before the walkthrough is built, so a later call to showFeatureCards cannot
            // start it a second time.
            showcaseShown = false;

            // The config object carries the mask colour and a flag, and is attached to the
            // sequence below before any step is added.
            ShowcaseConfig config = new ShowcaseConfig();
            config.setMaskColor(getResources().getColor(R.color.showcase_mask_color));
            config.setRenderOverNavigationBar(true);

            // The showcase is created with the key "sc_create_rule_2". Steps are added in the
            // order they should appear: reply card, replacements button, then save button.
            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "sc_create_rule_2");
            sequence.setConfig(config);
            // The callback runs as the walkthrough progresses and schedules the soft keyboard to
            // be hidden 2000 ms later, using bodyInput's window token.
            sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
                @Override
                public void onShow(MaterialShowcaseView showcaseView, int index) {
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
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(findViewById(R.id.card_view2))
                    .setDismissText(getString(R.string.got_it).toUpperCase())
                    .setContentText(getString(R.string.sc_reply_message))
                    .setDelay(1500)
                    .setDismissOnTouch(true)
                    .renderOverNavigationBar()
                    .setMaskColour(getResources().getColor(R.color.showcase_mask_color))
                    .withRectangleShape()
                    .build());

            // Second step: highlights the tags button with the answer-replacements explanation.
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(addTagsButton)
                    .setDismissText(getString(R.string.got_it).toUpperCase())
                    .setContentText(getString(R.string.sc_answer_replacements))
                    .setDelay(500)
                    .setDismissOnTouch(true)
                    .renderOverNavigationBar()
                    .setMaskColour(getResources().getColor(R.color.showcase_mask_color))
                    .withRectangleShape()
                    .build());

            // Final step: highlights the save button, whose dismiss label is "get started" instead
            // of "got it".
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(addFab)
                    .setDismissText(getString(R.string.get_started).toUpperCase())
                    .setContentText(getString(R.string.sc_save_rule))
                    .setDelay(500)
                    .setDismissOnTouch(true)
                    .renderOverNavigationBar()
                    .setMaskColour(getResources().getColor(R.color.showcase_mask_color))
                    .build());

            // Starts the walkthrough only after all three steps are registered. Adding steps after
            // this call would not follow the order built above.
            sequence.start();
        }
    }

    /**
     * Explains the specific-times setting, with a help address appended and made clickable in the
     * message view.
     */
    private void showSpecificTimesInfo() {
        View message = new MaterialAlertDialogBuilder(themeWrapper)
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

/*
 * Drives the screen that edits one auto-reply rule and switches it between four reply modes that
 * exclude one another: Dialogflow, webhook, GPT and Tasker reply. Each mode setter first checks
 * the other three checkboxes; if one is ticked it unticks its own box and returns, otherwise it
 * sets exclusiveModeActive, locks the reply choices its mode cannot use and hides the other modes'
 * controls. enableAllOptions reads exclusiveModeActive to know which reply choices it may
 * re-enable when premium features unlock. Key-value rows are built at runtime into keyValueRows,
 * and watchLineLimit caps reply text for non-premium users. The export methods open the system
 * document creator, each tagged with its own request code.
 */
    // ### Tasker reply mode ###
    private void setTaskerMode(boolean enable) {
        // not available while Dialogflow, webhook or GPT is active
        if (dialogflowCheck.isChecked() || webhookCheckBox.isChecked() || gptCheckBox.isChecked()) {
            // Unticking its own box rejects the switch and leaves every state field alone, so at
            // most one exclusive mode stays active.
            taskerCheckBox.setChecked(false);
            return;
        }
        exclusiveModeActive = enable;
        // Turning the mode on disables singleReplyRadio and randomReplyRadio; turning it off enables them
        // again.
        boolean setEnable = !enable;
        singleReplyRadio.setEnabled(setEnable);
        randomReplyRadio.setEnabled(setEnable);
        if (enable) {
            // With Tasker reply turned on, isEditMode false and pauseValueInput blank, the info
            // dialog is shown, pauseValueInput is preset to "25" and the spinner goes back to its first
            // entry. A value already in pauseValueInput is kept.
            if (!isEditMode && pauseValueInput.getText().toString().trim().isEmpty()) {
                new MaterialAlertDialogBuilder(themeWrapper)
                        .setTitle(R.string.tasker_reply)
                        .setMessage(R.string.tasker_pause_value_info)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
                pauseValueInput.setText("25");
                pauseSpinner.setSelection(0);
            }
            // Hides the Dialogflow, GPT and webhook controls so no second mode can be picked while
            // this one is on.
            dialogflowCheck.setVisibility(View.GONE);
            dialogflowInfoIcon.setVisibility(View.GONE);
            gptCheckBox.setVisibility(View.GONE);
            gptIcon.setVisibility(View.GONE);
            webhookCheckBox.setVisibility(View.GONE);
            webhookInfoIcon.setVisibility(View.GONE);
            // allRepliesRadio is the one reply choice left enabled here, so it is selected to keep
            // the rule in a usable state.
            allRepliesRadio.setChecked(true);
            // default message when empty
            if (bodyInput.getText().toString().trim().isEmpty())
                bodyInput.setText("Timeout");
        } else {
            // Only visibility is restored; allRepliesRadio stays checked and bodyInput keeps any
            // "Timeout" default it was given.
            dialogflowCheck.setVisibility(View.VISIBLE);
            dialogflowInfoIcon.setVisibility(View.VISIBLE);
            gptCheckBox.setVisibility(View.VISIBLE);
            gptIcon.setVisibility(View.VISIBLE);
            webhookCheckBox.setVisibility(View.VISIBLE);
            webhookInfoIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enables every gated control and sets its plain label again. With init true, dialogflowButton
     * and taskerCheckBox are left untouched and nothing about premium state, the menu or the free
     * replies dialog changes; with init false all of these are handled too.
     */
    private void enableAllOptions(boolean init) {
        replyDelayMinInput.setEnabled(true);
        replyDelayMinInput.setHint(getResources().getString(R.string.min));
        replyDelayMaxInput.setEnabled(true);
        replyDelayMaxInput.setHint(getResources().getString(R.string.max));

        normalPatternMatchingRadioBtn.setEnabled(true);
        expertPatternMatchingRadioBtn.setEnabled(true);
        welcomeMessageRadioBtn.setEnabled(true);
        normalPatternMatchingRadioBtn.setText(getResources().getString(R.string.pattern_matching));
        expertPatternMatchingRadioBtn.setText(getResources().getString(R.string.pattern_matching_expert));
        welcomeMessageRadioBtn.setText(getResources().getString(R.string.welcome_message));

        // With no exclusive mode on, every reply choice comes back. Otherwise only the choices the
        // active mode allows are enabled, each check on its own: webhook and Dialogflow get
        // allRepliesRadio, GPT gets singleReplyRadio (the same choices setGptMode leaves on), and Tasker
        // reply gets allRepliesRadio plus both add buttons.
        if (!exclusiveModeActive) {
            singleReplyRadio.setEnabled(true);
            allRepliesRadio.setEnabled(true);
            randomReplyRadio.setEnabled(true);
            addReplyButton.setEnabled(true);
            removeReplyButton.setEnabled(true);
        } else {
            // for unlocked modes
            if (webhookCheckBox.isChecked())
                allRepliesRadio.setEnabled(true);
            if (gptCheckBox.isChecked())
                singleReplyRadio.setEnabled(true);
            if (dialogflowCheck.isChecked())
                allRepliesRadio.setEnabled(true);
            if (taskerCheckBox.isChecked()) {
                allRepliesRadio.setEnabled(true);
                addReplyButton.setEnabled(true);
                removeReplyButton.setEnabled(true);
            }
        }
        multipleRepliesText.setText(getResources().getString(R.string.multiple_replies));
        specificTimesBox.setEnabled(true);
        specificTimesBox.setText(getResources().getString(R.string.specific_times_checkbox));
        prevRuleTimeoutCheck.setEnabled(true);
        prevRuleTimeoutCheck.setText(getResources().getString(R.string.prev_rule_timeout_checkbox));
        probabilityCheck.setEnabled(true);
        probabilityCheck.setText(getResources().getString(R.string.probability_checkbox));
        screenOffBox.setEnabled(true);
        screenOffBox.setText(getResources().getString(R.string.screen_off_checkbox));
        chargingBox.setEnabled(true);
        chargingBox.setText(getResources().getString(R.string.charging_checkbox));
        silentBox.setEnabled(true);
        silentBox.setText(getResources().getString(R.string.silent_checkbox));
        doNotDisturbBox.setEnabled(true);
        doNotDisturbBox.setText(getResources().getString(R.string.do_not_disturb_checkbox));
        carModeBox.setEnabled(true);
        carModeBox.setText(getResources().getString(R.string.car_mode_checkbox));

        // The init and non-init paths differ here: the button is hidden only on a non-init call,
        // while tryFreeButton2 is always hidden.
        if (!init)
            getPremiumBtn.setVisibility(View.GONE);
        tryForFreeBtn.setVisibility(View.GONE);

        dialogflowCheck.setEnabled(true);
        dialogflowCheck.setText(getResources().getString(R.string.dialogflow));
        // taskerCheckBox keeps its current state during init and is unlocked only on a later
        // call.
        if (!init) {
            taskerCheckBox.setEnabled(true);
            taskerCheckBox.setText(getResources().getString(R.string.tasker_reply));
        }
        gptCheckBox.setEnabled(true);
        gptCheckBox.setText(getResources().getString(R.string.gpt));
        webhookCheckBox.setEnabled(true);
        webhookCheckBox.setText(getResources().getString(R.string.webhook));

        if (!init) {
            // When isPro is true, optionsMenu has to be filled in already or findItem will throw.
            isPremium = true;
            if (isPro) optionsMenu.findItem(R.id.action_go_pro).setVisible(false);
            if (selteRixHelper != null)
                selteRixHelper.dismiss();
        }
    }

    /**
     * Hands the value straight to updateReplyCount of the free replies dialog; does nothing when
     * that dialog object is null.
     */
    private void setDelay(long seconds) {
        if (selteRixHelper != null)
            selteRixHelper.updateReplyCount(seconds);
    }

    // ### Key-value input ###
    private void setWebhookMode(boolean enable) {
        // The same exclusivity guard, with webhookCheckBox as this mode's own box.
        if (dialogflowCheck.isChecked() || gptCheckBox.isChecked() || taskerCheckBox.isChecked()) {
            webhookCheckBox.setChecked(false);
            return;
        }
        exclusiveModeActive = enable;
        // Both views are looked up by id on every call; while the key-value panel is shown they
        // are hidden in place of the normal reply wrapper.
        View viewLine = findViewById(R.id.view8);
        LinearLayout layout = findViewById(R.id.reply_message_wrapper);
        boolean setEnable = !enable;
        // Unlike Tasker mode, this mode also disables both add buttons, because replies come from
        // the key-value rows.
        singleReplyRadio.setEnabled(setEnable);
        randomReplyRadio.setEnabled(setEnable);
        removeReplyButton.setEnabled(setEnable);
        addReplyButton.setEnabled(setEnable);

        if (enable) {
            // add fields when not exists
            if (keyValueRows.isEmpty())
                addEmptyKeyValueRow();
            // hide the other reply modes
            dialogflowCheck.setVisibility(View.GONE);
            dialogflowInfoIcon.setVisibility(View.GONE);
            taskerCheckBox.setVisibility(View.GONE);
            taskerInfoIcon.setVisibility(View.GONE);
            gptCheckBox.setVisibility(View.GONE);
            gptIcon.setVisibility(View.GONE);
            noReplyButton.setVisibility(View.GONE);

            // allRepliesRadio is the only reply choice left enabled, so it is selected.
            allRepliesRadio.setChecked(true);
            layout.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
            keyValuePanel.setVisibility(View.VISIBLE);
        } else {
            dialogflowCheck.setVisibility(View.VISIBLE);
            dialogflowInfoIcon.setVisibility(View.VISIBLE);
            taskerCheckBox.setVisibility(View.VISIBLE);
            taskerInfoIcon.setVisibility(View.VISIBLE);
            gptCheckBox.setVisibility(View.VISIBLE);
            gptIcon.setVisibility(View.VISIBLE);
            noReplyButton.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
            keyValuePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Null key and value leave both fields blank with only their hints showing.
     */
    private void addEmptyKeyValueRow() {
        addKeyValueRow(null, null);
    }

    private void addKeyValueRow(String key, String value) {
        // The value field is built first so its generated id exists before the key field's focus
        // targets point at it.
        EditText valueField = new EditText(this);
        valueField.setHint(getResources().getString(R.string.value));
        valueField.setEms(6);
        // Plain single-line text with no suggestions; the value field's IME action is Done, which
        // ends input on the row.
        valueField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        valueField.setSingleLine(true);
        valueField.setMaxLines(1);
        valueField.setGravity(Gravity.CENTER);
        // A generated id is needed because next-focus links work only by id; the key field gets
        // none, since nothing points to it.
        valueField.setId(View.generateViewId());
        valueField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (value != null)
            valueField.setText(value);

        EditText keyField = new EditText(this);
        keyField.setHint(getResources().getString(R.string.key));
        keyField.setEms(6);
        keyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        keyField.setSingleLine(true);
        keyField.setMaxLines(1);
        keyField.setGravity(Gravity.CENTER);
        keyField.setNextFocusDownId(valueField.getId());
        keyField.setNextFocusForwardId(valueField.getId());
        if (key != null)
            keyField.setText(key);

        LinearLayout subLayout = new LinearLayout(this);
        subLayout.setOrientation(LinearLayout.HORIZONTAL);
        subLayout.setWeightSum(2);
        // One params object with weight 1 is shared by both fields, and the row's weightSum is 2,
        // so key and value each take half the row width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        keyField.setLayoutParams(params);
        valueField.setLayoutParams(params);
        subLayout.setLayoutParams(params);
        subLayout.addView(keyField, params);
        subLayout.addView(valueField, params);
        keyValueLayout.addView(subLayout, params);
        // Registered right after the row joins keyValueLayout, so keyValueRows and the rows on
        // screen stay in the same order.
        keyValueRows.add(new View[]{subLayout, keyField, valueField});

        // typing into the last key adds a new empty row
        keyField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int beforeT, int countT) {
            }

            public void onTextChanged(CharSequence s, int start, int beforeT, int countT) {
                // The first edit that leaves the key non-empty appends one blank row and removes
                // this watcher. Typing "abc" adds a row on "a" only, and later edits to the same
                // key add nothing.
                if (s.length() >= 1) {
                    keyField.removeTextChangedListener(this);
                    addEmptyKeyValueRow();
                }
            }
        });
    }

    private void watchLineLimit() {
        // line limiter for replies
        if (lineLimitWatcherAdded) return;
        lineLimitWatcherAdded = true;
        bodyInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String enteredText = bodyInput.getText().toString();
                // The pattern splits on CRLF, CR or LF, and the -1 limit keeps trailing empty
                // pieces. "a\nb\nc\n" yields four pieces, which counts as four lines and is over
                // the limit.
                String[] lines = enteredText.split("\r\n|\r|\n", -1);
                int lineCount = lines.length;
                // free version keeps three lines unless GPT is active
                if (!isPremium && lineCount > 3) {
                    if (!gptCheckBox.isChecked()) {
                        // Keeps the first three lines joined by LF, so CR line ends become LF.
                        // setText fires this watcher again, but the new text has three lines, so
                        // that second pass stops at the check above.
                        bodyInput.setText(lines[0] + "\n" + lines[1] + "\n" + lines[2]);
                        // setText moves the cursor to the start; this puts it back at the end so
                        // typing can go on.
                        bodyInput.setSelection(bodyInput.getText().length());
                        new MaterialAlertDialogBuilder(themeWrapper)
                                .setTitle(getString(R.string.unlock_pro))
                                .setMessage(getString(R.string.line_limit_text))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // The Pro screen opens, the keyboard closes and a
                                        // "line_limit_pro" analytics event is logged, in that
                                        // order.
                                        Intent intent = new Intent(getApplicationContext(), Pro.class);
                                        startActivity(intent);
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null) {
                                            imm.hideSoftInputFromWindow(bodyInput.getWindowToken(), 0);
                                        }
                                        Bundle bundle = new Bundle();
                                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "line_limit_pro");
                                        mFirebaseAnalytics.logEvent("line_limit_pro", bundle);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .setCancelable(true)
                                .show();
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int beforeT, int countT) {
            }

            public void onTextChanged(CharSequence s, int start, int beforeT, int countT) {
            }
        });
    }

    // ### Dialogflow integration settings ###
    private void setDialogflowMode(boolean enable) {
        // The same exclusivity guard, with dialogflowCheck as this mode's own box.
        if (webhookCheckBox.isChecked() || gptCheckBox.isChecked() || taskerCheckBox.isChecked()) {
            dialogflowCheck.setChecked(false);
            return;
        }
        exclusiveModeActive = enable;
        boolean setEnable = !enable;
        singleReplyRadio.setEnabled(setEnable);
        randomReplyRadio.setEnabled(setEnable);
        removeReplyButton.setEnabled(setEnable);
        addReplyButton.setEnabled(setEnable);
        if (enable) {
            webhookCheckBox.setVisibility(View.GONE);
            webhookInfoIcon.setVisibility(View.GONE);
            taskerCheckBox.setVisibility(View.GONE);
            taskerInfoIcon.setVisibility(View.GONE);
            gptCheckBox.setVisibility(View.GONE);
            gptIcon.setVisibility(View.GONE);
            noReplyButton.setVisibility(View.GONE);
            addTagsButton.setVisibility(View.GONE);

            // The reply text is saved before anything else changes. bodyInput is not cleared here,
            // only hidden along with the reply container.
            lastReplyText = bodyInput.getText().toString();
            allRepliesRadio.setChecked(true);
            replyMessageTitle.setText("Dialogflow ES");
            chooseJsonButton.setVisibility(View.VISIBLE);
            dialogflowLanguageLayout.setVisibility(View.VISIBLE);
            dialogflowBeta.setVisibility(View.VISIBLE);
            mContainerView.setVisibility(View.GONE);
        } else {
            webhookCheckBox.setVisibility(View.VISIBLE);
            webhookInfoIcon.setVisibility(View.VISIBLE);
            taskerCheckBox.setVisibility(View.VISIBLE);
            taskerInfoIcon.setVisibility(View.VISIBLE);
            gptCheckBox.setVisibility(View.VISIBLE);
            gptIcon.setVisibility(View.VISIBLE);
            noReplyButton.setVisibility(View.VISIBLE);
            addTagsButton.setVisibility(View.VISIBLE);
            replyMessageTitle.setText(getResources().getString(R.string.reply_message));
            // lastReplyText starts empty, so a disable call with no enable before it clears
            // bodyInput.
            bodyInput.setText(lastReplyText);
            chooseJsonButton.setVisibility(View.GONE);
            dialogflowLanguageLayout.setVisibility(View.GONE);
            dialogflowBeta.setVisibility(View.GONE);
            mContainerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The user picks where to save through the system document creator. With ruleId 5 and
     * currentTimeMillis 123456789, the suggested name is
     * AutoResponder_SGNL_Rule_5_Stats_123456.csv, using whole seconds.
     */
    private void exportStats() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("text/comma-separated-values");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, "AutoResponder_SGNL_Rule_" + ruleId + "_Stats_" + System.currentTimeMillis() / 1000L + ".csv");
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        startActivityForResult(intent, STATS_EXPORT);
    }

    /**
     * Builds the same kind of request as exportStats without "_Stats" in the name; the all flag
     * only chooses which request code goes back with the result.
     */
    private void exportRule(boolean all) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("text/comma-separated-values");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, "AutoResponder_SGNL_Rule_" + ruleId + "_" + System.currentTimeMillis() / 1000L + ".csv");
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        if (all) startActivityForResult(intent, CSV_RULE_ALL);
        else startActivityForResult(intent, CSV_RULE);
    }

    // ### GPT settings panel ###
    private void setGptMode(boolean enable) {
        // The same exclusivity guard, with gptCheckBox as this mode's own box.
        if (dialogflowCheck.isChecked() || webhookCheckBox.isChecked() || taskerCheckBox.isChecked()) {
            gptCheckBox.setChecked(false);
            return;
        }
        exclusiveModeActive = enable;
        boolean setEnable = !enable;
        // GPT locks allRepliesRadio and randomReplyRadio but leaves singleReplyRadio on, because
        // singleReplyRadio is selected further down.
        allRepliesRadio.setEnabled(setEnable);
        randomReplyRadio.setEnabled(setEnable);
        removeReplyButton.setEnabled(setEnable);
        addReplyButton.setEnabled(setEnable);
        // noReplyButton is reused in GPT mode; its icon and content description switch to the
        // default-prompt role and switch back when the mode turns off.
        if (enable)
            noReplyButton.setImageResource(R.drawable.ic_import);
        else
            noReplyButton.setImageResource(R.drawable.ic_message_off_outline);

        noReplyButton.setContentDescription(enable ? "Default ChatGPT prompt" : getString(R.string.dont_reply));

        if (enable) {
            // show the usage notice
            if (!isEditMode) {
                new MaterialAlertDialogBuilder(themeWrapper)
                        .setTitle("OpenAI ChatGPT")
                        .setView(R.layout.gpt_policy_dialog)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            }

            // disable other methods
            dialogflowCheck.setVisibility(View.GONE);
            dialogflowInfoIcon.setVisibility(View.GONE);
            taskerCheckBox.setVisibility(View.GONE);
            taskerInfoIcon.setVisibility(View.GONE);
            webhookCheckBox.setVisibility(View.GONE);
            webhookInfoIcon.setVisibility(View.GONE);

            // remove the extra reply fields
            while (replyFields.size() > 0) {
                mContainerView.removeView((View) replyFields.get(replyFields.size() - 1));
                replyFields.remove(replyFields.size() - 1);
            }

            // select first reply mode
            singleReplyRadio.setChecked(true);
            gptPanel.setVisibility(View.VISIBLE);
            replyMessageTitle.setText("ChatGPT prompt");
            // Fill fields by defaults
            // restore last API key
            if (gptApiKeyInput.getText().toString().trim().isEmpty())
                gptApiKeyInput.setText(preferences.getString("last_gpt_key", ""));
            // set default model
            if (gptModelInput.getText().toString().trim().isEmpty())
                gptModelInput.setText("gpt-3.5-turbo");
            // default policy violation reply
            if (gptViolationReplyInput.getText().toString().trim().isEmpty())
                gptViolationReplyInput.setText(getString(R.string.policy_violation_reply_example));
            if (gptMaxTokensInput.getText().toString().trim().isEmpty())
                gptMaxTokensInput.setText("600");
            if (gptTemperatureInput.getText().toString().trim().isEmpty())
                gptTemperatureInput.setText("0.9");
            if (gptTopPInput.getText().toString().trim().isEmpty())
                gptTopPInput.setText("1");
            // This has to run before the default prompt fills bodyInput. Otherwise bodyInput would
            // never be blank here and a fresh rule would get no example.
            if (gptStopSequencesInput.getText().toString().trim().isEmpty() && bodyInput.getText().toString().trim().isEmpty())
                // use base example
                gptStopSequencesInput.setText("1:://2:://3::");
            // default presence penalty
            if (gptPresencePenaltyInput.getText().toString().trim().isEmpty())
                gptPresencePenaltyInput.setText("0.6");
            // default frequency penalty
            if (gptFrequencyPenaltyInput.getText().toString().trim().isEmpty())
                gptFrequencyPenaltyInput.setText("0");
            if (gptErrorReplyInput.getText().toString().trim().isEmpty())
                gptErrorReplyInput.setText(getString(R.string.gpt_error_message));
            if (bodyInput.getText().toString().trim().isEmpty())
                bodyInput.setText(getString(R.string.gpt_prompt_example));
            // The tutorial below is keyed "sc_gpt" and built only when sequence.hasFired() returns false.
            ShowcaseConfig config = new ShowcaseConfig();
            config.setMaskColor(getResources().getColor(R.color.showcase_mask_color));
            config.setRenderOverNavigationBar(true);
            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "sc_gpt");
            if (!sequence.hasFired()) {
                sequence.setConfig(config);
                sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
                    @Override
                    public void onShow(MaterialShowcaseView showcaseView, int index) {
                        // As each tutorial item appears, a keyboard hide is scheduled 1000 ms
                        // later; any exception it throws is ignored.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    if (imm != null) {
                                        imm.hideSoftInputFromWindow(bodyInput.getWindowToken(), 0);
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }, 1000);
                    }
                });
                // hide keyboard and scroll to the reply card
                try {
                    // The keyboard is hidden before the scroll so the scroll lands on card_view2
                    // and the first target is in view.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(bodyInput.getWindowToken(), 0);
                    }
                } catch (Exception ignored) {
                }
                scrollView.smoothScrollTo(0, findViewById(R.id.card_view2).getTop());
                // Items are added in a fixed order: replyMessageTitle, noReplyButton, addTagsButton,
                // gptIcon. The first passes 1500 to setDelay, the rest 500, and its second listener
                // callback jumps back to card_view2 without animation.
                sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(replyMessageTitle).setDismissText(getString(R.string.got_it).toUpperCase())
                        .setContentText(getString(R.string.sc_gpt_1)).setDelay(1500).setDismissOnTouch(true).renderOverNavigationBar().setMaskColour(getResources().getColor(R.color.showcase_mask_color)).withRectangleShape().setListener(new IShowcaseListener() {
                            @Override
                            public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
                            }

                            @Override
                            public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
                                scrollView.scrollTo(0, findViewById(R.id.card_view2).getTop());
                            }
                        }).build());
                sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(noReplyButton).setDismissText(getString(R.string.got_it).toUpperCase())
                        .setContentText(getString(R.string.sc_gpt_2)).setDelay(500).setDismissOnTouch(true).renderOverNavigationBar().setMaskColour(getResources().getColor(R.color.showcase_mask_color)).withRectangleShape().build());
                sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(addTagsButton).setDismissText(getString(R.string.got_it).toUpperCase())
                        .setContentText(getString(R.string.sc_gpt_3)).setDelay(500).setDismissOnTouch(true).renderOverNavigationBar().setMaskColour(getResources().getColor(R.color.showcase_mask_color)).withRectangleShape().build());
                sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(gptIcon).setDismissText(getString(R.string.got_it).toUpperCase())
                        .setContentText(getString(R.string.sc_gpt_4)).setDelay(500).setDismissOnTouch(true).renderOverNavigationBar().setMaskColour(getResources().getColor(R.color.showcase_mask_color)).withRectangleShape().build());
                sequence.start();
            }
        } else {
            // The off branch brings back the other modes' controls, hides the GPT panel and resets
            // the title. GPT field values stay in the hidden panel, and the extra reply views
            // removed on enable are not restored.
            dialogflowCheck.setVisibility(View.VISIBLE);
            dialogflowInfoIcon.setVisibility(View.VISIBLE);
            taskerCheckBox.setVisibility(View.VISIBLE);
            taskerInfoIcon.setVisibility(View.VISIBLE);
            webhookCheckBox.setVisibility(View.VISIBLE);
            webhookInfoIcon.setVisibility(View.VISIBLE);
            gptPanel.setVisibility(View.GONE);
            replyMessageTitle.setText(getString(R.string.reply_message));
        }
    }

/*
 * Android activity for editing one auto-reply rule, with its list of sub-rules, its recipient
 * fields and its trial and upgrade prompts. Billing callbacks and adapter callbacks both end in
 * showTrialPrompts or loadSubscriptionDetails, which show or relabel the trial buttons on this
 * screen. Results from child screens, document pickers and the contact picker all return through
 * onActivityResult, which picks its work by request code. That method keeps the list fields in
 * step with the adapter, and it exports, imports or fills in fields as the result asks.
 */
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

    private void setMultipleReplyDelayVisible(boolean visible) {

        // GONE rather than INVISIBLE, so the hidden title and layout take no space.
        multipleReplyDelayText.setVisibility(visible ? View.VISIBLE:View.GONE);
        multipleReplyDelayLayout.setVisibility(visible ? View.VISIBLE:View.GONE);

    }


    /**
     * Safe to call many times, as onBillingError and onPurchasesChanged do: the shown flags stop repeat
     * animations, and the helper is built only once. If isPro is true, optionsMenu must already be
     * set, or the last step throws.
     */
    private void showTrialPrompts() {

        // Show buttons with animation.
        if (!isPremium) {
            if (remoteConfigManager.getBoolean("try_free_enabled") && !isFinishing() && !tryFreeShown && !isPremium) {
                tryForFreeBtn.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(Rule.this, R.anim.fade_in);
                tryForFreeBtn.startAnimation(animation);
                tryFreeShown = true;
            }
            // The trial button appears 500 ms after the try-free button. Its conditions are
            // checked again inside the runnable because the activity may finish, or the user
            // become premium, during the delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && !trialButtonShown && !isPremium) {
                        getPremiumBtn.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(Rule.this, R.anim.fade_in);
                        getPremiumBtn.startAnimation(animation);
                        trialButtonShown = true;
                    }
                }
            }, 500);
        }

        // Built on first need only, and only while remote config enables free replies.
        if (selteRixHelper == null && remoteConfigManager.getBoolean("free_replies_enabled")) {
            selteRixHelper = new SelteRixDialog(this, remoteConfigManager);
            selteRixHelper.initAdServices();
        }
        if (isPro) {
            optionsMenu.findItem(R.id.action_go_pro).setVisible(true);
        }
    }

    /**
     * Does nothing unless a billing client exists and getResponseCode() returns 0. The callback only
     * relabels dialogflowButton; it never changes its visibility.
     */
    public void loadSubscriptionDetails() {
        if (billingClient != null && billingClient.getResponseCode() == 0) {
            billingClient.queryProductDetails(BillingProducts.getProductList("subs"), new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(BillingResult billingResult, List list) {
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
                        if (AutoResponderUtils.updateDiscountState(preferences, preferencesEditor, remoteConfigManager, false, false)) {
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
                                getPremiumBtn.setText(getString(R.string.start_trial, PriceFormatter.parse(billingPeriod).getDays()));
                            }
                        }
                    }
                }
            });
        }
    }

    public void disconnectBilling() {
        if (billingClient != null) {
            // Purchases are queried only while getResponseCode() returns 0; with any other status, or no
            // client, nothing happens.
            if (billingClient.getResponseCode() == 0) {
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
    public void onBillingError(int responseCode) {
        // Billing could not be set up, so the user stays unpaid: the prompt, line-limit and scroll
        // steps run.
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
    public void onPurchasesChanged() {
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
        // than PICK_CONTACTS or PICK_IGNORED_CONTACTS.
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
                    mFirebaseAnalytics.logEvent("subrule_updated", bundle);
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
                Object lastItem = rules.get(rules.size() - 1);
                // Skip the item if it is already the last one in the list.
                if (!(lastItem instanceof RuleItem) || ((RuleItem) lastItem).getId() != id) {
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
            mFirebaseAnalytics.logEvent("subrule_added", bundle);
        }

        if (requestCode == STATS_EXPORT && resultCode == RESULT_OK && data != null) {
            BackupUtils.exportRepliesSent(this, data.getData(), ruleId);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "replies_sent_exported_rule");
            mFirebaseAnalytics.logEvent("replies_sent_exported_rule", bundle);
        }

        if (requestCode == CSV_RULE && resultCode == RESULT_OK && data != null) {
            // The boolean is the only difference from the CSV_RULE_ALL branch below; both log the same
            // event.
            BackupUtils.exportRules(this, false, data.getData(), ruleId);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "rule_exported");
            mFirebaseAnalytics.logEvent("rule_exported", bundle);
        } else if (requestCode == CSV_RULE_ALL && resultCode == RESULT_OK && data != null) {
            BackupUtils.exportRules(this, true, data.getData(), ruleId);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "rule_exported");
            mFirebaseAnalytics.logEvent("rule_exported", bundle);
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
                    mFirebaseAnalytics.logEvent("json_imported", bundle);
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
            if (requestCode == PICK_CONTACTS) {
                // The keyboard is hidden and then kept hidden while the window regains focus after
                // the picker; this runs even when the picker was cancelled.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
                }
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if (resultCode == RESULT_OK && data != null) {
                    List<ContactResult> results = MultiContactPicker.obtainResult(data);
                    String contacts = specificContactsInput.getText().toString();
                    // Append each picked contact unless it is already in the comma-separated list.
                    for (ContactResult contact : results) {
                        // Matches the contact only as a whole comma-separated entry with optional
                        // spaces around it. Example: with "Ann, Bob", picking "Bob" matches and is
                        // skipped, while "Bo" does not match because a letter follows it.
                        // Pattern.quote keeps regex characters in a contact from being read as
                        // syntax.
                        if (!Pattern.compile(",*(?<![^,])\\s*" + Pattern.quote(contact.getDisplayName()) + "\\s*(?![^,])").matcher(contacts).find()) {
                            // An empty or blank field takes the first contact alone, so it never
                            // starts with ", ".
                            if (contacts.trim().isEmpty()) {
                                contacts = contact.getDisplayName();
                            } else {
                                contacts = contacts + ", " + contact.getDisplayName();
                            }
                        }
                    }
                    specificContactsInput.setText(contacts);
                }
                specificContactsInput.requestFocus();
                field = specificContactsInput;
            } else {
                // Any request code other than the two contact codes that reaches this point ends here,
                // with no field to focus.
                if (requestCode != PICK_IGNORED_CONTACTS) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
                }
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if (resultCode == RESULT_OK && data != null) {
                    List<ContactResult> results = MultiContactPicker.obtainResult(data);
                    String contacts = ignoredContactsInput.getText().toString();
                    // Same rule as the specific-contacts branch: a contact already in the ignored list is not
                    // added again.
                    for (ContactResult contact : results) {
                        if (!Pattern.compile(",*(?<![^,])\\s*" + Pattern.quote(contact.getDisplayName()) + "\\s*(?![^,])").matcher(contacts).find()) {
                            if (contacts.trim().isEmpty()) {
                                contacts = contact.getDisplayName();
                            } else {
                                contacts = contacts + ", " + contact.getDisplayName();
                            }
                        }
                    }
                    ignoredContactsInput.setText(contacts);
                }
                ignoredContactsInput.requestFocus();
                field = ignoredContactsInput;
            }
            // Moves the cursor to the end of the chosen field, so typing continues after the last
            // contact.
            field.setSelection(field.getText().length());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule);

        if (getSupportActionBar() != null) {
            Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            int currentNightMode = getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    break;
            }
            final TypedValue value = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                getWindow().setNavigationBarColor(value.data);
            }
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();
        addFab = findViewById(R.id.fab);
        themeWrapper = new ContextThemeWrapper(this, R.style.MaterialAlertDialog);

        receivedMessageInput = findViewById(R.id.received_message);
        bodyInput = findViewById(R.id.reply_message);
        specificContactsInput = findViewById(R.id.specific_contacts);
        ignoredContactsInput = findViewById(R.id.ignored_contacts);
        replyDelayMinInput = findViewById(R.id.reply_delay);
        replyDelayMaxInput = findViewById(R.id.reply_delay_max);
        replyToAllButton = findViewById(R.id.reply_to_all);
        contactsRadioBtn = findViewById(R.id.contacts);
        groupsRadioBtn = findViewById(R.id.groups);
        bothRadioBtn = findViewById(R.id.both);
        exactMatchRadioBtn = findViewById(R.id.exact_match);
        similarityMatchRadioBtn = findViewById(R.id.similarity_match);
        normalPatternMatchingRadioBtn = findViewById(R.id.pattern_matching);
        expertPatternMatchingRadioBtn = findViewById(R.id.pattern_matching_expert);
        welcomeMessageRadioBtn = findViewById(R.id.welcome_message);
        patternMatchingRadioGroup = findViewById(R.id.pattern_matching_radio_group);
        addReplyButton = findViewById(R.id.add_reply);
        removeReplyButton = findViewById(R.id.remove_reply);
        chooseJsonButton = findViewById(R.id.choose_json);
        singleReplyRadio = findViewById(R.id.multiple_replies_single);
        allRepliesRadio = findViewById(R.id.multiple_replies_all);
        randomReplyRadio = findViewById(R.id.multiple_replies_random);
        mContainerView = findViewById(R.id.reply_message_layout);
        noReplyButton = findViewById(R.id.no_reply);
        addTagsButton = findViewById(R.id.add_tags);
        keyValueLayout = findViewById(R.id.header_linearLayout);
        keyValuePanel = findViewById(R.id.webhook_settings_layout);
        gptPanel = findViewById(R.id.gpt_settings_layout);
        webhookUrl = findViewById(R.id.webhook_url);
        webhookAuthUser = findViewById(R.id.webhook_auth_user);
        webhookAuthPw = findViewById(R.id.webhook_auth_pw);
        multipleRepliesText = findViewById(R.id.multiple_replies_text);
        specificTimesBox = findViewById(R.id.specific_times);
        prevRuleTimeoutCheck = findViewById(R.id.prev_rule_timeout);
        prevRuleTimeoutSeconds = findViewById(R.id.prev_rule_timeout_seconds);
        probabilityLayout = findViewById(R.id.probability_layout);
        probabilityCheck = findViewById(R.id.probability_check);
        probabilityInput = findViewById(R.id.probability);
        priorityNotificationCheck = findViewById(R.id.priority_notification_checkbox);
        screenOffBox = findViewById(R.id.screen_off);
        chargingBox = findViewById(R.id.charging);
        silentBox = findViewById(R.id.silent);
        doNotDisturbBox = findViewById(R.id.do_not_disturb);
        carModeBox = findViewById(R.id.car_mode);
        timesLayout = findViewById(R.id.times);
        monInput = findViewById(R.id.mo);
        tueInput = findViewById(R.id.tu);
        wedInput = findViewById(R.id.we);
        thuInput = findViewById(R.id.th);
        friInput = findViewById(R.id.fr);
        satInput = findViewById(R.id.sa);
        sunInput = findViewById(R.id.su);
        getPremiumBtn = findViewById(R.id.get_premium);
        tryForFreeBtn = findViewById(R.id.try_free);
        cardView = findViewById(R.id.card_view2);
        optionsLayout = findViewById(R.id.optionsLayout);
        multipleReplyDelayText = findViewById(R.id.multiple_reply_delay_text);
        multipleReplyDelayLayout = findViewById(R.id.multiple_reply_delay_layout);
        multipleReplyDelayMinInput = findViewById(R.id.multiple_reply_delay);
        multipleReplyDelayMaxInput = findViewById(R.id.multiple_reply_delay_max);
        dialogflowCheck = findViewById(R.id.dialogflow);
        gptCheckBox = findViewById(R.id.gpt);
        gptApiKeyInput = findViewById(R.id.gpt_api_key);
        gptModelInput = findViewById(R.id.gpt_model);
        gptViolationReplyInput = findViewById(R.id.gpt_violation_reply);
        gptPrefixReplyInput = findViewById(R.id.gpt_prefix_reply);
        gptMaxTokensInput = findViewById(R.id.gpt_max_tokens);
        gptTemperatureInput = findViewById(R.id.gpt_temperature);
        gptTopPInput = findViewById(R.id.gpt_top_p);
        gptStopSequencesInput = findViewById(R.id.gpt_stop_sequences);
        gptPresencePenaltyInput = findViewById(R.id.gpt_presence_penalty);
        gptFrequencyPenaltyInput = findViewById(R.id.gpt_frequency_penalty);
        gptErrorReplyInput = findViewById(R.id.gpt_error_reply);
        webhookCheckBox = findViewById(R.id.webhook);
        taskerCheckBox = findViewById(R.id.tasker);
        replyMessageTitle = findViewById(R.id.reply_message_text);
        dialogflowLanguageLayout = findViewById(R.id.dialogflow_language_layout);
        dialogflowBeta = findViewById(R.id.dialogflow_beta);
        dialogflowLanguageInfoImage = findViewById(R.id.info_dialogflow_language);
        language = findViewById(R.id.dialogflow_language);
        facebookLike = findViewById(R.id.facebook_like);
        instagram = findViewById(R.id.instagram);
        telegram = findViewById(R.id.telegram);
        whatsapp = findViewById(R.id.whatsapp);
        viber = findViewById(R.id.viber);
        pauseSpinner = findViewById(R.id.pause_spinner);
        pauseValueInput = findViewById(R.id.pause_value);
        goToRuleCheckbox = findViewById(R.id.go_to_rule_checkbox);
        goToRuleRadioGroup = findViewById(R.id.go_to_rule_radio_group);
        goToPreviousRuleRadio = findViewById(R.id.go_to_previous);
        goToCustomRuleRadio = findViewById(R.id.go_to_custom);
        addButtonIcon = findViewById(R.id.add_subrule);
        goToCustomRuleInput = findViewById(R.id.go_to_rule_custom_et);
        recyclerEmptyList = findViewById(R.id.recycler_view_subrules);
        scrollView = findViewById(R.id.scrollView1);

        // Hands a fling on the sub-rule list over to the outer scroll view once the list reaches its end
        recyclerEmptyList.setOnTouchListener( new View.OnTouchListener() {

            private int finalScrollY1 = 0;
            private int finalScrollY2 = 0;
            private boolean  mHaveSendFakeDown = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int[] location = new int[2];
                scrollView.getLocationOnScreen(location);

                int tx = location[0] - scrollView.getScrollX();
                int ty = location[1] - scrollView.getScrollY();
                MotionEvent evt = MotionEvent.obtain(event);
                evt.offsetLocation(tx, ty);

                switch (evt.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (velocityTracker == null) {
                            velocityTracker = VelocityTracker.obtain();
                        } else {
                            velocityTracker.clear();
                        }
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(evt);
                        }
                        finalScrollY1 = scrollView.getScrollY();
                        finalScrollY2 = recyclerEmptyList.getScrollY();
                        mHaveSendFakeDown = false;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (velocityTracker == null) {
                            velocityTracker = VelocityTracker.obtain();
                            MotionEvent fake_down_evt = MotionEvent.obtain(evt);
                            fake_down_evt.setAction(MotionEvent.ACTION_DOWN);
                            fake_down_evt.setLocation(evt.getX(), evt.getY());
                            finalScrollY1 = scrollView.getScrollY();
                            finalScrollY2 = recyclerEmptyList.getScrollY();
                            mHaveSendFakeDown = false;
                            if (velocityTracker != null) {
                                velocityTracker.addMovement(fake_down_evt);
                            }
                        }
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(evt);
                        }
                        if (finalScrollY1 != scrollView.getScrollY() || finalScrollY2 != recyclerEmptyList.getScrollY()) {
                            mHaveSendFakeDown = true;
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (velocityTracker != null && mHaveSendFakeDown) {
                            velocityTracker.computeCurrentVelocity(1000);
                            float yV = (-1.0f) * velocityTracker.getYVelocity();
                            if ((!recyclerEmptyList.canScrollVertically(1) && yV > 0) || (!recyclerEmptyList.canScrollVertically(-1) && yV < 0) ) {
                                scrollView.fling((int)yV);
                            }
                            velocityTracker.recycle();
                            velocityTracker = null;
                        }
                        break;
                }

                return false;
            }
        });

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Set up Firebase remote config
        remoteConfigManager = FirebaseRemoteConfig.getInstance();
        remoteConfigManager.setDefaultsAsync(R.xml.remote_config_defaults);
        hasAddedRule = preferences.getBoolean("rule_added", false);
        if (!hasAddedRule && remoteConfigManager.getBoolean("first_rule_free")) {
            enableAllOptions(false);
        }
        String tryForFreeString = remoteConfigManager.getString("try_free_text");
        if (!tryForFreeString.isEmpty()) tryForFreeBtn.setText(tryForFreeString);

        getPremiumBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), Pro.class);
                startActivity(i);
                // Close keyboard
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(bodyInput.getWindowToken(), 0);
                }

                // Add Analytics feature
                Bundle params = new Bundle();
                params.putString("content_type", "get_premium_cta");
                mFirebaseAnalytics.logEvent("get_premium_cta", params);
            }
        });

        chooseJsonButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder =
                        new MaterialAlertDialogBuilder(themeWrapper)
                        .setTitle(getResources().getString(R.string.choose_json_key))
                        .setView(R.layout.choose_json_dialog)
                        .setPositiveButton(R.string.continue_string, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                pickJsonFile();
                            }
                        }
                        );
                builder.show();
            }
        });

        tryForFreeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle params;
                String type;
                if (remoteConfigManager.getBoolean("try_free_enabled")) {
                    if (remoteConfigManager.getBoolean("try_free_only_after_reply")
                            && preferences.getLong("reply_count_contact", 0) + preferences.getLong("reply_count_group", 0) == 0) {
                        AlertDialog.Builder builder =
                                new MaterialAlertDialogBuilder(themeWrapper)
                                        .setTitle(getString(R.string.free_replies))
                                        .setMessage(getString(R.string.try_for_free_locked))
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }
                                        )
                                        .setCancelable(true);
                        builder.show();
                        params = new Bundle();
                        type = "try_free_locked";
                    } else {
                        AlertDialog.Builder builder;
                        if (remoteConfigManager.getBoolean("free_replies_enabled")) {
                            if (selteRixHelper == null) {
                                selteRixHelper = new SelteRixDialog(Rule.this, remoteConfigManager);
                            }
                            selteRixHelper.show();
                            try {
                                ImageView crownImage = selteRixHelper.getDialog().findViewById(R.id.crown);
                                crownImage.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent i = new Intent(getApplicationContext(), Pro.class);
                                        startActivity(i);
                                        // Close keyboard
                                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                                Context.INPUT_METHOD_SERVICE);
                                        if (imm != null) {
                                            imm.hideSoftInputFromWindow(bodyInput.getWindowToken(), 0);
                                        }

                                        // Add Analytics feature
                                        Bundle params = new Bundle();
                                        params.putString("content_type", "go_pro_free_replies");
                                        mFirebaseAnalytics.logEvent("go_pro_free_replies", params);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!preferences.getBoolean("try_free_info_alert", false)) {
                                LayoutInflater inflater = getLayoutInflater().cloneInContext(themeWrapper);
                                View view = inflater.inflate(R.layout.checkbox_alert, null);
                                TextView text = view.findViewById(R.id.alertText);
                                text.setText(getString(R.string.free_replies_info));
                                CheckBox checkBox = view.findViewById(R.id.skip);
                                builder =
                                        new MaterialAlertDialogBuilder(themeWrapper)
                                                .setView(view)
                                                .setTitle(getString(R.string.free_replies))
                                                .setCancelable(true)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        if (checkBox.isChecked()) {
                                                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Rule.this).edit();
                                                            editor.putBoolean("try_free_info_alert", true);
                                                            editor.apply();
                                                        }
                                                        dialog.cancel();
                                                    }
                                                }
                                                );
                                builder.show();
                            }
                        } else {
                            builder =
                                    new MaterialAlertDialogBuilder(themeWrapper)
                                            .setTitle(getString(R.string.try_for_free))
                                            .setMessage(getString(R.string.try_for_free_note))
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            }
                                            )
                                            .setCancelable(true);
                            builder.show();
                        }
                        showAd = true;
                        enableAllOptions(true);
                        params = new Bundle();
                        type = "try_free";
                    }
                    // Add Analytics feature
                    params.putString("content_type", type);
                    mFirebaseAnalytics.logEvent(type, params);
                }
            }
        });

        allRepliesRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                setMultipleReplyDelayVisible(isChecked);
            }
        });

        goToRuleCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                if (isChecked) {
                    goToRuleRadioGroup.setVisibility(View.VISIBLE);
                    recyclerEmptyList.setVisibility(View.GONE);
                } else {
                    goToRuleRadioGroup.setVisibility(View.GONE);
                    recyclerEmptyList.setVisibility(View.VISIBLE);
                }
            }
        });

        goToCustomRuleInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                goToCustomRuleRadio.setChecked(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        facebookLike.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.openAppInStore(Rule.this, "syvovex.autoresponderforfb");
                // Add Analytics feature
                Bundle params = new Bundle();
                params.putString("content_type", "promo_fb");
                mFirebaseAnalytics.logEvent("promo_fb2", params);
            }
        });

        instagram.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.openAppInStore(Rule.this, "syvovex.autoresponderforig");
                // Add Analytics feature
                Bundle params = new Bundle();
                params.putString("content_type", "promo_ig");
                mFirebaseAnalytics.logEvent("promo_ig2", params);
            }
        });

        telegram.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.openAppInStore(Rule.this, "syvovex.autoresponderfortg");
                // Add Analytics feature
                Bundle params = new Bundle();
                params.putString("content_type", "promo_tg");
                mFirebaseAnalytics.logEvent("promo_tg2", params);
            }
        });

        whatsapp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.openAppInStore(Rule.this, "syvovex.autoresponderforwa");
                // Add Analytics feature
                Bundle params = new Bundle();
                params.putString("content_type", "promo_wa");
                mFirebaseAnalytics.logEvent("promo_wa2", params);
            }
        });

        viber.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.openAppInStore(Rule.this, "syvovex.autoresponderforviber");
                // Add Analytics feature
                Bundle params = new Bundle();
                params.putString("content_type", "promo_vb");
                mFirebaseAnalytics.logEvent("promo_vb2", params);
            }
        });

        purchaseState = new PurchaseState(this);
        PurchaseState.PurchaseListener purchaseListener = purchaseState.getPurchaseListener();
        billingClient = new BillingManager(this, purchaseListener);

        ImageView info = findViewById(R.id.info);
        ImageView info2 = findViewById(R.id.info2);
        ImageView infoPattern = findViewById(R.id.info_pattern);
        ImageView infoPatternExpert = findViewById(R.id.info_pattern_expert);
        ImageView infoWelcomeMessage = findViewById(R.id.info_welcome_message);
        ImageView infoSpecificTimes = findViewById(R.id.info_specific_times);
        ImageView infoPrevRuleTimeout = findViewById(R.id.info_prev_rule_timeout);
        ImageView infoProbability = findViewById(R.id.info_probability);
        ImageView infoPriorityNotification = findViewById(R.id.info_priority_notification);
        ImageView infoDelay = findViewById(R.id.info_delay);
        dialogflowInfoIcon = findViewById(R.id.info_dialogflow);
        gptIcon = findViewById(R.id.info_gpt);
        webhookInfoIcon = findViewById(R.id.info_webhook);
        taskerInfoIcon = findViewById(R.id.info_tasker);
        ImageView infoPause = findViewById(R.id.info_pause_for);
        ImageView infoExact = findViewById(R.id.info_exact);
        ImageView infoSimilar = findViewById(R.id.info_similar);
        ImageView pickSpecificContactsButton = findViewById(R.id.select_specific_contacts);
        ImageView pickIgnoredContactsButton = findViewById(R.id.select_ignored_contacts);
        ImageView infoSubmenu = findViewById(R.id.info_submenu);

        infoPattern.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPatternMatchingDialog();
            }
        });

        infoDelay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showReplyDelayInfo();
            }
        });

        infoPatternExpert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPatternExpertDialog();
            }
        });

        infoWelcomeMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showWelcomeMessageInfo();
            }
        });

        infoSimilar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSimilarityMatchInfo();
            }
        });

        infoExact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showExactMatchInfo();
            }
        });

        infoPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPauseRuleInfo();
            }
        });

        info.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {showContactsInfo();}
        });

        info2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showContactsInfo();
            }
        });

        infoSpecificTimes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSpecificTimesInfo();
            }
        });

        infoPrevRuleTimeout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showRuleTimeoutInfo();
            }
        });

        infoProbability.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showProbabilityInfo();
            }
        });

        infoPriorityNotification.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPriorityNotificationsInfo();
            }
        });

        dialogflowInfoIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialogflowInfo();
            }
        });

        gptIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showChatGptInfo();
            }
        });

        webhookInfoIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showWebhookDialog();
            }
        });

        taskerInfoIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openTasker();
            }
        });

        infoSubmenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSubmenuInfo();
            }
        });

        addButtonIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isEditMode) {
                    addButtonIcon.setEnabled(false);
                    adapter.setClickEnabled(false);
                    goToRuleCheckbox.setChecked(false);

                    Intent i = new Intent(getApplicationContext(), Rule.class);
                    i.putExtra("ref_rule", ruleId);
                    startActivityForResult(i, 1);
                } else {
                    showSubmenuSaveHint();
                }
            }
        });

        pickSpecificContactsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(Rule.this,
                        Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Rule.this,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            PICK_CONTACTS);
                } else {
                    openContactPicker(PICK_CONTACTS);
                }
            }
        });

        pickIgnoredContactsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(Rule.this,
                        Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Rule.this,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            PICK_IGNORED_CONTACTS);
                } else {
                    openContactPicker(PICK_IGNORED_CONTACTS);
                }
            }
        });

        addReplyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText editText = new EditText(Rule.this);
                editText.setHint(getResources().getString(R.string.reply_message_hint));
                editText.setEms(10);
                editText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                editText.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setSingleLine(false);
                editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                replyFields.add(editText);
                editText.setLayoutParams(new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.WRAP_CONTENT));
                mContainerView.addView(editText, lparams);
                editText.requestFocus();

                if (singleReplyRadio.isChecked()) {
                    if (allRepliesRadio.isEnabled()) {
                        allRepliesRadio.setChecked(true);
                        setMultipleReplyDelayVisible(true);
                    } else if (randomReplyRadio.isEnabled()) {
                        randomReplyRadio.setChecked(true);
                    }
                }
            }
        });

        multipleReplyDelayMinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String maxDelayValue = multipleReplyDelayMaxInput.getText().toString();
                if (maxDelayValue.equals(lastMultipleReplyDelayText) || maxDelayValue.isEmpty()
                        || maxDelayValue.trim().equals("0")
                        || parseIntOrZero(maxDelayValue) < parseIntOrZero(s.toString())) {
                    multipleReplyDelayMaxInput.setText(s);
                    lastMultipleReplyDelayText = multipleReplyDelayMinInput.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        replyDelayMinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String maxDelayValue = replyDelayMaxInput.getText().toString();
                if (maxDelayValue.equals(lastReplyDelayText) || maxDelayValue.isEmpty()
                        || maxDelayValue.trim().equals("0")
                        || parseIntOrZero(maxDelayValue) < parseIntOrZero(s.toString())) {
                    replyDelayMaxInput.setText(s);
                    lastReplyDelayText = replyDelayMinInput.getText().toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        removeReplyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (replyFields.size() > 0) {
                    mContainerView.removeView((View) replyFields.get(replyFields.size() - 1));
                    replyFields.remove(replyFields.size() - 1);
                }
            }
        });

        specificTimesBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (specificTimesBox.isChecked()) {
                    timesLayout.setVisibility(View.VISIBLE);
                } else {
                    timesLayout.setVisibility(View.GONE);
                }
            }
        });

        prevRuleTimeoutCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (prevRuleTimeoutCheck.isChecked()) {
                    prevRuleTimeoutSeconds.setVisibility(View.VISIBLE);
                } else {
                    prevRuleTimeoutSeconds.setVisibility(View.GONE);
                }
            }
        });

        probabilityCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (probabilityCheck.isChecked()) {
                    probabilityLayout.setVisibility(View.VISIBLE);
                } else {
                    probabilityLayout.setVisibility(View.GONE);
                }
            }
        });

        dialogflowLanguageInfoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setShowTitle(true);
                    builder.setToolbarColor(Color.parseColor("#FFFFFF"));
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(Rule.this, Uri.parse("https://cloud.google.com/dialogflow/es/docs/reference/language"));
                } catch (Exception ex) {
                    AppUtils.openUrl(Rule.this, "https://cloud.google.com/dialogflow/es/docs/reference/language");
                }
            }
        });

        databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
        database = databaseHelper.getWritableDatabase();

        packageNames = "";
        label = "";

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("ref_rule")) parentRuleId = extras.getInt("ref_rule");

        Bundle params = new Bundle();
        params.putString("content_type", "rule_open");
        mFirebaseAnalytics.logEvent("rule_open", params);

        if (!hasAddedRule) {
            params = new Bundle();
            params.putString("content_type", "rule_open_first");
            mFirebaseAnalytics.logEvent("rule_open_first", params);
        }


        boolean enabled = true;

        if (extras != null) {
            Cursor cursor = null;
            try {
                if (extras.containsKey("id")) {
                    isEditMode = true;

                    params = new Bundle();
                    params.putString("content_type", "rule_open_edit");
                    mFirebaseAnalytics.logEvent("rule_open_edit", params);

                    if (extras.containsKey("premiumCache") && extras.getBoolean("premiumCache")) {
                        getPremiumBtn.setVisibility(View.GONE);
                        tryForFreeBtn.setVisibility(View.GONE);
                        if (isPro) {
                            optionsMenu.findItem(R.id.action_go_pro).setVisible(false);
                        }
                    }

                    position = extras.getInt("position");
                    ruleId = extras.getInt("id");
                    String ruleString = getResources().getString(R.string.rule) + " " + ruleId;
                    setTitle(ruleString);
                    String column[] = new String[]{"_id", "received_message", "reply_message", "recipients", "contacts",
                            "ignored_contacts", "reply_delay", "reply_delay_max", "multiple_reply_delay", "multiple_reply_delay_max",
                            "disabled", "pattern_matching", "multiple_replies",
                            "specific_times", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday",
                            "pause_type", "pause_value", "go_to_rule", "req_screen_off", "req_charging",
                            "req_silent", "req_do_not_disturb", "req_car_mode", "prev_rule_timeout", "priority_alert", "probability",
                            "package_names", "label", "show_ad"
                    };
                    String whereClause = "_id = ?";
                    String[] whereArgs = new String[]{Integer.toString(ruleId)};
                    String groupBy = null;
                    String having = null;
                    String orderBy = "order_id2";
                    cursor = database.query("rules", column, whereClause, whereArgs, groupBy, having, orderBy);
                    cursor.moveToFirst();
                    String receivedMessageText = cursor.getString(cursor.getColumnIndexOrThrow("received_message"));
                    String replyMessageText = cursor.getString(cursor.getColumnIndexOrThrow("reply_message"));
                    String recipientsString = cursor.getString(cursor.getColumnIndexOrThrow("recipients"));
                    String specificContactstext = cursor.getString(cursor.getColumnIndexOrThrow("contacts"));
                    String ignoredContactstext = cursor.getString(cursor.getColumnIndexOrThrow("ignored_contacts"));
                    String replyDelaytext = cursor.getString(cursor.getColumnIndexOrThrow("reply_delay"));
                    String replyDelayMaxtext = cursor.getString(cursor.getColumnIndexOrThrow("reply_delay_max"));
                    String multipleReplyDelaytext = cursor.getString(cursor.getColumnIndexOrThrow("multiple_reply_delay"));
                    String multipleReplyDelayMaxtext = cursor.getString(cursor.getColumnIndexOrThrow("multiple_reply_delay_max"));
                    enabled = cursor.getInt(cursor.getColumnIndexOrThrow("disabled")) == 0;

                    String patternMatching = cursor.getString(cursor.getColumnIndexOrThrow("pattern_matching"));
                    String multipleReplies = cursor.getString(cursor.getColumnIndexOrThrow("multiple_replies"));
                    boolean hasSpecificTimes = cursor.getInt(cursor.getColumnIndexOrThrow("specific_times")) == 1;
                    String mondayText = cursor.getString(cursor.getColumnIndexOrThrow("monday"));
                    String tuesdayText = cursor.getString(cursor.getColumnIndexOrThrow("tuesday"));
                    String wednesdayText = cursor.getString(cursor.getColumnIndexOrThrow("wednesday"));
                    String thursdayText = cursor.getString(cursor.getColumnIndexOrThrow("thursday"));
                    String fridayText = cursor.getString(cursor.getColumnIndexOrThrow("friday"));
                    String saturdayText = cursor.getString(cursor.getColumnIndexOrThrow("saturday"));
                    String sundayText = cursor.getString(cursor.getColumnIndexOrThrow("sunday"));
                    String pauseType = cursor.getString(cursor.getColumnIndexOrThrow("pause_type"));
                    int pauseValueNumber = cursor.getInt(cursor.getColumnIndexOrThrow("pause_value"));
                    int showAdNumber = cursor.getInt(cursor.getColumnIndexOrThrow("show_ad"));
                    int goToRule = cursor.isNull(cursor.getColumnIndexOrThrow("go_to_rule")) ? 0 : cursor.getInt(cursor.getColumnIndexOrThrow("go_to_rule"));
                    int hasScreenOff = cursor.isNull(cursor.getColumnIndexOrThrow("req_screen_off")) ? 0 : cursor.getInt(cursor.getColumnIndexOrThrow("req_screen_off"));
                    int hasCharging = cursor.isNull(cursor.getColumnIndexOrThrow("req_charging")) ? 0 : cursor.getInt(cursor.getColumnIndexOrThrow("req_charging"));
                    int hasSilent = cursor.isNull(cursor.getColumnIndexOrThrow("req_silent")) ? 0 : cursor.getInt(cursor.getColumnIndexOrThrow("req_silent"));
                    int hasDoNotDisturb = cursor.isNull(cursor.getColumnIndexOrThrow("req_do_not_disturb")) ? 0 : cursor.getInt(cursor.getColumnIndexOrThrow("req_do_not_disturb"));
                    int hasCarMode = cursor.isNull(cursor.getColumnIndexOrThrow("req_car_mode")) ? 0 : cursor.getInt(cursor.getColumnIndexOrThrow("req_car_mode"));
                    int prevRuleTimeout = cursor.isNull(cursor.getColumnIndexOrThrow("prev_rule_timeout")) ? 0 : cursor.getInt(cursor.getColumnIndexOrThrow("prev_rule_timeout"));
                    int priorityNotification = cursor.isNull(cursor.getColumnIndexOrThrow("priority_alert")) ? 0 : cursor.getInt(cursor.getColumnIndexOrThrow("priority_alert"));
                    double probability = cursor.isNull(cursor.getColumnIndexOrThrow("probability")) ? 1.0 : cursor.getDouble(cursor.getColumnIndexOrThrow("probability"));
                    packageNames = cursor.isNull(cursor.getColumnIndexOrThrow("package_names")) ? "" : cursor.getString(cursor.getColumnIndexOrThrow("package_names"));
                    label = cursor.isNull(cursor.getColumnIndexOrThrow("label")) ? "" : cursor.getString(cursor.getColumnIndexOrThrow("label"));
                    cursor.close();

                    // Set up text
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setSubtitle(label.isEmpty() ? null : label);
                    }

                    if (goToRule != 0) {
                        goToRuleCheckbox.setChecked(true);
                        if (goToRule == parentRuleId) {
                            goToPreviousRuleRadio.setChecked(true);
                        } else {
                            goToCustomRuleRadio.setChecked(true);
                            goToCustomRuleInput.setText(String.valueOf(goToRule));
                        }
                    }
                    if (hasScreenOff == 1) screenOffBox.setChecked(true);
                    if (hasCharging == 1) chargingBox.setChecked(true);
                    if (hasSilent == 1) silentBox.setChecked(true);
                    if (hasDoNotDisturb == 1) doNotDisturbBox.setChecked(true);
                    if (hasCarMode == 1) carModeBox.setChecked(true);
                    if (prevRuleTimeout != 0) {
                        prevRuleTimeoutCheck.setChecked(true);
                        prevRuleTimeoutSeconds.setText(String.valueOf(prevRuleTimeout));
                        prevRuleTimeoutSeconds.setVisibility(View.VISIBLE);
                    }
                    if (probability < 1.0 && probability > 0.0) {
                        probabilityCheck.setChecked(true);
                        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
                        DecimalFormat df = new DecimalFormat(".#", symbols);
                        df.setMaximumFractionDigits(340);
                        String probabilityString = df.format(probability).replaceAll("[^0-9]", "");
                        probabilityInput.setText(probabilityString);
                        probabilityLayout.setVisibility(View.VISIBLE);
                    }
                    if (priorityNotification == 1) priorityNotificationCheck.setChecked(true);

                    if (showAdNumber == 1) showAd = true;

                    if (pauseValueNumber != 0)
                        pauseValueInput.setText(String.valueOf(pauseValueNumber));

                    switch (pauseType) {
                        case "seconds":
                        case "":
                            pauseSpinner.setSelection(0);
                            break;
                        case "minutes":
                            pauseSpinner.setSelection(1);
                            break;
                        case "hours":
                            pauseSpinner.setSelection(2);
                            break;
                        case "days":
                            pauseSpinner.setSelection(3);
                            break;
                        case "messages":
                            pauseSpinner.setSelection(4);
                            break;
                    }

                    switch (recipientsString) {
                        case "c":
                            contactsRadioBtn.setChecked(true);
                            break;
                        case "g":
                            groupsRadioBtn.setChecked(true);
                            break;
                        case "b":
                            bothRadioBtn.setChecked(true);
                            break;
                    }

                    switch (patternMatching) {
                        case "similar":
                            similarityMatchRadioBtn.setChecked(true);
                            break;
                        case "normal":
                            normalPatternMatchingRadioBtn.setChecked(true);
                            break;
                        case "expert":
                            expertPatternMatchingRadioBtn.setChecked(true);
                            break;
                        case "welcome":
                            welcomeMessageRadioBtn.setChecked(true);
                            receivedMessageInput.setEnabled(false);

                            String welcomeString = "%" + getResources().getString(R.string.welcome_message) + "%";
                            receivedMessageInput.setHint(welcomeString.replace(" ","_"));
                            break;
                    }

                    switch (multipleReplies) {
                        case "single":
                            singleReplyRadio.setChecked(true);
                            break;
                        case "all":
                            allRepliesRadio.setChecked(true);
                            setMultipleReplyDelayVisible(true);
                            break;
                        case "random":
                            randomReplyRadio.setChecked(true);
                            break;
                        case "dialogflow":
                            dialogflowCheck.setChecked(true);
                            setDialogflowMode(true);
                            usesSpecialReplies = true;
                            break;
                        case "dialogflow2":
                            dialogflowCheck.setChecked(true);
                            setDialogflowMode(true);
                            usesSpecialReplies = true;
                            if (replyMessageText.contains("[beta]")) {
                                dialogflowBeta.setChecked(true);
                                replyMessageText = replyMessageText.replace("[beta]", "");
                            }
                            break;
                        case "webhook":
                            usesSpecialReplies = true;
                            break;
                        case "tasker":
                            taskerCheckBox.setChecked(true);
                            setTaskerMode(true);
                            usesSpecialReplies = true;
                            break;
                        case "gpt3":
                            usesSpecialReplies = true;
                            break;
                    }

                    if (multipleReplies.equals("gpt3")) {
                        String[] gptPieces = StringUtils.splitByWholeSeparatorPreserveAllTokens(replyMessageText, "<#>");
                        bodyInput.setText(gptPieces[0]);
                        if (gptPieces.length >= 11) {
                            gptApiKeyInput.setText(gptPieces[1]);
                            gptModelInput.setText(gptPieces[2]);
                            gptViolationReplyInput.setText(gptPieces[3]);
                            gptPrefixReplyInput.setText(gptPieces[4]);
                            gptMaxTokensInput.setText(gptPieces[5]);
                            gptTemperatureInput.setText(gptPieces[6]);
                            gptTopPInput.setText(gptPieces[7]);
                            gptStopSequencesInput.setText(gptPieces[8]);
                            gptPresencePenaltyInput.setText(gptPieces[9]);
                            gptFrequencyPenaltyInput.setText(gptPieces[10]);
                            if (gptPieces.length >= 12) {
                                gptErrorReplyInput.setText(gptPieces[11]);
                            } else {
                                gptErrorReplyInput.setText(getString(R.string.gpt_error_message));
                            }
                            gptCheckBox.setChecked(true);
                            setGptMode(true);
                        } else {
                            // Incomplete GPT settings
                            usesSpecialReplies = false;
                        }
                    } else if (multipleReplies.equals("webhook")) {
                        String[] webhookPieces = replyMessageText.split("<##>");
                        for (int i = 0; i < webhookPieces.length; i++) {
                            String row = webhookPieces[i];
                            String[] webhookKeyValuePieces = row.split("<#>");
                            if (i == 0) {
                                webhookUrl.setText(webhookKeyValuePieces[0]);
                                if (webhookKeyValuePieces.length > 1) webhookAuthUser.setText(webhookKeyValuePieces[1]);
                                if (webhookKeyValuePieces.length > 2) webhookAuthPw.setText(webhookKeyValuePieces[2]);
                            } else {
                                if (webhookKeyValuePieces.length > 1) {
                                    addKeyValueRow(webhookKeyValuePieces[0], webhookKeyValuePieces[1]);
                                } else {
                                    addKeyValueRow(webhookKeyValuePieces[0], null);
                                }
                            }
                        }
                        if (webhookPieces.length > 1) {
                            addEmptyKeyValueRow();
                        }
                        webhookCheckBox.setChecked(true);
                        setWebhookMode(true);
                    } else {
                        String[] replies = replyMessageText.split("<#>");
                        if (multipleReplies.equals("dialogflow2") || multipleReplies.equals("dialogflow")) {
                            // Check for existing json and extract language
                            String[] replies2 = replies[0].split("///");
                            if (replies2.length > 1) {
                                replies[0] = "";
                                String languageString = replies2[1];
                                language.setText(languageString);
                            }
                            // Show selected json file
                            File file = new File(getFilesDir(), replies2[0] + ".json");
                            if (file.exists()) {
                                dialogflowFileName = replies2[0];
                                chooseJsonButton.setText(dialogflowFileName);
                                chooseJsonButton.setBackground(ContextCompat.getDrawable(this, R.drawable.ripple_button_accent));
                            }
                        }
                        if (replies.length > 0) {
                            bodyInput.setText(replies[0]);
                        }

                        for (int i = 1; i < replies.length; i++) {
                            EditText editText = new EditText(this);
                            editText.setHint(getResources().getString(R.string.reply_message_hint));
                            editText.setEms(10);
                            editText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                            editText.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                            editText.setSingleLine(false);
                            editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);

                            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);

                            replyFields.add(editText);
                            editText.setLayoutParams(new ActionBar.LayoutParams(
                                    ActionBar.LayoutParams.MATCH_PARENT,
                                    ActionBar.LayoutParams.WRAP_CONTENT));
                            editText.setText(replies[i]);
                            mContainerView.addView(editText, lparams);
                        }
                    }
                    receivedMessageInput.setText(receivedMessageText);
                    specificContactsInput.setText(specificContactstext);
                    ignoredContactsInput.setText(ignoredContactstext);
                    replyDelayMinInput.setText(replyDelaytext);
                    replyDelayMaxInput.setText(replyDelayMaxtext);
                    multipleReplyDelayMinInput.setText(multipleReplyDelaytext);
                    multipleReplyDelayMaxInput.setText(multipleReplyDelayMaxtext);
                    if (hasSpecificTimes) {
                        specificTimesBox.setChecked(true);
                        timesLayout.setVisibility(View.VISIBLE);
                    }
                    monInput.setText(mondayText);
                    tueInput.setText(tuesdayText);
                    wedInput.setText(wednesdayText);
                    thuInput.setText(thursdayText);
                    friInput.setText(fridayText);
                    satInput.setText(saturdayText);
                    sunInput.setText(sundayText);
                }
            } catch (Exception e) {
                if (cursor != null) cursor.close();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.rule_doesnt_exist), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                finish();
            }
        }

        loadRules();

        if (!isEditMode) {
            receivedMessageInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if (!hasAddedRule && !isEditMode && remoteConfigManager.getBoolean("showcase_enabled")) {
                        if (animator != null) return;

                        animator = AppUtils.startColorAnimation(addFab, getResources().getColor(R.color.colorAccent), Color.parseColor("#ff9500"));
                    } else {
                        showFeatureCards();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });

            welcomeMessageRadioBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showFeatureCards();
                }
            });
        } else {
            cardView.setVisibility(View.VISIBLE);
            if (isPremium) {
                getPremiumBtn.setVisibility(View.GONE);
                tryForFreeBtn.setVisibility(View.GONE);
            }
            optionsLayout.setVisibility(View.VISIBLE);
        }

        if (!isEditMode) {
            specificContactsInput.setText(preferences.getString("default_specific_contacts", ""));
            ignoredContactsInput.setText(preferences.getString("default_ignored_contacts", ""));
            replyDelayMinInput.setText(preferences.getString("default_reply_delay", ""));
            replyDelayMaxInput.setText(preferences.getString("default_reply_delay_max", ""));
            switch (preferences.getString("default_receivers", "b")) {
                case "c":
                    contactsRadioBtn.setChecked(true);
                    break;
                case "g":
                    groupsRadioBtn.setChecked(true);
                    break;
                case "b":
                    bothRadioBtn.setChecked(true);
                    break;
            }
        }

        if (!isEditMode && !hasAddedRule && remoteConfigManager.getBoolean("showcase_enabled")) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (!isFinishing()) {
                        ShowcaseConfig config = new ShowcaseConfig();
                        config.setMaskColor(getResources().getColor(R.color.showcase_mask_color));
                        config.setRenderOverNavigationBar(true);
                        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(Rule.this, "sc_create_rule_1");

                        if (sequence.hasFired()) {
                            showcaseShown = true;
                        }


                        sequence.setConfig(config);
                        sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
                            public void onShow(MaterialShowcaseView showcaseView, int itemPosition) {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        try {
                                            // Close keyboard
                                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                            if (imm != null)
                                                imm.hideSoftInputFromWindow(receivedMessageInput.getWindowToken(), 0);
                                        } catch (Exception e) {
                                        }
                                    }
                                }, 700);
                            }
                        });
                        sequence.addSequenceItem(new MaterialShowcaseView.Builder(Rule.this)
                                .setTarget(findViewById(R.id.received_message_layout))
                                .setDismissText(getString(R.string.got_it).toUpperCase())
                                .setContentText(getString(R.string.sc_received_message))
                                .setDelay(200)
                                .setDismissOnTouch(true)
                                .renderOverNavigationBar()
                                .setMaskColour(getResources().getColor(R.color.showcase_mask_color))
                                .withRectangleShape()
                                .build());
                        sequence.addSequenceItem(new MaterialShowcaseView.Builder(Rule.this)
                                .setTarget(replyToAllButton)
                                .setDismissText(getString(R.string.got_it).toUpperCase())
                                .setContentText(getString(R.string.sc_all_button))
                                .setDelay(500)
                                .setDismissOnTouch(true)
                                .renderOverNavigationBar()
                                .setMaskColour(getResources().getColor(R.color.showcase_mask_color))
                                .withRectangleShape()
                                .setListener(new IShowcaseListener() {
                                    @Override
                                    public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {}
                                    @Override
                                    public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
                                        if (!isFinishing()) {
                                            showcaseShown = true;
                                        }
                                    }
                                })
                                .build());


                        sequence.start();
                    }
                }
            }, 500L);
        }

        replyToAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText editText = findViewById(R.id.received_message);
                editText.setText("*");
                exactMatchRadioBtn.setChecked(true);

                if (!preferences.getBoolean("all_alert", false)) {
                    LayoutInflater inflater = getLayoutInflater().cloneInContext(themeWrapper);
                    View view = inflater.inflate(R.layout.checkbox_alert, null);
                    TextView text = view.findViewById(R.id.alertText);
                    text.setText(getString(R.string.all_alert_message) + "\n\nautoresponder.ai/all-button");
                    CheckBox checkBox = view.findViewById(R.id.skip);
                    AlertDialog.Builder builder =
                            new MaterialAlertDialogBuilder(themeWrapper)
                                    .setView(view)
                                    .setTitle(getString(R.string.all_alert_title))
                                    .setCancelable(true)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (checkBox.isChecked()) {
                                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Rule.this).edit();
                                                editor.putBoolean("all_alert", true);
                                                editor.apply();
                                            }
                                            dialog.cancel();
                                        }
                                    }
                                    );
                    builder.show();
                    Linkify.addLinks(text, Linkify.WEB_URLS);
                    text.setLinksClickable(true);

                    if (!hasAddedRule && !isEditMode && remoteConfigManager.getBoolean("showcase_enabled")) {
                        showFeatureCards();
                    }
                }
            }
        });

        noReplyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!gptCheckBox.isChecked()) {
                    bodyInput.setText("###");
                    while (replyFields.size() > 0) {
                        mContainerView.removeView((View) replyFields.get(replyFields.size() - 1));
                        replyFields.remove(replyFields.size() - 1);
                    }

                    if (!taskerCheckBox.isChecked()) singleReplyRadio.setChecked(true);

                    if (!preferences.getBoolean("dont_reply_alert", false)) {
                        LayoutInflater inflater = getLayoutInflater().cloneInContext(themeWrapper);
                        View view = inflater.inflate(R.layout.checkbox_alert, null);
                        TextView text = view.findViewById(R.id.alertText);
                        text.setText(getString(R.string.dont_reply_alert_message) + " autoresponder.ai/dont-reply");
                        CheckBox checkBox = view.findViewById(R.id.skip);
                        AlertDialog.Builder builder =
                                new MaterialAlertDialogBuilder(themeWrapper)
                                        .setView(view)
                                        .setTitle(getString(R.string.dont_reply))
                                        .setCancelable(true)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                if (checkBox.isChecked()) {
                                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Rule.this).edit();
                                                    editor.putBoolean("dont_reply_alert", true);
                                                    editor.apply();
                                                }
                                                dialog.cancel();
                                            }
                                        }
                                        );
                        builder.show();
                        Linkify.addLinks(text, Linkify.WEB_URLS);
                        text.setLinksClickable(true);
                    }

                    // Add Analytics feature
                    Bundle params = new Bundle();
                    params.putString("content_type", "feature_no_reply");
                    mFirebaseAnalytics.logEvent("feature_no_reply", params);
                } else {
                    bodyInput.setText(getString(R.string.gpt_prompt_example));
                }
            }
        });

        addTagsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final AlertDialog tagsDialog =
                        new MaterialAlertDialogBuilder(themeWrapper)
                                .setView(R.layout.list_view)
                                .setTitle(getResources().getString(R.string.answer_replacements))
                                .setCancelable(true)
                                .setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                AppUtils.openUrl(Rule.this, "https://www.autoresponder.ai/answer-replacements");
                                            }
                                        }
                                )
                                .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        }
                                )
                                .setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();

                                                Intent ruleIntent = new Intent(Rule.this, AnswerReplacements.class);
                                                startActivity(ruleIntent);

                                                // Add Analytics feature
                                                Bundle params = new Bundle();
                                                params.putString("content_type", "answer_replacements_activity");
                                                mFirebaseAnalytics.logEvent("answer_replacements_activity", params);
                                            }
                                        }
                                )
                                .create();

                tagsDialog.show();
                ListView listView = tagsDialog.findViewById(R.id.listView);
                ArrayList<ActionOption> selectedList = AutoResponderUtils.getReplacementTokens(Rule.this);

                Cursor cursor;
                String tableName = "answer_replacements";
                String[] keyColumn = new String[]{"name"};
                String groupBy = null;
                String having = null;
                String sortBy = "order_id" + " DESC";
                cursor = database.query(tableName, keyColumn, null, null, groupBy, having, sortBy);
                ActionOption item = new ActionOption();
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String tag = "%" + cursor.getString(cursor.getColumnIndexOrThrow("name")) + "%";
                            item = new ActionOption();
                            item.setTitle(tag);
                            item.setValue(tag);
                            selectedList.add(0, item);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }

                TextArrayAdapter selectedAdapter = new TextArrayAdapter(getApplicationContext(), 0, selectedList);
                listView.setAdapter(selectedAdapter);
                listView.setClickable(true);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        EditText editTextFocus = findViewById(R.id.reply_message);
                        if (webhookCheckBox.isChecked() && keyValueRows.size() > 0) {
                            editTextFocus = (EditText) ((View[]) keyValueRows.get(0))[2];
                        }
                        View focusedView = getCurrentFocus();
                        if (focusedView instanceof EditText) {
                            if (focusedView.getParent() == findViewById(R.id.reply_message_layout)) {
                                editTextFocus = (EditText) focusedView;
                            } else if (webhookCheckBox.isChecked()) {
                                for (Object keyValueRow : keyValueRows) {
                                    View[] row = (View[]) keyValueRow;
                                    if (row[2].getId() == focusedView.getId()) {
                                        editTextFocus = (EditText) focusedView;
                                    }
                                }
                            }
                        }
                        String reply = selectedList.get(position).getValue();
                        editTextFocus.getText().insert(editTextFocus.getSelectionStart(), reply);
                        tagsDialog.cancel();

                        // Add Analytics feature
                        Bundle params = new Bundle();
                        params.putString("content_type", "tag_selected");
                        mFirebaseAnalytics.logEvent("tag_selected", params);
                    }
                });

                Bundle params = new Bundle();
                params.putString("content_type", "tag_chooser");
                mFirebaseAnalytics.logEvent("tag_chooser", params);
            }
        });

        patternMatchingRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (welcomeMessageRadioBtn.isChecked()) {
                    receivedMessageInput.setEnabled(false);

                    String welcomeString = "%" + getResources().getString(R.string.welcome_message) + "%";
                    receivedMessageInput.setHint(welcomeString.replace(" ","_"));
                    receivedMessageInput.setError(null);
                } else {
                    receivedMessageInput.setEnabled(true);
                    receivedMessageInput.setHint(getResources().getString(R.string.received_message_hint));
                }
            }
        });

        dialogflowCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setDialogflowMode(isChecked);
            }
        });

        taskerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setTaskerMode(isChecked);
            }
        });
        gptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setGptMode(isChecked);
            }
        });
        webhookCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setWebhookMode(isChecked);
            }
        });

        final boolean ruleEnabled = enabled;
        // Add button click action listener
        addFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String receivedMessageString = receivedMessageInput.getText().toString().trim();
                try {
                    // Strip NUL and invisible control characters
                    receivedMessageString = receivedMessageString.replaceAll("\u0000", "");
                    receivedMessageString = controlCharPattern.matcher(receivedMessageString).replaceAll("");
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                String replyMessageString = bodyInput.getText().toString().trim();
                String specificContactstext = specificContactsInput.getText().toString().trim();
                String ignoredContactstext = ignoredContactsInput.getText().toString().trim();
                String replyDelaytext = replyDelayMinInput.getText().toString().replaceFirst("^0+(?!$)", "");
                String replyDelaytextMax = replyDelayMaxInput.getText().toString().replaceFirst("^0+(?!$)", "");
                String multipleReplyDelaytext = multipleReplyDelayMinInput.getText().toString().replaceFirst("^0+(?!$)", "");
                String multipleReplyDelayMaxtext = multipleReplyDelayMaxInput.getText().toString().replaceFirst("^0+(?!$)", "");
                boolean specificTimesEnabled = specificTimesBox.isChecked();
                String mondayText = monInput.getText().toString().trim();
                String tuesdayText = tueInput.getText().toString().trim();
                String wednesdayText = wedInput.getText().toString().trim();
                String thursdayText = thuInput.getText().toString().trim();
                String fridayText = friInput.getText().toString().trim();
                String saturdayText = satInput.getText().toString().trim();
                String sundayText = sunInput.getText().toString().trim();
                boolean screenOff = screenOffBox.isChecked();
                boolean charging = chargingBox.isChecked();
                boolean silent = silentBox.isChecked();
                boolean doNotDisturb = doNotDisturbBox.isChecked();
                boolean carMode = carModeBox.isChecked();
                boolean prevRuleTimeoutBoolean = prevRuleTimeoutCheck.isChecked();
                String prevRuleTimeoutValue = prevRuleTimeoutSeconds.getText().toString().replaceFirst("^0+(?!$)", "").trim();
                boolean priorityNotification = priorityNotificationCheck.isChecked();
                boolean probabilityBoolean = probabilityCheck.isChecked();
                String probabilityValue = probabilityInput.getText().toString().trim();
                long pauseSpinnerValue = pauseSpinner.getSelectedItemId();
                String pauseType = "";
                if (pauseSpinnerValue == 0) {
                    pauseType = "seconds";
                } else if (pauseSpinnerValue == 1) {
                    pauseType = "minutes";
                } else if (pauseSpinnerValue == 2) {
                    pauseType = "hours";
                } else if (pauseSpinnerValue == 3) {
                    pauseType = "days";
                } else if (pauseSpinnerValue == 4) {
                    pauseType = "messages";
                }
                String pauseValueString = pauseValueInput.getText().toString();
                int pauseValue = 0;
                if (pauseValueString != null && !pauseValueString.isEmpty()) {
                    try {
                        pauseValue = Integer.parseInt(pauseValueString);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                if (replyDelaytextMax.isEmpty() || (!replyDelaytext.isEmpty() && parseIntOrZero(replyDelaytext) > parseIntOrZero(replyDelaytextMax))) {
                    replyDelaytextMax = replyDelaytext;
                }
                if (multipleReplyDelayMaxtext.isEmpty() || (!multipleReplyDelaytext.isEmpty() && parseIntOrZero(multipleReplyDelaytext) > parseIntOrZero(multipleReplyDelayMaxtext))) {
                    multipleReplyDelayMaxtext = multipleReplyDelaytext;
                }
                boolean error = false;
                if (receivedMessageString.equals("") && !welcomeMessageRadioBtn.isChecked()) {
                    receivedMessageInput.setError(getResources().getString(R.string.field_required));
                    receivedMessageInput.requestFocus();
                    error = true;
                } else if (!optionsShown && !isEditMode) {
                    showFeatureCards();
                }
                int goToRuleId = 0;
                if (goToRuleCheckbox.isChecked()) {
                    if (goToPreviousRuleRadio.isChecked()) {
                        goToRuleId = parentRuleId;
                    } else if (goToCustomRuleRadio.isChecked()) {
                        try {
                            goToRuleId = Integer.parseInt(goToCustomRuleInput.getText().toString());
                        } catch (NumberFormatException ignored) {
                            goToRuleId = parentRuleId;
                        }
                    }
                }
                String recipientsString = "b";
                if (contactsRadioBtn.isChecked()) {
                    // Contacts only
                    recipientsString = "c";
                } else if (groupsRadioBtn.isChecked()) {
                    // Groups only
                    recipientsString = "g";
                } else if (bothRadioBtn.isChecked()) {
                    // Both
                    recipientsString = "b";
                }
                String patternMatchingString = "none";
                if (normalPatternMatchingRadioBtn.isChecked()) {
                    // Normal pattern matching
                    receivedMessageString = receivedMessageString.toLowerCase();
                    patternMatchingString = "normal";
                } else if (similarityMatchRadioBtn.isChecked()) {
                    // Similarity match
                    patternMatchingString = "similar";
                } else if (expertPatternMatchingRadioBtn.isChecked()) {
                    // Expert pattern matching
                    patternMatchingString = "expert";
                } else if (welcomeMessageRadioBtn.isChecked()) {
                    // Welcome Message
                    receivedMessageString = "%" + getResources().getString(R.string.welcome_message) + "%";
                    receivedMessageString = receivedMessageString.replace(" ", "_");
                    patternMatchingString = "welcome";
                } else {
                    // Exact match
                    receivedMessageString = receivedMessageString.toLowerCase();
                }
                String multipleRepliesString = "single";
                if (allRepliesRadio.isChecked()) {
                    multipleRepliesString = "all";
                } else if (randomReplyRadio.isChecked()) {
                    multipleRepliesString = "random";
                }
                if (gptCheckBox.isChecked()) {
                    String apiKey = gptApiKeyInput.getText().toString();
                    apiKey = apiKey.replace("\n", "").replace("\r", "").replace("\t", "").replace("\u00A0", "").trim();
                    String gptModel = gptModelInput.getText().toString().trim();
                    String violationReply = gptViolationReplyInput.getText().toString().trim();
                    String prefixAnswer = gptPrefixReplyInput.getText().toString();
                    String maxTokens = gptMaxTokensInput.getText().toString().trim();
                    String temperature = gptTemperatureInput.getText().toString().trim();
                    String topP = gptTopPInput.getText().toString().trim();
                    String stopSequence = gptStopSequencesInput.getText().toString().trim();
                    String presencePenalty = gptPresencePenaltyInput.getText().toString().trim();
                    String frequencyPenalty = gptFrequencyPenaltyInput.getText().toString().trim();
                    String errorReply = gptErrorReplyInput.getText().toString().trim();

                    boolean error2 = false;
                    if (replyMessageString.isEmpty()) {
                        bodyInput.setError(getString(R.string.field_required));
                        error2 = true;
                    }
                    if (apiKey.isEmpty()) {
                        gptApiKeyInput.setError(getString(R.string.field_required));
                        error2 = true;
                    }
                    if (gptModel.isEmpty()) {
                        gptModelInput.setError(getString(R.string.field_required));
                        error2 = true;
                    }
                    if (violationReply.isEmpty()) {
                        violationReply = "###";
                    }
                    if (errorReply.isEmpty()) {
                        errorReply = "###";
                    }

                    if (error2) {
                        if (!isPremium) {
                            scrollView.smoothScrollTo(0, getPremiumBtn.getTop());
                        } else {
                            scrollView.smoothScrollTo(0, cardView.getTop());
                        }

                        return;
                    }

                    // Remember the API key
                    preferencesEditor.putString("last_gpt_key", apiKey);
                    preferencesEditor.apply();

                    replyMessageString = replyMessageString
                            + "<#>" + apiKey
                            + "<#>" + gptModel
                            + "<#>" + violationReply
                            + "<#>" + prefixAnswer
                            + "<#>" + maxTokens
                            + "<#>" + temperature
                            + "<#>" + topP
                            + "<#>" + stopSequence
                            + "<#>" + presencePenalty
                            + "<#>" + frequencyPenalty
                            + "<#>" + errorReply;
                    multipleRepliesString = "gpt3";

                } else if (dialogflowCheck.isChecked()) {
                    if (dialogflowFileName.isEmpty()) {
                        chooseJsonButton.setError("");
                        if (!isPremium) {
                            scrollView.smoothScrollTo(0, getPremiumBtn.getTop());
                        } else {
                            scrollView.smoothScrollTo(0, cardView.getTop());
                        }

                        return;
                    }
                    String languageString = language.getText().toString();
                    if (!languageString.isEmpty()) {
                        languageString = "///" + languageString;
                    }
                    replyMessageString = dialogflowFileName + languageString;
                    if (dialogflowBeta.isChecked()) {
                        replyMessageString += "[beta]";
                    }
                    multipleRepliesString = "dialogflow2";
                } else if (webhookCheckBox.isChecked()) {

                    replyMessageString = webhookUrl.getText().toString().trim();
                    String webhookAuthUserString = webhookAuthUser.getText().toString().trim();
                    String webhookAuthPWString = webhookAuthPw.getText().toString().trim();

                    if (replyMessageString.isEmpty() || !URLUtil.isValidUrl(replyMessageString)) {
                        webhookUrl.setError(getResources().getString(R.string.url_not_valid));
                        webhookUrl.requestFocus();

                        if (!isPremium) {
                            scrollView.smoothScrollTo(0, getPremiumBtn.getTop());
                        } else {
                            scrollView.smoothScrollTo(0, cardView.getTop());
                        }

                        return;
                    }

                    if (!webhookAuthUserString.isEmpty() && !webhookAuthPWString.isEmpty()) {
                        replyMessageString += "<#>" + webhookAuthUserString + "<#>" + webhookAuthPWString;
                    }

                    for (Object keyValueRow : keyValueRows) {
                        View[] row = (View[]) keyValueRow;
                        String keyString = ((EditText) row[1]).getText().toString().trim();
                        String valueString = ((EditText) row[2]).getText().toString().trim();

                        if (keyString.isEmpty()) {
                            continue;
                        }

                        replyMessageString += "<##>" + keyString;
                        if (!valueString.isEmpty()) {
                            replyMessageString += "<#>" + valueString;
                        }
                    }
                    multipleRepliesString = "webhook";
                } else {
                    for (int i = 0; i < replyFields.size(); i++) {
                        String otherReplyMessageString = ((EditText) replyFields.get(i)).getText().toString().trim();
                        if (!otherReplyMessageString.equals("")) {
                            if (!replyMessageString.equals("")) {
                                replyMessageString += "<#>";
                            }
                            replyMessageString += otherReplyMessageString;
                        }
                    }
                }
                if (taskerCheckBox.isChecked()) {
                    multipleRepliesString = "tasker";
                }
                if (replyMessageString.equals("")) {
                    if (bodyInput.hasFocus()) {
                        bodyInput.setError(getResources().getString(R.string.field_required));
                    } else {
                        if (error == false) {
                            bodyInput.requestFocus();
                            if (!isPremium) {
                                scrollView.smoothScrollTo(0, getPremiumBtn.getTop());
                            } else {
                                scrollView.smoothScrollTo(0, cardView.getTop());
                            }
                        }
                        if (!hasAddedRule) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null && getCurrentFocus() != null)
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                }
                // Limit Rule to 25 messages if "Send all" used
                Pattern pattern = Pattern.compile("<#>");
                final Matcher matcher = pattern.matcher(replyMessageString);
                int matches = 0;
                while (matcher.find()) {
                    matches++;
                }
                if (!replyMessageString.equals("") && !receivedMessageString.equals("")) {
                    if (!allRepliesRadio.isChecked() | (allRepliesRadio.isChecked() && matches < 25)) {
                        ContentValues cv = new ContentValues();
                        cv.put("received_message", receivedMessageString);
                        cv.put("reply_message", replyMessageString);
                        cv.put("recipients", recipientsString);
                        cv.put("contacts", specificContactstext);
                        cv.put("ignored_contacts", ignoredContactstext);
                        cv.put("reply_delay", replyDelaytext);
                        cv.put("reply_delay_max", replyDelaytextMax);
                        cv.put("multiple_reply_delay", multipleReplyDelaytext);
                        cv.put("multiple_reply_delay_max", multipleReplyDelayMaxtext);
                        cv.put("pattern_matching", patternMatchingString);
                        cv.put("multiple_replies", multipleRepliesString);
                        cv.put("specific_times", specificTimesEnabled);
                        cv.put("monday", mondayText);
                        cv.put("tuesday", tuesdayText);
                        cv.put("wednesday", wednesdayText);
                        cv.put("thursday", thursdayText);
                        cv.put("friday", fridayText);
                        cv.put("saturday", saturdayText);
                        cv.put("sunday", sundayText);
                        if (screenOff) {
                            cv.put("req_screen_off", 1);
                        } else {
                            cv.putNull("req_screen_off");
                        }
                        if (charging) {
                            cv.put("req_charging", 1);
                        } else {
                            cv.putNull("req_charging");
                        }
                        if (silent) {
                            cv.put("req_silent", 1);
                        } else {
                            cv.putNull("req_silent");
                        }
                        if (doNotDisturb) {
                            cv.put("req_do_not_disturb", 1);
                        } else {
                            cv.putNull("req_do_not_disturb");
                        }
                        if (carMode) {
                            cv.put("req_car_mode", 1);
                        } else {
                            cv.putNull("req_car_mode");
                        }
                        if (prevRuleTimeoutBoolean && !prevRuleTimeoutValue.isEmpty() && !prevRuleTimeoutValue.equals("0")) {
                            cv.put("prev_rule_timeout", prevRuleTimeoutValue);
                        } else {
                            cv.putNull("prev_rule_timeout");
                        }
                        if (priorityNotification) {
                            cv.put("priority_alert", 1);
                        } else {
                            cv.putNull("priority_alert");
                        }
                        double probability = 1.0;
                        if (probabilityBoolean && !probabilityValue.isEmpty()) {
                            probability = Double.parseDouble("0." + probabilityValue);
                            if (probability > 0.0 && probability < 1.0) {
                                cv.put("probability", probability);
                            } else {
                                cv.putNull("probability");
                            }
                        } else {
                            cv.putNull("probability");
                        }
                        cv.put("pause_type", pauseType);
                        cv.put("pause_value", pauseValue);
                        if ((showAd || isPremium) && (hasAddedRule || !remoteConfigManager.getBoolean("first_rule_free"))) {
                            cv.put("show_ad", 1);
                        }
                        if (parentRuleId != 0) {
                            cv.put("subrule_of", parentRuleId);
                        }
                        if (goToRuleId != 0) {
                            cv.put("go_to_rule", goToRuleId);
                        } else {
                            cv.putNull("go_to_rule");
                        }
                        if (!packageNames.isEmpty()) {
                            cv.put("package_names", packageNames);
                        } else {
                            cv.putNull("package_names");
                        }
                        if (!label.isEmpty()) {
                            cv.put("label", label);
                        } else {
                            cv.putNull("label");
                        }
                        //If update and not add
                        if (isEditMode) {
                            database.beginTransaction();
                            Intent returnIntent = null;
                            try {
                                String whereClause = "_id LIKE ?";
                                String[] whereArgs = new String[]{Integer.toString(ruleId)};
                                database.update("rules", cv, whereClause, whereArgs);
                                Log.d("Rule updated with ID:", Integer.toString(ruleId));
                                database.setTransactionSuccessful();
                                returnIntent = new Intent();
                                returnIntent.putExtra("position", Integer.toString(position));
                                returnIntent.putExtra("id", Integer.toString(ruleId));
                                returnIntent.putExtra("received_message", receivedMessageString);
                                returnIntent.putExtra("reply_message", replyMessageString);
                                returnIntent.putExtra("enabled", ruleEnabled);
                                returnIntent.putExtra("newRule", false);
                                returnIntent.putExtra("hasSubmenu", goToRuleId == 0 && adapter.getItemCount() > 0);
                                returnIntent.putExtra("label", label);
                                returnIntent.putExtra("multipleReplies", multipleRepliesString);
                                setResult(RESULT_OK, returnIntent);

                            } catch (Exception e) {
                                database.endTransaction();
                                Toast.makeText(getApplicationContext(), "Database error! Not enough disk space? Try again to update rule please.", Toast.LENGTH_LONG).show();
                                throw e;
                            }
                            database.endTransaction();
                        } else {
                            cv.put("disabled", !ruleEnabled);
                            Double maxOrderId;
                            String tableName = "rules";
                            String[] column = new String[]{"MAX(order_id2+0) AS max_order_id"};
                            String whereClause = null;
                            String groupBy = null;
                            String having = null;
                            String orderBy = "order_id2";
                            Integer.toString(ruleId);
                            Cursor cursor = database.query(tableName, column, whereClause, null, groupBy, having, orderBy);
                            cursor.moveToFirst();
                            maxOrderId = cursor.getDouble(cursor.getColumnIndexOrThrow("max_order_id"));
                            cursor.close();
                            Intent returnIntent = null;
                            Log.d("max_order_id", maxOrderId.toString());
                            cv.put("order_id2", (maxOrderId + 1));
                            database.beginTransaction();
                            try {
                                long rowId = database.insert("rules", null, cv);
                                Log.d("Rule added with ID:", Long.toString(rowId));
                                database.setTransactionSuccessful();
                                returnIntent = new Intent();
                                returnIntent.putExtra("id", Long.toString(rowId));
                                returnIntent.putExtra("received_message", receivedMessageString);
                                returnIntent.putExtra("reply_message", replyMessageString);
                                returnIntent.putExtra("enabled", ruleEnabled);
                                returnIntent.putExtra("newRule", true);
                                returnIntent.putExtra("is_first_rule", !hasAddedRule);
                                returnIntent.putExtra("hasSubmenu", goToRuleId == 0 && adapter.getItemCount() > 0);
                                returnIntent.putExtra("label", label);
                                returnIntent.putExtra("multipleReplies", multipleRepliesString);
                                setResult(RESULT_OK, returnIntent);

                            } catch (Exception e) {
                                database.endTransaction();
                                Toast.makeText(getApplicationContext(), "Database error! Not enough disk space? Try again to add rule please.", Toast.LENGTH_LONG).show();
                                throw e;
                            }
                            database.endTransaction();

                            // Add Analytics feature
                            Bundle params = new Bundle();
                            String patternType = patternMatchingString;
                            if (receivedMessageString.equals("*") && (patternMatchingString.equals("none") || patternMatchingString.equals("normal"))) {
                                patternType = "all";
                            }
                            params.putString("content_type", "feature_pattern_" + patternType);
                            mFirebaseAnalytics.logEvent("feature_pattern_" + patternType, params);

                            params = new Bundle();
                            params.putString("content_type", "feature_multiple_" + multipleRepliesString);
                            mFirebaseAnalytics.logEvent("feature_multiple_" + multipleRepliesString, params);

                            if (!multipleReplyDelaytext.isEmpty() || !multipleReplyDelayMaxtext.isEmpty()) {
                                params = new Bundle();
                                params.putString("content_type", "feature_delay_multiple");
                                mFirebaseAnalytics.logEvent("feature_delay_multiple", params);
                            }

                            if (!replyDelaytext.isEmpty() || !replyDelaytextMax.isEmpty()) {
                                params = new Bundle();
                                params.putString("content_type", "feature_delay");
                                mFirebaseAnalytics.logEvent("feature_delay", params);
                            }

                            params = new Bundle();
                            params.putString("content_type", "feature_recipients_" + recipientsString);
                            mFirebaseAnalytics.logEvent("feature_recipients_" + recipientsString, params);

                            if (!specificContactstext.isEmpty()) {
                                params = new Bundle();
                                params.putString("content_type", "feature_specific_contacts");
                                mFirebaseAnalytics.logEvent("feature_specific_contacts", params);
                            }

                            if (!ignoredContactstext.isEmpty()) {
                                params = new Bundle();
                                params.putString("content_type", "feature_ignored_contacts");
                                mFirebaseAnalytics.logEvent("feature_ignored_contacts", params);
                            }

                            if (specificTimesEnabled) {
                                params = new Bundle();
                                params.putString("content_type", "feature_times");
                                mFirebaseAnalytics.logEvent("feature_times", params);
                            }

                            if (screenOff) {
                                params = new Bundle();
                                params.putString("content_type", "feature_req_screen_off");
                                mFirebaseAnalytics.logEvent("feature_req_screen_off", params);
                            }

                            if (charging) {
                                params = new Bundle();
                                params.putString("content_type", "feature_req_charging");
                                mFirebaseAnalytics.logEvent("feature_req_charging", params);
                            }

                            if (silent) {
                                params = new Bundle();
                                params.putString("content_type", "feature_req_silent");
                                mFirebaseAnalytics.logEvent("feature_req_silent", params);
                            }

                            if (doNotDisturb) {
                                params = new Bundle();
                                params.putString("content_type", "feature_req_do_not_disturb");
                                mFirebaseAnalytics.logEvent("feature_req_do_not_disturb", params);
                            }

                            if (carMode) {
                                params = new Bundle();
                                params.putString("content_type", "feature_req_car_mode");
                                mFirebaseAnalytics.logEvent("feature_req_car_mode", params);
                            }

                            if (prevRuleTimeoutBoolean && !prevRuleTimeoutValue.isEmpty() && !prevRuleTimeoutValue.equals("0")) {
                                params = new Bundle();
                                params.putString("content_type", "feature_prev_rule_timeout");
                                mFirebaseAnalytics.logEvent("feature_prev_rule_timeout", params);
                            }

                            if (probabilityBoolean && probability < 1.0 && probability > 0) {
                                params = new Bundle();
                                params.putString("content_type", "feature_probability");
                                mFirebaseAnalytics.logEvent("feature_probability", params);
                            }

                            if (priorityNotification) {
                                params = new Bundle();
                                params.putString("content_type", "feature_priority_notification");
                                mFirebaseAnalytics.logEvent("feature_priority_notification", params);
                            }

                            if (pauseValue != 0) {
                                params = new Bundle();
                                params.putString("content_type", "feature_pause_for");
                                mFirebaseAnalytics.logEvent("feature_pause_for", params);
                            }

                            if (!label.isEmpty()) {
                                params = new Bundle();
                                params.putString("content_type", "feature_label");
                                mFirebaseAnalytics.logEvent("feature_label", params);
                            }
                        }

                        finish();
                    } else {
                        Snackbar snackbar = Snackbar.make(addFab, getResources().getString(R.string.too_many), Snackbar.LENGTH_SHORT);
                        snackbar.setGestureInsetBottomIgnored(true);
                        snackbar.show();
                    }
                }
            }
        });
    }

/*
 * Runs the screen for editing one auto-reply rule. Its options menu opens dialogs for labelling,
 * choosing which app entries the rule targets, exporting, deleting or duplicating the rule, and
 * opens reply history or the upgrade screen. Fields carry state between these handlers: label,
 * packageNames, ruleId and position are read back when a dialog closes or when a delete result
 * goes to the caller. Lifecycle methods work in pairs: onResume registers the free-replies
 * receiver and refreshes the delay from preferences, onPause unregisters it and hides the
 * keyboard, and onDestroy releases the helper, billing and animator. findSkuDetails searches a
 * product list held in a static field.
 */
/**
 * Implements BillingListener and RuleListener, so billing and list-adapter callbacks arrive on
 * this activity. The methods shown reach billing only through billingClient, purchaseState and
 * contactList.
 */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_rule, menu);
        // Kept in optionsMenu so the duplicate handler can hide items later, outside this
        // callback.
        optionsMenu = menu;isPro = true;
        // Whether the pro item shows depends on isPremium as it stands 200 ms after the menu is
        // built, not at build time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isPremium) {
                    MenuItem proItem = menu.findItem(R.id.action_go_pro);
                    proItem.setVisible(true);
                }
            }
        }, 200);
        // These five items apply only to an existing rule. They appear only if isEditMode
        // is already true when the menu is created.
        if (isEditMode) {
            menu.findItem(R.id.duplicate).setVisible(true);
            menu.findItem(R.id.export_stats).setVisible(true);
            menu.findItem(R.id.export_rule).setVisible(true);
            menu.findItem(R.id.reply_history).setVisible(true);
            menu.findItem(R.id.delete_rule).setVisible(true);
        }
        menu.findItem(R.id.specific_versions).setVisible(true);
        menu.findItem(R.id.add_label).setVisible(true); MenuItem goProItem = menu.findItem(R.id.action_go_pro);
        // A menu item with a custom action view does not send its clicks to onOptionsItemSelected
        // by itself, so the click is routed there by hand. The go-pro item must have an action
        // view, or getActionView() returns null and this line throws.
        goProItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(goProItem);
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
            mFirebaseAnalytics.logEvent("go_pro_rules", bundle);
            return true;
        } else if (id == R.id.duplicate) {
            // Turns the screen into an unsaved copy: it clears the flag, hides the rule-specific
            // items, resets the title, empties both lists and refreshes the adapter. ruleId, label
            // and packageNames keep their values. The id leaves the intent, so a screen rebuilt
            // from it (after a rotation) stays a copy and does not save over the original.
            isEditMode = false; optionsMenu.findItem(R.id.duplicate).setVisible(false);
            getIntent().removeExtra("id");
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
            mFirebaseAnalytics.logEvent("duplicate_rule", bundle);
            return true;
        }
        else if (id == R.id.add_label) {
            final View focusedView = this.getCurrentFocus();
            if (focusedView != null) {
                focusedView.clearFocus();
            }

            final ContextThemeWrapper context = new ContextThemeWrapper(this, R.style.MaterialAlertDialog);
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context);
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
                stringSet = new HashSet<>(Objects.requireNonNull(preferences.getStringSet("package_name_set", new HashSet<String>())));
            } catch (Exception ex) {
                stringSet = new HashSet<> ();
                ex.printStackTrace();
            }

            // Example: packageNames "com.a@2, com.b" splits on commas into "com.a@2" and "
            // com.b", which are stripped to "com.a@2" and "com.b". Both join the choices even if
            // they are not in the saved set, and both start checked. An empty packageNames adds
            // nothing.
            String[] stringArray = StringUtils.split(packageNames, ',');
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
            // selections is indexed like array. Each entry from packageNames checks every
            // position whose raw value matches it.
            final boolean[] selections = new boolean[stringSet.size()];
            for (String key : flatList) {
                for (int i = 0; i < array.length; i++) {
                    if (array[i].equals(key)) {
                        selections[i] = true;
                    }
                }
            }

            new MaterialAlertDialogBuilder(themeWrapper)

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
                            // OK rebuilds packageNames from the checked raw entries, joined by
                            // commas with no spaces, in the set's iteration order, for example
                            // "com.a@2,com.b". With nothing checked it becomes empty. Cancel
                            // leaves it unchanged.
                            boolean hasSelected = false;
                            StringBuilder packageNamesBuilder = new StringBuilder();
                            for (int i = 0; i < array.length; i++) {
                                if (selections[i]) {
                                    if (hasSelected) packageNamesBuilder.append(",");
                                    packageNamesBuilder.append(array[i]);
                                    hasSelected = true;
                                }
                            }
                            packageNames = packageNamesBuilder.toString();
                            dialog.cancel();
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "specific_version_rule");
                            mFirebaseAnalytics.logEvent("specific_version_rule", bundle);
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
            mFirebaseAnalytics.logEvent("reply_history_rule", bundle);
            return true;

        } else if (id == R.id.export_stats) {

            if (snackbar != null) {
                snackbar.dismiss();
            }

            new MaterialAlertDialogBuilder(themeWrapper)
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
                                mFirebaseAnalytics.logEvent("go_pro_rule_stats", bundle);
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
                snackbar.dismiss();
            }

            new MaterialAlertDialogBuilder(themeWrapper)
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

            new MaterialAlertDialogBuilder(themeWrapper)
                    .setTitle(getString(R.string.delete_rule))
                    .setMessage(getString(R.string.r_u_sure))
                    .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                            // After deleting through BackupUtils, returns RESULT_OK with both
                            // values as strings. For example, ruleId 7 and position 3 give "id" =
                            // "7" and "deletePosition" = "3". Then the screen finishes.
                            BackupUtils.deleteRule(database, ruleId);

                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "rule_deleted");
                            mFirebaseAnalytics.logEvent("rule_deleted", bundle);

                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("id", Integer.toString(ruleId));
                            returnIntent.putExtra("deletePosition", Integer.toString(position));
                            setResult(RESULT_OK, returnIntent);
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
            snackbar.dismiss();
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
        View focusedView = this.getCurrentFocus();
        if (focusedView != null) {
            focusedView.clearFocus();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both request codes are handled the same way, and the code is passed on so
        // openContactPicker knows which one was granted. An empty grantResults, which happens when
        // the request is interrupted, counts as denied and shows the toast.
        if (requestCode == PICK_CONTACTS || requestCode == PICK_IGNORED_CONTACTS) {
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
        long newDimnds = preferences.getLong("dmnds", 0);setDelay(newDimnds);
        // dragEnabled mirrors the "disable_swipe_to_delete" preference, defaulting to false, and
        // is re-read on each resume.
        dragEnabled = preferences.getBoolean("disable_swipe_to_delete", false);
    }

    public void releaseBilling() {
        // The null check covers a billing client that was never created.
        if (billingClient != null) billingClient.destroy(); 
    }

    /**
     * Linear search that logs each element and returns the first whose product id equals
     * productId. Returns null when contactList is null or empty, or when nothing matches.
     */
    public ProductDetails findSkuDetails(String productId) {
        if (contactList != null && contactList.size() > 0) {
            for (ProductDetails skuDetail : (List<ProductDetails>)contactList) {
                Log.i("RuleActivity", "Searching in sku: " + skuDetail);
                if (skuDetail.getProductId().equals(productId)) {
                    return skuDetail;
                }
            }
        }
        return null;
    }

    public boolean hasEntitlement() {
        // Delegates to billingManager, which must be set before this is called.
        return this.purchaseState.hasActiveSubscription();
    }

/*
 * Shows the subrules of one rule as a reorderable, swipe-to-delete list. loadRules reads every row
 * of the rules table whose subrule_of equals ruleId, sorted by order_id2, into two lists: rules,
 * which the adapter displays, and pendingItems, a shadow copy used to restore a swiped row. A
 * touch helper saves a drag to the database through BackupUtils.swapRuleOrder once the drag ends,
 * and removes a swiped row from the database only after its undo snackbar closes without undo.
 * Tapping a row opens another Rule screen for it. database, recyclerEmptyList, addFab,
 * addButtonIcon and mFirebaseAnalytics must be set before loadRules runs.
 */
/**
 * Passes itself to RuleListAdapter as the RuleListener, so the adapter reports row events back to
 * this screen.
 */
    public void loadRules() {
        String[] projection = {"_id","received_message","reply_message","label","disabled","go_to_rule","multiple_replies"};
        String selection = "subrule_of = ?";
        String[] selectionArgs = {Integer.toString(ruleId)};
        // A null orderBy would leave rows unsorted; order_id2 keeps the list in the order that
        // swapRuleOrder maintains.
        Cursor cursor = database.query("rules", projection, selection, selectionArgs, null, null, "order_id2");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    RuleItem r = new RuleItem();
                    r.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                    r.setReceivedMessage(cursor.getString(cursor.getColumnIndexOrThrow("received_message")));
                    r.setReplyMessage(cursor.getString(cursor.getColumnIndexOrThrow("reply_message")));
                    // The column stores disabled, so 0 means the rule is enabled.
                    r.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("disabled"))==0);
                    // A rule that jumps with go_to_rule is never marked as having subrules; the
                    // lookup runs only when go_to_rule is null.
                    r.setHasSubmenu(cursor.isNull(cursor.getColumnIndexOrThrow("go_to_rule")) && JsonFileReader.isReferenced(database, cursor.getInt(cursor.getColumnIndexOrThrow("_id"))));
                    r.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("label")));
                    r.setMultipleReplies(cursor.getString(cursor.getColumnIndexOrThrow("multiple_replies")));
                    rules.add(r);
                    // Both lists get the same instance, so later edits to an item show in both
                    // lists.
                    pendingItems.add(r);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // By default rows drag up or down and swipe left only.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT){
            private int fromPosition = -1;
            private int toPosition = -1;

            // With dragEnabled the swipe flags are 0, so a left swipe cannot delete while
            // reordering.
            @Override  public int getMovementFlags(@NonNull final RecyclerView recyclerView, @NonNull final RecyclerView.ViewHolder viewHolder) {
                if (dragEnabled)
                    return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                return super.getMovementFlags(recyclerView, viewHolder);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Long press never starts a drag; a drag begins only when startDrag is called on
                // itemTouchHelper.
                return false;
            }

            // Moves the row on screen only; the lists keep their order until the drag ends, and
            // toPosition keeps the last target reached.
            @Override public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                toPosition=target.getAdapterPosition();
                adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());

                return true; // true if moved, false otherwise
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                switch (actionState) {
                    // Example: with rules [A,B,C,D], dragging B from 1 to 3 gives replaced D; B is
                    // removed, giving [A,C,D], then inserted at 3, giving [A,C,D,B]; the ids of B
                    // and D then go to swapRuleOrder.
                    case ItemTouchHelper.ACTION_STATE_IDLE:
                        // drag finished: persist the new order
                        if (fromPosition != -1 && toPosition != -1 && fromPosition != toPosition) {
                            // Dismissing an open undo snackbar makes that pending deletion
                            // final, but only later, so pendingItems is copied from rules.
                            if (snackbar != null) snackbar.dismiss();
                            RuleItem replaced = rules.get(toPosition);
                            RuleItem item = rules.get(fromPosition);
                            rules.remove(item);
                            rules.add(toPosition, item);
                            pendingItems.clear();
                            pendingItems.addAll(rules);
                            try {
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            int orderId = item.getId();
                            int replacedOrderId = replaced.getId();
                            try {
                                BackupUtils.swapRuleOrder(database, orderId, replacedOrderId);
                                Log.d("RuleActivity", "rule dragged from: " + fromPosition + " to: " + toPosition);
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "rule_dragged");
                                mFirebaseAnalytics.logEvent("rule_dragged", bundle);
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                                rules.clear();
                                pendingItems.clear();
                                loadRules();
                            }
                        }
                        // Reset so a tap or a drag that goes nowhere does not reuse the last
                        // drag's positions.
                        fromPosition = -1;
                        toPosition = -1;
                        break;
                    case ItemTouchHelper.ACTION_STATE_DRAG:
                        // Position when the drag starts; it is read back when the state returns to
                        // idle.
                        fromPosition = viewHolder.getAdapterPosition();
                        break;
                }
            }

            @Override public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                final int position = viewHolder.getAdapterPosition();
                // Only view type 0 can be deleted; any other row is redrawn in place, which undoes
                // the swipe.
                if (viewHolder.getItemViewType()==0) {

                    final RuleItem item = rules.get(position);
                    final int id = item.getId();
                    // Removed from rules only; pendingItems keeps the item at its old index for
                    // undo.
                    rules.remove(position);
                    adapter.notifyItemRemoved(position);
                    // Rebinds the rows from the gap to the end, since their positions all moved
                    // down by one.
                    adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                    if (snackbar!=null) snackbar.dismiss();
                    // Once the last row is gone, the soft keyboard is hidden if a view has focus.
                    if (rules.size()==0) {
                        View view = getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                        }
                    }

                    // the rule is only deleted from the database once the undo snackbar goes away without undo
                    snackbar = Snackbar.make(addFab, getResources().getString(R.string.rule_deleted), 6000).setGestureInsetBottomIgnored(true).addCallback(new Snackbar.Callback() {
                            @Override public void onShown(Snackbar sb) {}

                            // DISMISS_EVENT_ACTION means undo: rules is rebuilt from pendingItems,
                            // which still holds the item. Any other close makes the deletion final
                            // in the database and in pendingItems. A new snackbar replacing this
                            // one sends DISMISS_EVENT_CONSECUTIVE, so the earlier deletion is
                            // saved first.
                            @Override public void onDismissed(Snackbar transientBottomBar, int event) {
                                switch (event) {
                                    case DISMISS_EVENT_ACTION:
                                        rules.clear();
                                        rules.addAll(pendingItems);
                                        adapter.notifyItemInserted(position);
                                        adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                                        // Restored rows at either end may be off screen, so the
                                        // list scrolls to them.
                                        if (position==0 || position==rules.size()-1) recyclerEmptyList.scrollToPosition(position);
                                        Bundle bundle = new Bundle();
                                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "subrule_deleted_undo");
                                        mFirebaseAnalytics.logEvent("subrule_deleted_undo", bundle);
                                        break;
                                    case DISMISS_EVENT_MANUAL:
                                    case DISMISS_EVENT_CONSECUTIVE:
                                    case DISMISS_EVENT_SWIPE:
                                    case DISMISS_EVENT_TIMEOUT:
                                        pendingItems.remove(item);
                                        BackupUtils.deleteRule(database, id);
                                        Bundle bundle2 = new Bundle();
                                        bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "subrule_deleted");
                                        mFirebaseAnalytics.logEvent("subrule_deleted", bundle2);
                                        break;
                                }
                            }
                        })
                        .setAction(getResources().getString(R.string.undo), new View.OnClickListener() {
                        // Empty on purpose: tapping the action dismisses the snackbar with
                        // DISMISS_EVENT_ACTION, and onDismissed then does the restore.
                        @Override public void onClick(View view) {}
                        });
                    snackbar.show();
                } else adapter.notifyItemChanged(position);
            }
        };

        itemTouchHelper = new ItemTouchHelper(callback);
        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.getApplicationContext());
        // The adapter shares the rules list, so every change to rules above shows up once it is
        // notified.
        adapter = new RuleListAdapter(this, rules, this);
        adapter.notifyDataSetChanged();
        adapter.setClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                try {
                    // A position from a stale tap may be past the end of rules; that tap is
                    // ignored.
                    if (rules.size()<=position) return;
                    // Item clicks and the add icon are turned off before the child screen starts,
                    // so a second tap does not open another one.
                    adapter.setClickEnabled(false);
                    addButtonIcon.setEnabled(false);
                    Intent intent = new Intent(getApplicationContext(), Rule.class);
                    intent.putExtra("position", position);
                    intent.putExtra("id", rules.get(position).getId());
                    intent.putExtra("ref_rule", ruleId);
                    intent.putExtra("premiumCache", isPremium);
                    // Opens this same screen for the tapped row with request code 2, passing its
                    // position, its id and this screen's ruleId as the parent.
                    startActivityForResult(intent, 2);
                } catch (Exception ignored) {}
            }
        });
        recyclerEmptyList.setHasFixedSize(false);
        recyclerEmptyList.setLayoutManager(mLayoutManager);
        recyclerEmptyList.setAdapter(adapter);
        // Attaching the helper turns on the drag and swipe handling defined in the callback above.
        itemTouchHelper.attachToRecyclerView(recyclerEmptyList);
    }

}
