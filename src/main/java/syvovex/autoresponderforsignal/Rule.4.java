package syvovex.autoresponderforsignal;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.adapters.RuleListAdapter;
import app.adapters.RuleListener;
import app.adapters.TextArrayAdapter;
import app.billing.BillingListener;
import app.billing.BillingManager;
import app.billing.PurchaseState;
import database.DatabaseHelper;
import dialog.ThemedDialogBuilder;
import app.rules.ActionOption;
import app.selterix.AppUtils;
import app.selterix.AutoResponderUtils;
import app.selterix.SelteRixDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class Rule extends AppCompatActivity implements BillingListener, RuleListener {

    public static final int PICK_CONTACTS = 6312;
    public static final int PICK_IGNORED_CONTACTS = 6313;

    private static final Pattern controlCharPattern = Pattern.compile(
            "[\\p{Cc}\\p{Cf}\\p{Co}\\p{Cn}&&[^\\p{Space}\u200d\uFE0F]]"
    );

    private EmptyRecyclerView recyclerEmptyList;
    private RuleListAdapter adapter;

    EditText receivedMessageInput;
    EditText messageInput;
    EditText specificContactsInput;
    EditText ignoredContactsInput;
    EditText replyDelayMinInput;
    EditText replyDelayMaxInput;
    Button replyToAllButton;
    RadioButton contactsRadioBtn;
    RadioButton groupsRadioBtn;
    RadioButton bothRadioBtn;
    RadioButton exactMatchRadioBtn;
    RadioButton similarityMatchRadioBtn;
    RadioButton normalPatternMatchingRadioBtn;
    RadioButton expertPatternMatchingRadioBtn;
    RadioButton welcomeMessageRadioBtn;
    RadioGroup patternMatchingRadioGroup;
    Button addReplyBtn;
    Button removeReplyBtn;
    RadioButton singleReplyRadioBtn;
    RadioButton allRepliesRadioBtn;
    RadioButton randomRepliesRadioBtn;
    ViewGroup mContainerView;
    ImageButton noReplyBtn;
    ImageButton addTagsBtn;
    LinearLayout actionLayout;
    ConstraintLayout webhookSettingsLayout;
    ConstraintLayout gptSettingsLayout;
    EditText webhookUrl;
    EditText webhookAuthUser;
    EditText webhookAuthPw;
    TextView multipleRepliesText;
    CheckBox specificTimesBox;
    CheckBox prevRuleTimeoutCheck;
    EditText prevRuleTimeoutSeconds;
    TextInputLayout probabilityLayout;
    CheckBox probabilityCheck;
    EditText probabilityInput;
    CheckBox priorityNotificationCheck;
    CheckBox screenOffBox;
    CheckBox chargingBox;
    CheckBox silentBox;
    CheckBox doNotDisturbBox;
    CheckBox carModeBox;
    RelativeLayout timesLayout;
    EditText monInput;
    EditText tueInput;
    EditText wedInput;
    EditText thuInput;
    EditText friInput;
    EditText satInput;
    EditText sunInput;
    Button getPremiumBtn;
    Button tryForFreeBtn;
    CardView cardView;
    ConstraintLayout optionsLayout;
    CheckBox dialogflowCheckBox;
    CheckBox gptCheckBox;
    EditText gptApiKeyInput;
    EditText gptModelInput;
    EditText gptViolationReplyInput;
    EditText gptPrefixReplyInput;
    EditText gptMaxTokensInput;
    EditText gptTemperatureInput;
    EditText gptTopPInput;
    EditText gptStopSequencesInput;
    EditText gptPresencePenaltyInput;
    EditText gptFrequencyPenaltyInput;
    EditText gptErrorReplyInput;
    CheckBox webhookCheckBox;
    CheckBox taskerCheckBox;
    Button chooseJsonButton;
    ImageView dialogflowInfoImage;
    ImageView gptImage;
    ImageView webhookImage;
    ImageView taskerImage;
    RelativeLayout dialogflowLanguageLayout;
    CheckBox dialogflowBeta;
    ImageView dialogflowLanguageInfoImage;
    EditText language;
    Button facebookLike;
    Button instagram;
    Button telegram;
    Button whatsapp;
    Button viber;
    Spinner pauseSpinner;
    EditText pauseValue;
    CheckBox goToRuleCheckbox;
    RadioGroup goToRuleRadioGroup;
    RadioButton goToPreviousRuleRadio;
    RadioButton goToCustomRuleRadio;
    ImageView addSubruleIcon;
    EditText goToCustomRuleInput;
    FloatingActionButton addFab;
    EditText multipleReplyDelayMinInput;
    EditText multipleReplyDelayMaxInput;
    TextView multipleReplyDelayText;
    TextView replyMsgText;
    LinearLayout multipleReplyDelayLayout;
    ScrollView scrollView;
    Menu optionsMenu;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    DatabaseHelper databaseHelper;
    SQLiteDatabase database;
    SelteRixDialog selteRixHelper;
    String lastReplyDelayText;
    String lastMultipleReplyDelayText;

    private BillingManager billingManager;
    private PurchaseState purchaseState;
    private ContextThemeWrapper themeWrapper;

    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseRemoteConfig remoteConfigManager;

    private int position = 0;
    private int ruleId = 0;
    private boolean hasAddedRule;
    private boolean showcaseShown = false;
    private ValueAnimator animator;
    String dialogflowFileName = "";
    String packageNames = "";
    String labelText = "";
    boolean validationDone = false;
    List replyFields = new ArrayList();
    List keyValueRows = new ArrayList();
    int parentRuleId = 0;
    boolean goProMenuShown = false;
    boolean isEditMode = false;
    boolean showAd = false;
    boolean usesSpecialReplies = false;
    boolean isPremium = false;
    private VelocityTracker velocityTracker = null;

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

        if (Build.VERSION.SDK_INT >= 27) {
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
        messageInput = findViewById(R.id.reply_message);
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
        addReplyBtn = findViewById(R.id.add_reply);
        removeReplyBtn = findViewById(R.id.remove_reply);
        chooseJsonButton = findViewById(R.id.choose_json);
        singleReplyRadioBtn = findViewById(R.id.multiple_replies_single);
        allRepliesRadioBtn = findViewById(R.id.multiple_replies_all);
        randomRepliesRadioBtn = findViewById(R.id.multiple_replies_random);
        mContainerView = findViewById(R.id.reply_message_layout);
        noReplyBtn = findViewById(R.id.no_reply);
        addTagsBtn = findViewById(R.id.add_tags);
        actionLayout = findViewById(R.id.header_linearLayout);
        webhookSettingsLayout = findViewById(R.id.webhook_settings_layout);
        gptSettingsLayout = findViewById(R.id.gpt_settings_layout);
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
        dialogflowCheckBox = findViewById(R.id.dialogflow);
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
        replyMsgText = findViewById(R.id.reply_message_text);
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
        pauseValue = findViewById(R.id.pause_value);
        goToRuleCheckbox = findViewById(R.id.go_to_rule_checkbox);
        goToRuleRadioGroup = findViewById(R.id.go_to_rule_radio_group);
        goToPreviousRuleRadio = findViewById(R.id.go_to_previous);
        goToCustomRuleRadio = findViewById(R.id.go_to_custom);
        addSubruleIcon = findViewById(R.id.add_subrule);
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
                    imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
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
                        new ThemedDialogBuilder(themeWrapper)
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
                                new ThemedDialogBuilder(themeWrapper)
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
                            selteRixHelper.show2();
                            try {
                                ImageView crownImage = (ImageView) selteRixHelper.getDialog().findViewById(R.id.crown);
                                crownImage.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent i = new Intent(getApplicationContext(), Pro.class);
                                        startActivity(i);
                                        // Close keyboard
                                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                                Context.INPUT_METHOD_SERVICE);
                                        if (imm != null) {
                                            imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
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
                                        new ThemedDialogBuilder(themeWrapper)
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
                                    new ThemedDialogBuilder(themeWrapper)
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

        allRepliesRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                setProVisible(isChecked);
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
        billingManager = new BillingManager(this, purchaseListener);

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
        dialogflowInfoImage = findViewById(R.id.info_dialogflow);
        gptImage = findViewById(R.id.info_gpt);
        webhookImage = findViewById(R.id.info_webhook);
        taskerImage = findViewById(R.id.info_tasker);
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

        dialogflowInfoImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialogflowInfo();
            }
        });

        gptImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showChatGptInfo();
            }
        });

        webhookImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showWebhookDialog();
            }
        });

        taskerImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openTasker();
            }
        });

        infoSubmenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showSubmenuInfo();
            }
        });

        addSubruleIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isEditMode) {
                    addSubruleIcon.setEnabled(false);
                    adapter.setClickEnabled(false);
                    goToRuleCheckbox.setChecked(false);

                    Intent i = new Intent(getApplicationContext(), Rule.class);
                    i.putExtra("ref_rule", ruleId);
                    startActivityForResult(i, 1);
                } else {
                    addSubmenuSaveHint();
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

        addReplyBtn.setOnClickListener(new View.OnClickListener() {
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

                if (singleReplyRadioBtn.isChecked()) {
                    if (allRepliesRadioBtn.isEnabled()) {
                        allRepliesRadioBtn.setChecked(true);
                        setProVisible(true);
                    } else if (randomRepliesRadioBtn.isEnabled()) {
                        randomRepliesRadioBtn.setChecked(true);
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

        removeReplyBtn.setOnClickListener(new View.OnClickListener() {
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
        labelText = "";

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
            try {
                if (extras.containsKey("id")) {
                    isEditMode = true;

                    params = new Bundle();
                    params.putString("content_type", "rule_open_edit");
                    mFirebaseAnalytics.logEvent("rule_open_edit", params);

                    if (extras.containsKey("premiumCache") && extras.getBoolean("premiumCache")) {
                        getPremiumBtn.setVisibility(View.GONE);
                        tryForFreeBtn.setVisibility(View.GONE);
                        if (goProMenuShown) {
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
                    Cursor cursor = database.query("rules", column, whereClause, whereArgs, groupBy, having, orderBy);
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
                    labelText = cursor.isNull(cursor.getColumnIndexOrThrow("label")) ? "" : cursor.getString(cursor.getColumnIndexOrThrow("label"));
                    cursor.close();

                    // Set up text
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setSubtitle(labelText.isEmpty() ? null : labelText);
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
                        pauseValue.setText(String.valueOf(pauseValueNumber));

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
                            singleReplyRadioBtn.setChecked(true);
                            break;
                        case "all":
                            allRepliesRadioBtn.setChecked(true);
                            setProVisible(true);
                            break;
                        case "random":
                            randomRepliesRadioBtn.setChecked(true);
                            break;
                        case "dialogflow":
                            dialogflowCheckBox.setChecked(true);
                            setDialogflowMode(true);
                            usesSpecialReplies = true;
                            break;
                        case "dialogflow2":
                            dialogflowCheckBox.setChecked(true);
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
                            setPauseMode(true);
                            usesSpecialReplies = true;
                            break;
                        case "gpt3":
                            usesSpecialReplies = true;
                            break;
                    }

                    if (multipleReplies.equals("gpt3")) {
                        String[] gptPieces = StringUtils.splitByWholeSeparatorPreserveAllTokens(replyMessageText, "<#>");
                        messageInput.setText(gptPieces[0]);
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
                        setKeyValueMode(true);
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
                            messageInput.setText(replies[0]);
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
                        config.j(getResources().getColor(R.color.showcase_mask_color));
                        config.k(true);
                        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(Rule.this, "sc_create_rule_1");

                        if (sequence.c()) {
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
                                .j(findViewById(R.id.received_message_layout))
                                .g(getString(R.string.got_it).toUpperCase())
                                .c(getString(R.string.sc_received_message))
                                .d(200)
                                .f(true)
                                .b()
                                .i(getResources().getColor(R.color.showcase_mask_color))
                                .l()
                                .a());
                        sequence.addSequenceItem(new MaterialShowcaseView.Builder(Rule.this)
                                .j(replyToAllButton)
                                .g(getString(R.string.got_it).toUpperCase())
                                .c(getString(R.string.sc_all_button))
                                .d(500)
                                .f(true)
                                .b()
                                .i(getResources().getColor(R.color.showcase_mask_color))
                                .l()
                                .h(new IShowcaseListener() {
                                    @Override
                                    public void a(MaterialShowcaseView showcaseView) {}
                                    @Override
                                    public void b(MaterialShowcaseView showcaseView) {
                                        if (!isFinishing()) {
                                            showcaseShown = true;
                                        }
                                    }
                                })
                                .a());


                        sequence.i();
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
                            new ThemedDialogBuilder(themeWrapper)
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

        noReplyBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!gptCheckBox.isChecked()) {
                    messageInput.setText("###");
                    while (replyFields.size() > 0) {
                        mContainerView.removeView((View) replyFields.get(replyFields.size() - 1));
                        replyFields.remove(replyFields.size() - 1);
                    }

                    if (!taskerCheckBox.isChecked()) singleReplyRadioBtn.setChecked(true);

                    if (!preferences.getBoolean("dont_reply_alert", false)) {
                        LayoutInflater inflater = getLayoutInflater().cloneInContext(themeWrapper);
                        View view = inflater.inflate(R.layout.checkbox_alert, null);
                        TextView text = view.findViewById(R.id.alertText);
                        text.setText(getString(R.string.dont_reply_alert_message) + " autoresponder.ai/dont-reply");
                        CheckBox checkBox = view.findViewById(R.id.skip);
                        AlertDialog.Builder builder =
                                new ThemedDialogBuilder(themeWrapper)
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
                    messageInput.setText(getString(R.string.gpt_prompt_example));
                }
            }
        });

        addTagsBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final AlertDialog addMessageDialog =
                        new ThemedDialogBuilder(themeWrapper)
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

                addMessageDialog.show();
                ListView listView = addMessageDialog.findViewById(R.id.listView);
                ArrayList<ActionOption> selectedList = AutoResponderUtils.getReplacementTokens(Rule.this);

                Cursor cursor;
                String tableName = "answer_replacements";
                String[] keyColumn = new String[]{"name"};
                String groupBy = null;
                String having2 = null;
                String sortBy = "order_id" + " DESC";
                cursor = database.query(tableName, keyColumn, null, null, groupBy, having2, sortBy);
                ActionOption item = new ActionOption();
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String ruleString = "%" + cursor.getString(cursor.getColumnIndexOrThrow("name")) + "%";
                            item = new ActionOption();
                            item.setLabel(ruleString);
                            item.setValue(ruleString);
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
                        EditText editTextFocus = (EditText) findViewById(R.id.reply_message);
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
                        addMessageDialog.cancel();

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

        dialogflowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setDialogflowMode(isChecked);
            }
        });

        taskerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setPauseMode(isChecked);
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
                setKeyValueMode(isChecked);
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
                String replyMessageString = messageInput.getText().toString().trim();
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
                long delaySpinnerValue = pauseSpinner.getSelectedItemId();
                String pauseType = "";
                if (delaySpinnerValue == 0) {
                    pauseType = "seconds";
                } else if (delaySpinnerValue == 1) {
                    pauseType = "minutes";
                } else if (delaySpinnerValue == 2) {
                    pauseType = "hours";
                } else if (delaySpinnerValue == 3) {
                    pauseType = "days";
                } else if (delaySpinnerValue == 4) {
                    pauseType = "messages";
                }
                String delayValueString = pauseValue.getText().toString();
                int delayValueNumber = 0;
                if (delayValueString != null && !delayValueString.isEmpty()) {
                    try {
                        delayValueNumber = Integer.parseInt(delayValueString);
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
                } else if (!validationDone && !isEditMode) {
                    showFeatureCards();
                }
                int parentRuleShown = 0;
                if (goToRuleCheckbox.isChecked()) {
                    if (goToPreviousRuleRadio.isChecked()) {
                        parentRuleShown = parentRuleId;
                    } else if (goToCustomRuleRadio.isChecked()) {
                        try {
                            parentRuleShown = Integer.parseInt(goToCustomRuleInput.getText().toString());
                        } catch (NumberFormatException ignored) {
                            parentRuleShown = parentRuleId;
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
                if (allRepliesRadioBtn.isChecked()) {
                    multipleRepliesString = "all";
                } else if (randomRepliesRadioBtn.isChecked()) {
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
                        messageInput.setError(getString(R.string.field_required));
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

                } else if (dialogflowCheckBox.isChecked()) {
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
                    if (messageInput.hasFocus()) {
                        messageInput.setError(getResources().getString(R.string.field_required));
                    } else {
                        if (error == false) {
                            messageInput.requestFocus();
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
                    if (!allRepliesRadioBtn.isChecked() | (allRepliesRadioBtn.isChecked() && matches < 25)) {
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
                        cv.put("pause_value", delayValueNumber);
                        if ((showAd || isPremium) && (hasAddedRule || !remoteConfigManager.getBoolean("first_rule_free"))) {
                            cv.put("show_ad", 1);
                        }
                        if (parentRuleId != 0) {
                            cv.put("subrule_of", parentRuleId);
                        }
                        if (parentRuleShown != 0) {
                            cv.put("go_to_rule", parentRuleShown);
                        } else {
                            cv.putNull("go_to_rule");
                        }
                        if (!packageNames.isEmpty()) {
                            cv.put("package_names", packageNames);
                        } else {
                            cv.putNull("package_names");
                        }
                        if (!labelText.isEmpty()) {
                            cv.put("label", labelText);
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
                                returnIntent.putExtra("hasSubmenu", parentRuleShown == 0 && adapter.getItemCount() > 0);
                                returnIntent.putExtra("label", labelText);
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
                                returnIntent.putExtra("hasSubmenu", parentRuleShown == 0 && adapter.getItemCount() > 0);
                                returnIntent.putExtra("label", labelText);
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

                            if (delayValueNumber != 0) {
                                params = new Bundle();
                                params.putString("content_type", "feature_pause_for");
                                mFirebaseAnalytics.logEvent("feature_pause_for", params);
                            }

                            if (!labelText.isEmpty()) {
                                params = new Bundle();
                                params.putString("content_type", "feature_label");
                                mFirebaseAnalytics.logEvent("feature_label", params);
                            }
                        }

                        finish();
                    } else {
                        Snackbar snackbar = Snackbar.make(addFab, getResources().getString(R.string.too_many), Snackbar.LENGTH_SHORT);
                        snackbar.T(true);
                        snackbar.X();
                    }
                }
            }
        });
    }
}
