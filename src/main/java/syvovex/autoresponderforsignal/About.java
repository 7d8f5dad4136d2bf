/*
 * Shows the app's about screen: the version, reply counters, links to social pages, share actions,
 * docs and legal pages, and a control for revisiting ad consent. onCreate wires each card to an
 * intent with fallbacks, sets up Remote Config defaults and builds two confetti bursts. It also
 * starts an asynchronous consent-info request whose callbacks load a form and reveal the
 * change-consent view. Share clicks set sharePending, and onResume plays the confetti once on
 * return, then refreshes counters from default shared preferences, resetting the daily count when
 * its stored date is not today. Every card click, the privacy link and the consent control also
 * log an analytics event named after the item.
 */
package syvovex.autoresponderforsignal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.selterix.AppUtils;
import utils.ConsentState;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import nl.dionsegijn.konfetti.core.Party;
import nl.dionsegijn.konfetti.core.PartyFactory;

import nl.dionsegijn.konfetti.core.emitter.Emitter;
import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;

import nl.dionsegijn.konfetti.xml.KonfettiView;

import nl.dionsegijn.konfetti.core.models.Shape;
import nl.dionsegijn.konfetti.core.models.Size;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;

/**
 * State lives in fields so that the click listeners created in onCreate, the consent callbacks and
 * onResume can share it; sharePending is the one flag handed from a click to a later lifecycle
 * call.
 */
public class About extends AppCompatActivity {

    /**
     * Web page link, returned by resolveFacebookUrl when the Facebook app is absent and also
     * opened through AppUtils when the view intent finds no handler.
     */
    public static String facebookUrl = "https://www.facebook.com/ExampleVendor";
    public static String facebookPageId = "000000000000000";
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private TextView changeConsentView;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Set true by the share cards just before they leave the screen and consumed in onResume, so
     * the confetti plays once per share.
     */
    private boolean sharePending;
    private KonfettiView konfettiView;
    /**
     * Built once in onCreate and replayed by startConfetti, so every share shows the same pair of
     * bursts.
     */
    private Party leftConfetti, rightConfetti;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Assigned in onCreate before the update request, then read again inside the form callbacks to
     * check the current status.
     */
    ConsentInformation consentInformation;
    /**
     * Null until a form loads. showConsentForm depends on the change-consent view staying hidden
     * until then, because that view is only made visible after this field is assigned.
     */
    private ConsentForm consentForm;

    private void openLegalNotice(View view) {
        Intent intent_notice = new Intent(this, LegalNotice.class);
        startActivity(intent_notice);
    }


    private void openLicenses(View view) {
        // The title is set statically before launch so the licenses screen shows the localized
        // string.
        OssLicensesMenuActivity.setActivityTitle(getString(R.string.licenses));
        Intent intent_licences = new Intent(this, OssLicensesMenuActivity.class);
        startActivity(intent_licences);
    }

    /**
     * Loads a consent form asynchronously. On success it keeps the form for showConsentForm and
     * may reveal the change-consent view. It runs after a successful info update when a form is
     * available, and again after each dismissal so another form is ready for the next tap. The
     * failure callback does nothing, so the previous form and view state stay as they were.
     */
    final void loadConsentForm() {
        UserMessagingPlatform.loadConsentForm(
                About.this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        About.this.consentForm = consentForm;
                        // The view is only ever made visible here, never hidden again, not even
                        // when a later status becomes NOT_REQUIRED.
                        if (consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.NOT_REQUIRED && consentForm != null) {
                            changeConsentView.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {

                    }
                });
    }


    /**
     * Starts both bursts on the same view at once, one from each top corner, aimed toward each
     * other.
     */
    private void startConfetti() {
        konfettiView.start(leftConfetti);
        konfettiView.start(rightConfetti);
    }

    private void openPrivacyPolicy(View view) {
        try {
            // Tries a Custom Tab that shows the page title. If building or launching it throws,
            // for example when no app can handle the tab, the same URL goes to AppUtils.openUrl
            // instead. The analytics event is logged either way.
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setShowTitle(true);
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(this, Uri.parse("https://www.vendor.example/privacy"));
        } catch (Exception e) {
            AppUtils.openUrl(this, "https://www.vendor.example/privacy");
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "privacy_policy");
        firebaseAnalytics.logEvent("privacy_policy", bundle);
    }

