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
package syvovex.autoresponderforsignal;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;
import java.util.List;

import app.billing.BillingListener;
import app.selterix.SelteRixDialog;
import app.adapters.RuleListener;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class Rule extends AppCompatActivity implements BillingListener, RuleListener {
    /**
     * Each request code tags a document-creation result so the activity's result callback can tell
     * a stats export from a one-rule or an all-rules CSV export.
     */
    private final int STATS_EXPORT = 8153;
    private final int CSV_RULE_ALL = 8134;
    private final int CSV_RULE = 8133;
    private int counter = 0;
    /**
     * Read here only to build export file names.
     */
    private int ruleId = 0;
    private com.google.firebase.analytics.FirebaseAnalytics analytics2;
    /**
     * Every alert dialog in this class is built on this wrapper instead of the activity.
     */
    private ContextThemeWrapper themeWrapper;
    // ### fields from layout ###
    ScrollView scrollView;
    ConstraintLayout keyValuePanel, gptPanel;
    LinearLayout actionLayout;
    ViewGroup replyContainer;
    TextView labelView, statusView, multipleRepliesLabel;
    Spinner pauseSpinner;
    EditText emojiInput;
    EditText delayField;
    RadioButton patternMatchingRadio, expertMatchingRadio, radioButton, matchEndsRadio, firstRadio, allRepliesRadio;
    CheckBox dialogflowCheck, caseSensitiveCheckBox, enabledCheckBox, enableCheckBox, chargingCheck, enabledCheckBox2, silentCheck, doNotDisturbCheck, carModeCheck, notifyCheckBox, contactCheckBox, dayCheckBox;
    EditText messageField;
    Button addVariantButton, addReplyButton, tryFreeButton2, dialogflowButton, chooseJsonButton;
    ImageButton noReplyButton, addTagsButton;
    // GPT
    EditText apiKeyInput, gptViolationReplyInput, gptModelField, gptMaxTokensInput, gptTemperatureInput, candidatesField, gptPresencePenaltyInput, gptFrequencyPenaltyInput, gptErrorMessageInput, fridayInput, minField, maxField, exampleField, contactField, bodyInput;
    ImageView gptIcon, dialogflowIcon, arrowImage, dialogflowInfoIcon;
    RelativeLayout dialogflowLanguageLayout;
    CheckBox dialogflowBetaCheckBox;
    /**
     * Holds the reply text from the moment Dialogflow mode turns on, and is written back into
     * bodyInput when it turns off.
     */
    String lastReplyText = "";
    // ### non-layout fields ###
    List extraViews = new ArrayList<>();
    /**
     * Each entry is a View array in the fixed order row layout, key field, value field, so code
     * that reads the rows must use indexes 0, 1 and 2 in that order.
     */
    List keyValueRows = new ArrayList<>();
    SharedPreferences preferences;
    Menu optionsMenu;
    SelteRixDialog selteRixHelper;
    /**
     * exclusiveModeActive is true while one of the four exclusive reply modes is on.
     * gptPolicyAccepted, while false, brings up the GPT notice and lets the Tasker info dialog
     * show.
     */
    boolean isPro = false, gptPolicyAccepted = false, exclusiveModeActive = false;
    /**
     * Keeps watchLineLimit from stacking a second watcher on bodyInput.
     */
    private boolean lineLimitWatcherAdded = false;
    /**
     * Set only by enableAllOptions(false); while false, the line-limit watcher cuts replies to
     * three lines.
     */
    boolean isPremium = false;

    // ### Tasker reply mode ###
    private void setPauseMode(boolean e) {
        // not available while Dialogflow, webhook or GPT is active
        if (dialogflowCheck.isChecked() || caseSensitiveCheckBox.isChecked() || enableCheckBox.isChecked()) {
            // Unticking its own box rejects the switch and leaves every state field alone, so at
            // most one exclusive mode stays active.
            enabledCheckBox.setChecked(false);
            return;
        }
        exclusiveModeActive = e;
        // Turning the mode on disables firstRadio and matchEndsRadio; turning it off enables them
        // again.
        boolean enable = !e;
        firstRadio.setEnabled(enable);
        matchEndsRadio.setEnabled(enable);
        if (e) {
            // With Tasker reply turned on, gptPolicyAccepted false and emojiInput blank, the info
            // dialog is shown, emojiInput is preset to "25" and the spinner goes back to its first
            // entry. A value already in emojiInput is kept.
            if (!gptPolicyAccepted && emojiInput.getText().toString().trim().isEmpty()) {
                MaterialAlertDialogBuilder as = new MaterialAlertDialogBuilder(themeWrapper)
                        .setTitle(R.string.tasker_reply)
                        .setMessage(R.string.tasker_pause_value_info)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                as.show();
                emojiInput.setText("25");
                pauseSpinner.setSelection(0);
            }
            // Hides the Dialogflow, GPT and webhook controls so no second mode can be picked while
            // this one is on.
            dialogflowCheck.setVisibility(View.GONE);
            dialogflowInfoIcon.setVisibility(View.GONE);
            enableCheckBox.setVisibility(View.GONE);
            gptIcon.setVisibility(View.GONE);
            caseSensitiveCheckBox.setVisibility(View.GONE);
            dialogflowIcon.setVisibility(View.GONE);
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
            enableCheckBox.setVisibility(View.VISIBLE);
            gptIcon.setVisibility(View.VISIBLE);
            caseSensitiveCheckBox.setVisibility(View.VISIBLE);
            dialogflowIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enables every gated control and sets its plain label again. With init true, dialogflowButton
     * and enabledCheckBox are left untouched and nothing about premium state, the menu or the free
     * replies dialog changes; with init false all of these are handled too.
     */
    private void enableAllOptions(boolean init) {
        minField.setEnabled(true);
        minField.setHint(getResources().getString(R.string.min));
        maxField.setEnabled(true);
        maxField.setHint(getResources().getString(R.string.max));

        patternMatchingRadio.setEnabled(true);
        expertMatchingRadio.setEnabled(true);
        radioButton.setEnabled(true);
        patternMatchingRadio.setText(getResources().getString(R.string.pattern_matching));
        expertMatchingRadio.setText(getResources().getString(R.string.pattern_matching_expert));
        radioButton.setText(getResources().getString(R.string.welcome_message));

        // With no exclusive mode on, every reply choice comes back. Otherwise only the choices the
        // active mode allows are enabled, each check on its own: webhook and Dialogflow get
        // allRepliesRadio, GPT gets firstRadio (the same choices setGptMode leaves on), and Tasker
        // reply gets allRepliesRadio plus both add buttons.
        if (!exclusiveModeActive) {
            firstRadio.setEnabled(true);
            allRepliesRadio.setEnabled(true);
            matchEndsRadio.setEnabled(true);
            addReplyButton.setEnabled(true);
            addVariantButton.setEnabled(true);
        } else {
            // for unlocked modes
            if (caseSensitiveCheckBox.isChecked())
                allRepliesRadio.setEnabled(true);
            if (enableCheckBox.isChecked())
                firstRadio.setEnabled(true);
            if (dialogflowCheck.isChecked())
                allRepliesRadio.setEnabled(true);
            if (enabledCheckBox.isChecked()) {
                allRepliesRadio.setEnabled(true);
                addReplyButton.setEnabled(true);
                addVariantButton.setEnabled(true);
            }
        }
        multipleRepliesLabel.setText(getResources().getString(R.string.multiple_replies));
        enabledCheckBox2.setEnabled(true);
        enabledCheckBox2.setText(getResources().getString(R.string.specific_times_checkbox));
        notifyCheckBox.setEnabled(true);
        notifyCheckBox.setText(getResources().getString(R.string.prev_rule_timeout_checkbox));
        contactCheckBox.setEnabled(true);
        contactCheckBox.setText(getResources().getString(R.string.probability_checkbox));
        dayCheckBox.setEnabled(true);
        dayCheckBox.setText(getResources().getString(R.string.screen_off_checkbox));
        chargingCheck.setEnabled(true);
        chargingCheck.setText(getResources().getString(R.string.charging_checkbox));
        silentCheck.setEnabled(true);
        silentCheck.setText(getResources().getString(R.string.silent_checkbox));
        doNotDisturbCheck.setEnabled(true);
        doNotDisturbCheck.setText(getResources().getString(R.string.do_not_disturb_checkbox));
        carModeCheck.setEnabled(true);
        carModeCheck.setText(getResources().getString(R.string.car_mode_checkbox));

        // The init and non-init paths differ here: the button is hidden only on a non-init call,
        // while tryFreeButton2 is always hidden.
        if (!init)
            dialogflowButton.setVisibility(View.GONE);
        tryFreeButton2.setVisibility(View.GONE);

        dialogflowCheck.setEnabled(true);
        dialogflowCheck.setText(getResources().getString(R.string.dialogflow));
        // enabledCheckBox keeps its current state during init and is unlocked only on a later
        // call.
        if (!init) {
            enabledCheckBox.setEnabled(true);
            enabledCheckBox.setText(getResources().getString(R.string.tasker_reply));
        }
        enableCheckBox.setEnabled(true);
        enableCheckBox.setText(getResources().getString(R.string.gpt));
        caseSensitiveCheckBox.setEnabled(true);
        caseSensitiveCheckBox.setText(getResources().getString(R.string.webhook));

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
    private void setKeyValueMode(boolean enable) {
        // The same exclusivity guard, with caseSensitiveCheckBox as this mode's own box.
        if (dialogflowCheck.isChecked() || enableCheckBox.isChecked() || enabledCheckBox.isChecked()) {
            caseSensitiveCheckBox.setChecked(false);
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
        firstRadio.setEnabled(setEnable);
        matchEndsRadio.setEnabled(setEnable);
        addVariantButton.setEnabled(setEnable);
        addReplyButton.setEnabled(setEnable);

        if (enable) {
            // add fields when not exists
            if (keyValueRows.isEmpty())
                addEmptyKeyValueRow();
            // hide the other reply modes
            dialogflowCheck.setVisibility(View.GONE);
            dialogflowInfoIcon.setVisibility(View.GONE);
            enabledCheckBox.setVisibility(View.GONE);
            arrowImage.setVisibility(View.GONE);
            enableCheckBox.setVisibility(View.GONE);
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
            enabledCheckBox.setVisibility(View.VISIBLE);
            arrowImage.setVisibility(View.VISIBLE);
            enableCheckBox.setVisibility(View.VISIBLE);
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
        EditText replyField = new EditText(this);
        replyField.setHint(getResources().getString(R.string.value));
        replyField.setEms(6);
        // Plain single-line text with no suggestions; the value field's IME action is Done, which
        // ends input on the row.
        replyField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        replyField.setSingleLine(true);
        replyField.setMaxLines(1);
        replyField.setGravity(Gravity.CENTER);
        // A generated id is needed because next-focus links work only by id; the key field gets
        // none, since nothing points to it.
        replyField.setId(View.generateViewId());
        replyField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (value != null)
            replyField.setText(value);

        EditText triggerField = new EditText(this);
        triggerField.setHint(getResources().getString(R.string.key));
        triggerField.setEms(6);
        triggerField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        triggerField.setSingleLine(true);
        triggerField.setMaxLines(1);
        triggerField.setGravity(Gravity.CENTER);
        triggerField.setNextFocusDownId(replyField.getId());
        triggerField.setNextFocusForwardId(replyField.getId());
        if (key != null)
            triggerField.setText(key);

        LinearLayout subLayout = new LinearLayout(this);
        subLayout.setOrientation(LinearLayout.HORIZONTAL);
        subLayout.setWeightSum(2);
        // One params object with weight 1 is shared by both fields, and the row's weightSum is 2,
        // so key and value each take half the row width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        triggerField.setLayoutParams(params);
        replyField.setLayoutParams(params);
        subLayout.setLayoutParams(params);
        subLayout.addView(triggerField, params);
        subLayout.addView(replyField, params);
        actionLayout.addView(subLayout, params);
        // Registered right after the row joins actionLayout, so keyValueRows and the rows on
        // screen stay in the same order.
        keyValueRows.add(new View[]{subLayout, triggerField, replyField});

        // typing into the last key adds a new empty row
        triggerField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int beforeT, int countT) {
            }

            public void onTextChanged(CharSequence s, int start, int beforeT, int countT) {
                // The first edit that leaves the key non-empty appends one blank row and removes
                // this watcher. Typing "abc" adds a row on "a" only, and later edits to the same
                // key add nothing.
                if (s.length() >= 1) {
                    triggerField.removeTextChangedListener(this);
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
                    if (!enableCheckBox.isChecked()) {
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
                                        analytics2.logEvent("line_limit_pro", bundle);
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
        if (caseSensitiveCheckBox.isChecked() || enableCheckBox.isChecked() || enabledCheckBox.isChecked()) {
            dialogflowCheck.setChecked(false);
            return;
        }
        exclusiveModeActive = enable;
        boolean setEnable = !enable;
        firstRadio.setEnabled(setEnable);
        matchEndsRadio.setEnabled(setEnable);
        addVariantButton.setEnabled(setEnable);
        addReplyButton.setEnabled(setEnable);
        if (enable) {
            caseSensitiveCheckBox.setVisibility(View.GONE);
            dialogflowIcon.setVisibility(View.GONE);
            enabledCheckBox.setVisibility(View.GONE);
            arrowImage.setVisibility(View.GONE);
            enableCheckBox.setVisibility(View.GONE);
            gptIcon.setVisibility(View.GONE);
            noReplyButton.setVisibility(View.GONE);
            addTagsButton.setVisibility(View.GONE);

            // The reply text is saved before anything else changes. bodyInput is not cleared here,
            // only hidden along with the reply container.
            lastReplyText = bodyInput.getText().toString();
            allRepliesRadio.setChecked(true);
            statusView.setText("Dialogflow ES");
            chooseJsonButton.setVisibility(View.VISIBLE);
            dialogflowLanguageLayout.setVisibility(View.VISIBLE);
            dialogflowBetaCheckBox.setVisibility(View.VISIBLE);
            replyContainer.setVisibility(View.GONE);
        } else {
            caseSensitiveCheckBox.setVisibility(View.VISIBLE);
            dialogflowIcon.setVisibility(View.VISIBLE);
            enabledCheckBox.setVisibility(View.VISIBLE);
            arrowImage.setVisibility(View.VISIBLE);
            enableCheckBox.setVisibility(View.VISIBLE);
            gptIcon.setVisibility(View.VISIBLE);
            noReplyButton.setVisibility(View.VISIBLE);
            addTagsButton.setVisibility(View.VISIBLE);
            statusView.setText(getResources().getString(R.string.reply_message));
            // lastReplyText starts empty, so a disable call with no enable before it clears
            // bodyInput.
            bodyInput.setText(lastReplyText);
            chooseJsonButton.setVisibility(View.GONE);
            dialogflowLanguageLayout.setVisibility(View.GONE);
            dialogflowBetaCheckBox.setVisibility(View.GONE);
            replyContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The user picks where to save through the system document creator. With ruleId 5 and
     * currentTimeMillis 123456789, the suggested name is
     * AutoResponder_SGNL_Rule_5_Stats_123456.csv, using whole seconds.
     */
    private void exportStats() {
        Intent intent;
        intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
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
        Intent intent;
        intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("text/comma-separated-values");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_TITLE, "AutoResponder_SGNL_Rule_" + ruleId + "_" + System.currentTimeMillis() / 1000L + ".csv");
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        if (all) startActivityForResult(intent, CSV_RULE_ALL);
        else startActivityForResult(intent, CSV_RULE);
    }

    // ### GPT settings panel ###
    private void setGptMode(boolean enable) {
        // The same exclusivity guard, with enableCheckBox as this mode's own box.
        if (dialogflowCheck.isChecked() || caseSensitiveCheckBox.isChecked() || enabledCheckBox.isChecked()) {
            enableCheckBox.setChecked(false);
            return;
        }
        exclusiveModeActive = enable;
        boolean setEnable = !enable;
        // GPT locks allRepliesRadio and matchEndsRadio but leaves firstRadio on, because
        // firstRadio is selected further down.
        allRepliesRadio.setEnabled(setEnable);
        matchEndsRadio.setEnabled(setEnable);
        addVariantButton.setEnabled(setEnable);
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
            if (!gptPolicyAccepted) {
                MaterialAlertDialogBuilder as = new MaterialAlertDialogBuilder(themeWrapper)
                        .setTitle("OpenAI ChatGPT")
                        .setView(R.layout.gpt_policy_dialog)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                as.show();
            }

            // disable other methods
            dialogflowCheck.setVisibility(View.GONE);
            dialogflowInfoIcon.setVisibility(View.GONE);
            enabledCheckBox.setVisibility(View.GONE);
            arrowImage.setVisibility(View.GONE);
            caseSensitiveCheckBox.setVisibility(View.GONE);
            dialogflowIcon.setVisibility(View.GONE);

            // remove the extra reply fields
            while (extraViews.size() > 0) {
                replyContainer.removeView((View) extraViews.get(extraViews.size() - 1));
                extraViews.remove(extraViews.size() - 1);
            }

            // select first reply mode
            firstRadio.setChecked(true);
            gptPanel.setVisibility(View.VISIBLE);
            String currentText = "ChatGPT prompt";
            statusView.setText(currentText);
            // Fill fields by defaults
            // restore last API key
            if (apiKeyInput.getText().toString().trim().isEmpty())
                apiKeyInput.setText(preferences.getString("last_gpt_key", ""));
            // set default model
            if (gptModelField.getText().toString().trim().isEmpty())
                gptModelField.setText("gpt-3.5-turbo");
            // default policy violation reply
            if (gptViolationReplyInput.getText().toString().trim().isEmpty())
                gptViolationReplyInput.setText(getString(R.string.policy_violation_reply_example));
            if (gptMaxTokensInput.getText().toString().trim().isEmpty())
                gptMaxTokensInput.setText("600");
            if (gptTemperatureInput.getText().toString().trim().isEmpty())
                gptTemperatureInput.setText("0.9");
            if (candidatesField.getText().toString().trim().isEmpty())
                candidatesField.setText("1");
            // This has to run before the default prompt fills bodyInput. Otherwise bodyInput would
            // never be blank here and a fresh rule would get no example.
            if (exampleField.getText().toString().trim().isEmpty() && bodyInput.getText().toString().trim().isEmpty())
                // use base example
                exampleField.setText("1:://2:://3::");
            // default presence penalty
            if (gptPresencePenaltyInput.getText().toString().trim().isEmpty())
                gptPresencePenaltyInput.setText("0.6");
            // default frequency penalty
            if (gptFrequencyPenaltyInput.getText().toString().trim().isEmpty())
                gptFrequencyPenaltyInput.setText("0");
            if (gptErrorMessageInput.getText().toString().trim().isEmpty())
                gptErrorMessageInput.setText(getString(R.string.gpt_error_message));
            if (bodyInput.getText().toString().trim().isEmpty())
                bodyInput.setText(getString(R.string.gpt_prompt_example));
            // The tutorial below is keyed "sc_gpt" and built only when sequence.c() returns false.
            ShowcaseConfig config = new ShowcaseConfig();
            config.j(getResources().getColor(R.color.showcase_mask_color));
            config.k(true);
            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, "sc_gpt");
            if (!sequence.c()) {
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
                // Items are added in a fixed order: statusView, noReplyButton, addTagsButton,
                // gptIcon. The first passes 1500 to d, the rest 500, and its second listener
                // callback jumps back to card_view2 without animation.
                sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(statusView).g(getString(R.string.got_it).toUpperCase())
                        .c(getString(R.string.sc_gpt_1)).d(1500).f(true).b().i(getResources().getColor(R.color.showcase_mask_color)).l().setListener(new IShowcaseListener() {
                            @Override
                            public void a(MaterialShowcaseView showcaseView) {
                            }

                            @Override
                            public void b(MaterialShowcaseView showcaseView) {
                                scrollView.scrollTo(0, findViewById(R.id.card_view2).getTop());
                            }
                        }).a());
                sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(noReplyButton).g(getString(R.string.got_it).toUpperCase())
                        .c(getString(R.string.sc_gpt_2)).d(500).f(true).b().i(getResources().getColor(R.color.showcase_mask_color)).l().a());
                sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(addTagsButton).g(getString(R.string.got_it).toUpperCase())
                        .c(getString(R.string.sc_gpt_3)).d(500).f(true).b().i(getResources().getColor(R.color.showcase_mask_color)).l().a());
                sequence.addSequenceItem(new MaterialShowcaseView.Builder(this).setTarget(gptIcon).g(getString(R.string.got_it).toUpperCase())
                        .c(getString(R.string.sc_gpt_4)).d(500).f(true).b().i(getResources().getColor(R.color.showcase_mask_color)).l().a());
                sequence.i();
            }
        } else {
            // The off branch brings back the other modes' controls, hides the GPT panel and resets
            // the title. GPT field values stay in the hidden panel, and the extra reply views
            // removed on enable are not restored.
            dialogflowCheck.setVisibility(View.VISIBLE);
            dialogflowInfoIcon.setVisibility(View.VISIBLE);
            enabledCheckBox.setVisibility(View.VISIBLE);
            arrowImage.setVisibility(View.VISIBLE);
            caseSensitiveCheckBox.setVisibility(View.VISIBLE);
            dialogflowIcon.setVisibility(View.VISIBLE);
            gptPanel.setVisibility(View.GONE);
            statusView.setText(getString(R.string.reply_message));
        }
    }
}