    /**
     * Shows the form kept by loadConsentForm. On dismissal, an OBTAINED status sets the shared
     * ConsentState flag, and then a new form is loaded. The event is logged right after show is
     * called, not after the user finishes with the form.
     */
    private void showConsentForm(View view) {

        consentForm.show(
                About.this,
                new ConsentForm.OnConsentFormDismissedListener() {
                    @Override
                    public void onConsentFormDismissed(FormError formError) {
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                            ConsentState.obtained = true;
                            Log.d("consentStatus", "obtained");
                        }
                        loadConsentForm();
                    }
                });

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "change_consent");
        firebaseAnalytics.logEvent("change_consent", bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // getSupportActionBar is null when the theme has no action bar, so all toolbar setup is
        // guarded.
        if (getSupportActionBar() != null) {
            //for toolbar back button
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            //for flat toolbar - no shadow
            getSupportActionBar().setElevation(0);
        }

        // for dark status bar and nav bar icons in light mode, and a nav bar matching the window background, on API 27 or newer
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Keeps only the night bits of uiMode. For example, 0x21 & 0x30 gives 0x20,
            // UI_MODE_NIGHT_YES, so the light-bar flags are skipped. Undefined is treated like
            // light mode.
            int nightMode = getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            if (nightMode == Configuration.UI_MODE_NIGHT_NO || nightMode == Configuration.UI_MODE_NIGHT_UNDEFINED) {
                // This call replaces the decor view's whole flag set with these two flags.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }


            // With resolveRefs true, windowBackground may still end up as a drawable rather than a
            // color.
            TypedValue value = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
            // Only types in the color range carry an ARGB value in data; any other type leaves the
            // navigation bar color unchanged.
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
                getWindow().setNavigationBarColor(value.data);
        }


        try {
            // Reads this package's versionName. The label is the resource prefix, a colon and a
            // space, then the version. A lookup failure only prints the trace and leaves the
            // layout's text.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView tv = findViewById(R.id.version);
            tv.setText(getResources().getString(R.string.version) + ": " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //firebase remote config
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // in-app default values for the remote config parameters
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // fetch remote config values at most every 900 seconds
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(900)
                .build();
        // Defaults and settings are applied asynchronously. The interval only limits how often a
        // fetch reaches the server; this screen itself only reads values, at click time.
        remoteConfig.setConfigSettingsAsync(configSettings);


        // Found here but made visible only by loadConsentForm's success callback; its click
        // handler is attached later in onCreate.
        changeConsentView = findViewById(R.id.change_consent);

        sharePending = false;

        //konfetti package for celebration effect on share
        konfettiView = findViewById(R.id.konfettiView);
        // Each burst emits up to 80 particles spread over 500 ms, about one every 6 ms; both
        // parties share this config.
        EmitterConfig emitterConfig = new Emitter(500, TimeUnit.MILLISECONDS)
                .max(80);

        // The left burst starts at the top-left corner (relative position 0,0) and aims at 20
        // degrees with a 30-degree spread. Particles live up to 10 s and are 12 dp in size.
        leftConfetti = new PartyFactory(emitterConfig)
                .angle(20)
                .spread(30)
                .setSpeedBetween(1f, 50f)
                .timeToLive(10000L)
                .shapes(Shape.Square.INSTANCE, Shape.Circle.INSTANCE, new Shape.Rectangle(0.25f))
                .sizes(new Size(12, 5f, 0.8f))
                .colors(Arrays.asList(getResources().getColor(R.color.colorAccent)))
                .position(0.0, 0.0, 0.0, 0.0)
                .build();

        // Mirrors the left burst from the top-right corner (relative x of 1), at 160 degrees,
        // which is 180 minus 20, with slightly larger 14 dp particles.
        rightConfetti = new PartyFactory(emitterConfig)
                .angle(160)
                .spread(30)
                .setSpeedBetween(1f, 50f)
                .timeToLive(10000L)
                .shapes(Shape.Square.INSTANCE, Shape.Circle.INSTANCE, new Shape.Rectangle(0.25f))
                .sizes(new Size(14, 5f, 0.8f))
                .colors(Arrays.asList(getResources().getColor(R.color.colorAccent)))
                .position(1, 0.0, 1, 0.0)
                .build();

        CardView cardView = findViewById(R.id.follow_FB_cardView);
        cardView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try{
                    // resolveFacebookUrl picks the app scheme or the web page. If no activity
                    // handles the resulting intent, the web URL is opened through AppUtils.
                    String uri = resolveFacebookUrl(About.this);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                } catch (ActivityNotFoundException e){
                    AppUtils.openUrl(About.this, facebookUrl);
                }
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "facebook");
                firebaseAnalytics.logEvent("facebook", bundle);
            }
        });

        cardView = findViewById(R.id.follow_TW_cardView);
        cardView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    Uri twitterUri = Uri.parse("https://twitter.com/ExampleVendor");
                    // Tries the main app, then the lite app with the mobile URL, then the plain
                    // URL. setPackage makes startActivity throw ActivityNotFoundException when
                    // that package is missing, and that exception drives each step down the chain.
                    startActivity(new Intent(Intent.ACTION_VIEW, twitterUri).setPackage("com.twitter.android"));
                } catch (ActivityNotFoundException e) {
                    try {
                        Uri twitterLiteUri = Uri.parse("https://mobile.twitter.com/ExampleVendor");
                        startActivity(new Intent(Intent.ACTION_VIEW, twitterLiteUri).setPackage("com.twitter.android.lite"));
                    } catch (ActivityNotFoundException f){
                        AppUtils.openUrl(About.this, "https://twitter.com/ExampleVendor");
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "twitter");
                firebaseAnalytics.logEvent("twitter", bundle);
            }
        });
        cardView = findViewById(R.id.follow_IG_cardView);
        cardView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The account is read from Remote Config on each click, so it reflects the values
                // active at that moment, or the in-app XML default.
                String instagramAcc = remoteConfig.getString("instagram_acc");
                String instagramUrl = "https://www.instagram.com/" + instagramAcc;

                try {
                    // Targets the Instagram app; if it is missing, the same web URL opens through
                    // AppUtils.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(instagramUrl)).setPackage("com.instagram.android"));
                } catch (ActivityNotFoundException e) {
                    AppUtils.openUrl(About.this, instagramUrl);
                }
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "instagram");
                firebaseAnalytics.logEvent("instagram", bundle);
            }
        });


        cardView = findViewById(R.id.join_FB_community_cardView);
        cardView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    Uri fbCommunityUri = Uri.parse("https://www.facebook.com/groups/examplevendor");
                    // Same chain as the Twitter card: the main app, then the lite app, then
                    // AppUtils with the same group URL.
                    startActivity(new Intent(Intent.ACTION_VIEW, fbCommunityUri).setPackage("com.facebook.katana"));
                } catch (ActivityNotFoundException e) {
                    try {
                        Uri fbCommunityLiteUri = Uri.parse("https://www.facebook.com/groups/examplevendor");
                        startActivity(new Intent(Intent.ACTION_VIEW, fbCommunityLiteUri).setPackage("com.facebook.lite"));
                    } catch (ActivityNotFoundException f){
                        AppUtils.openUrl(About.this, "https://www.facebook.com/groups/examplevendor");
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "community");
                firebaseAnalytics.logEvent("community", bundle);
            }
        });

        cardView = findViewById(R.id.join_TG_community_cardView);
        cardView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                try {
                    Uri telegramUri = Uri.parse("tg://resolve?domain=ExampleVendor");
                    // The tg scheme needs an installed handler. Any exception, not just
                    // ActivityNotFoundException, sends the user to the web link instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, telegramUri));
                } catch (Exception e) {
                    AppUtils.openUrl(About.this, "https://t.me/ExampleVendor");
                }
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "community_tg");
                firebaseAnalytics.logEvent("community_tg", bundle);
            }
        });

        cardView = findViewById(R.id.share_SGNL_cardView);
        cardView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Set before the intent starts, so the confetti plays on return even if the share
                // falls back to the generic chooser or the user cancels.
                sharePending = true;
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://www.vendor.example/");
                shareIntent.setType("text/plain");
                // Restricting the intent to one package makes startActivity throw when that app is
                // absent; the catch then offers the generic share through AppUtils.shareText.
                shareIntent.setPackage("org.thoughtcrime.securesms");
                try {
                    startActivity(shareIntent);
                } catch (Exception e) {
                    AppUtils.shareText(About.this, "https://www.vendor.example/");
                }
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "shared_sgnl");
                firebaseAnalytics.logEvent("shared_sgnl", bundle);
            }
        });

        cardView = findViewById(R.id.autoresponder_ai_cardView);
        cardView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AppUtils.openUrl(About.this, "https://www.vendor.example/");
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "website");
                firebaseAnalytics.logEvent("website", bundle);
            }
        });

        cardView = findViewById(R.id.docs_cardView);
        cardView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AppUtils.openUrl(About.this, "https://www.vendor.example/docs");
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "docs");
                firebaseAnalytics.logEvent("docs", bundle);
            }
        });

        cardView = findViewById(R.id.faq_cardView);
        cardView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AppUtils.openUrl(About.this, "https://www.vendor.example/faq");
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "faq");
                firebaseAnalytics.logEvent("faq", bundle);
            }
        });

        cardView = findViewById(R.id.not_working_cardView);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the application context for the intent, so the new screen starts from
                // outside this activity's context.
                Intent intent = new Intent(getApplicationContext(), NotWorking.class);
                startActivity(intent);
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "not_working");
                firebaseAnalytics.logEvent("not_working", bundle);
            }
        });

        cardView = findViewById(R.id.share_other_apps_cardView);
        cardView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Marks a pending celebration just like the targeted share cards, then hands the
                // link to the generic share.
                sharePending = true;
                AppUtils.shareText(About.this, "https://www.vendor.example/");
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "shared_about");
                firebaseAnalytics.logEvent("shared_about", bundle);
            }
        });

        cardView = findViewById(R.id.share_FB_cardView);
        cardView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                sharePending = true;
                // The shared link is already percent-encoded as the u query parameter (%3A for ':'
                // and %2F for '/').
                String url = "https://www.facebook.com/sharer/sharer.php?u=https%3A%2F%2Fwww.vendor.example%2F";
                AppUtils.openUrl(About.this, url);
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "shared_fb");
                firebaseAnalytics.logEvent("shared_fb", bundle);
            }
        });

        cardView = findViewById(R.id.share_TW_cardView);
        cardView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                sharePending = true;
                // The link and tweet text are percent-encoded by hand; editing the text means
                // re-encoding it, for example %23 for '#', %40 for '@' and %20 for a space.
                String url = "https://twitter.com/intent/tweet?url=https%3A%2F%2Fwww.vendor.example%2F&text=Automatically%20reply%20to%20your%20%23WhatsApp%2C%20%23FacebookMessenger%2C%20%23Instagram%2C%20%23Telegram%2C%20%23Signal%20%26%20%23Viber%20messages%20with%20%40ExampleVendor.";
                AppUtils.openUrl(About.this, url);
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "shared_twtr");
                firebaseAnalytics.logEvent("shared_twtr", bundle);
            }
        });

        cardView = findViewById(R.id.contact_TW_cardView);
        cardView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Opens a tweet draft with prefilled text and no url parameter.
                String url = "https://twitter.com/intent/tweet?&text=Hey%20%40ExampleVendor%21";
                AppUtils.openUrl(About.this, url);
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "contact_twtr");
                firebaseAnalytics.logEvent("contact_twtr", bundle);
            }
        });

        cardView = findViewById(R.id.contact_mail_cardView);
        cardView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The tap only shows a long Snackbar and logs mail_click. The email is composed
                // only if the Snackbar's Send action is pressed, which logs mail_send separately.
                Snackbar.make(v, About.this.getResources().getString(R.string.email_info), Snackbar.LENGTH_LONG)
                        .setAction(About.this.getResources().getString(R.string.send), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String[] email = new String[]{"info@vendor.example"};
                                AppUtils.sendEmail(About.this, email, "Example App for SGNL");
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "mail_send");
                                firebaseAnalytics.logEvent("mail_send", bundle);
                            }
                        })
                        .show();
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "mail_click");
                firebaseAnalytics.logEvent("mail_click", bundle);
            }
        });

        TextView text_view = findViewById(R.id.privacy_policy);
        text_view.setOnClickListener((view) -> openPrivacyPolicy(view));

        // Requests are not tagged as coming from a user under the age of consent.
        ConsentRequestParameters consent_params =
                new ConsentRequestParameters.Builder()
                        .setTagForUnderAgeOfConsent(false)
                        .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        // Refreshes the consent status asynchronously each time the screen is created. On success
        // it may load a form; the failure callback is empty, so on failure the change-consent view
        // stays hidden.
        consentInformation.requestConsentInfoUpdate(
                About.this,
                consent_params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {

                        // Here both OBTAINED and NOT_REQUIRED set the global flag. After a form is
                        // dismissed, only OBTAINED does.
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED
                                || consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                            ConsentState.obtained = true;
                            Log.d("consentStatus", "obtained2");
                        }

                        // A form is loaded only when one is available; otherwise the
                        // change-consent view is never shown.
                        if (consentInformation.isConsentFormAvailable()) {
                            loadConsentForm();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {

                    }
                });

        // Attached now, but the control can only be tapped after the view is shown, which happens
        // after consentForm has been set.
        changeConsentView.setOnClickListener((view) -> showConsentForm(view));

        text_view = findViewById(R.id.legal_notice);
        text_view.setOnClickListener((view) -> openLegalNotice(view));

        text_view = findViewById(R.id.licenses);
        text_view.setOnClickListener((view) -> openLicenses(view));

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated. The up arrow set in onCreate is handled in onOptionsItemSelected.
        return true;
    }

    @Override
    protected void onDestroy() {
        if (konfettiView != null) {
            // Resetting stops any running bursts before the activity goes away; the null check
            // covers a view that was never found.
            konfettiView.reset();
        }

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow simply finishes this screen instead of navigating to a parent
            // activity.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // celebrate when returning from a share
        if (sharePending) {
            startConfetti();
            // Cleared at once so that later resumes without a new share don't replay the bursts.
            sharePending = false;
        }


        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        // A missing date reads as 0, which is never today, so the first resume stores the current
        // time and zeroes the daily counter.
        Long counterDate = sharedPreferences.getLong("date", 0);

        // For example, a time stored yesterday fails isToday, so reply_count_day becomes 0 and the
        // date moves to now. apply updates the in-memory values at once, so the reads below
        // already see 0.
        if (!DateUtils.isToday(counterDate)) {
            preferencesEditor.putLong("date", System.currentTimeMillis());
            preferencesEditor.putLong("reply_count_day", 0);
            preferencesEditor.apply();
        }

        TextView sentRepliesText = findViewById(R.id.sent_replies);
        TextView sentContactRepliesText = findViewById(R.id.sent_contact_replies);
        TextView sentGroupRepliesText = findViewById(R.id.sent_group_replies);
        TextView sentRepliesDayText = findViewById(R.id.replies_today);

        // The total is the sum of the contact and group counts; for example, 7 contact plus 3
        // group shows 10. Each key defaults to 0 when it has never been written.
        sentRepliesText.setText(Long.toString(preferences.getLong("reply_count_contact", 0) + preferences.getLong("reply_count_group", 0)));

        sentContactRepliesText.setText(Long.toString(preferences.getLong("reply_count_contact", 0)));

        sentGroupRepliesText.setText(Long.toString(preferences.getLong("reply_count_group", 0)));

        // Shows the daily count after any reset above, so a new day displays 0.
        sentRepliesDayText.setText(Long.toString(preferences.getLong("reply_count_day", 0)));

    }


    // page link for the Facebook app if it is installed, web URL otherwise
    public String resolveFacebookUrl(Context context){
        PackageManager packageManager = context.getPackageManager();

        try {
            packageManager.getPackageInfo("com.facebook.katana", 0);

            return "fb://page/" + facebookPageId;

        } catch (PackageManager.NameNotFoundException e) {
            return facebookUrl;
        }
    }


}
