/*
 * A test chat screen that imitates an incoming message by posting a notification with an inline
 * reply action, and shows the reply in the chat list when it arrives. onCreate builds the list
 * through refreshChat, then registers replyReceiver. Each send adds the typed text to the list and
 * posts notification 735799 on the "test_messages" channel. The reply action's broadcast comes
 * back to replyReceiver, which reads the RemoteInput text, appends it and cancels that
 * notification. The options menu changes the chat name, the group flag and the version string that
 * travels in the notification extras; name and group changes rebuild the chat.
 */
package syvovex.autoresponderforsignal;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import app.chat.ChatMessage;
import app.chat.ChatMessageAdapter;
import app.selterix.AppUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.apache.commons.lang3.StringUtils;

public class TestActivity extends AppCompatActivity {
    /**
     * Backing list for the adapter; it is replaced on every refreshChat, so the adapter and this
     * field must always be rebuilt together.
     */
    ArrayList messages;
    private EditText messageInput;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView messageList;
    private boolean isGroup = false;
    private String chatName = "AutoResponder";
    /**
     * Sent as the "specific_version" extra of every test notification; its initial single space
     * equals the blank entry the version dialog adds, so that entry starts out selected.
     */
    private String signalVersion = " ";
    private Menu menu;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Discards the whole conversation and starts over with a fresh list and adapter holding two
     * entries: a "today" marker (type 0) and a greeting (type 1) that names the chat and says
     * whether it is a group or a user.
     */
    private void refreshChat() {
        messages = new ArrayList<>();
        // Also assigns messageList, which onCreate's layout listener and both message paths rely
        // on being non-null.
        messageList = findViewById(R.id.chat);
        messageList.setNestedScrollingEnabled(false);
        messageList.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        messageList.setLayoutManager(layoutManager);
        messages.add(new ChatMessage(0, getResources().getString(R.string.today), System.currentTimeMillis()));

        messages.add(new ChatMessage(1, getString(R.string.chat_greeting, getString(isGroup ? R.string.group : R.string.user), chatName), System.currentTimeMillis()));
        adapter = new ChatMessageAdapter(messages);
        messageList.setAdapter(adapter);
    }

    /**
     * Builds a 12-digit number: Math.random() is in [0, 1), so the product is in [0,
     * 900_000_000_000) and adding 100_000_000_000 gives [100_000_000_000, 1_000_000_000_000). A
     * random value of 0.5 yields "+550000000000[test]".
     */
    private void randomizeChatName() {
        chatName = "+" + ((long) (Math.random() * 900_000_000_000L) + 100_000_000_000L) + "[test]";
        refreshChat();
    }

    /**
     * Takes the id as a parameter so both the receiver and onDestroy can clear the test
     * notification; nothing happens if the service is unavailable.
     */
    public static void cancelNotification(Context context, int notifyId) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null)
        {
            mNotificationManager.cancel(notifyId);
        }
    }


    /**
     * Runs when the reply action of the test notification is used; the action string it listens
     * for is the one createReplyIntent builds.
     */
    BroadcastReceiver replyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CharSequence reply = getReplyText(intent);
            // Broadcasts without RemoteInput results, or without the "key_text_reply" entry, are
            // ignored.
            if (reply == null) { return; }
            // The reply is added with type 1, the same type as the greeting, while messages the
            // user sends use type 2.
            messages.add(new ChatMessage(1, reply.toString(), System.currentTimeMillis()));
            if (adapter != null) { adapter.notifyItemInserted(messages.size() - 1); }
            messageList.scrollToPosition(messages.size() - 1);
            // Removes the notification once its reply is shown, since it would otherwise remain
            // until it times out or is tapped.
            cancelNotification(TestActivity.this, 735799);
        }
    };

    /**
     * The broadcast is limited to this package, so only this app's receiver gets the reply.
     */
    private Intent createReplyIntent(int id) {
        return new Intent("syvovex.autoresponderforsignal.testreply")
                .setPackage(this.getPackageName());
    }

    private CharSequence getReplyText(Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            // The key must match the one given to RemoteInput.Builder in the send handler, or
            // every reply reads as null.
            return remoteInput.getCharSequence("key_text_reply");
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_test);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle("AutoResponder");
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.launcher_toolbar);
        }
        // From API 27 the navigation bar is coloured to match the chat background, with dark icons
        // when night mode is off or undefined.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            Configuration configuration = getResources().getConfiguration();
            int currentNightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (currentNightMode == Configuration.UI_MODE_NIGHT_UNDEFINED
                    || currentNightMode == Configuration.UI_MODE_NIGHT_NO) {
                // Night mode is not active: use a light navigation bar
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
            getWindow().setNavigationBarColor(getColor(R.color.chat_background));
        }

        // prefs must be ready before chatName is read below.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // On API 26 and later notifications need a channel; low importance keeps test messages
        // quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // the channel the test messages are posted on
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("test_messages", getString(R.string.test_messages), NotificationManager.IMPORTANCE_LOW));
        }

        messageInput = findViewById(R.id.message);
        messageInput.requestFocus();

        // An empty or blank saved default leads to a random number instead.
        chatName = prefs.getString("default_test_name", "").trim();
        if (chatName.isEmpty()) {
            // this calls refreshChat for us
            randomizeChatName();
        } else {
            refreshChat();
        }

        // Registered after refreshChat so that messages and messageList exist by the time a reply
        // can arrive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("syvovex.autoresponderforsignal.testreply");
        // API 33 and later take an export flag; not exported keeps other apps from sending into
        // this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(replyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(replyReceiver, filter);
        }

        // When the list's bottom edge moves up, for example as the keyboard opens, it scrolls to
        // the last message after 100 ms, once the new layout has settled.
        messageList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {
                    messageList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (messageList.getAdapter() != null)
                                messageList.smoothScrollToPosition(
                                        messageList.getAdapter().getItemCount() - 1);
                        }
                    }, 100);
                }
            }
        });

        findViewById(R.id.send_message_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = messageInput.getText().toString().trim();
                // Blank or whitespace-only input sends nothing.
                if (message.isEmpty()) { return; }
                messages.add(new ChatMessage(2, message, System.currentTimeMillis()));
                messageInput.setText("");
                if (adapter != null) { adapter.notifyItemInserted(messages.size() - 1); }
                messageList.scrollToPosition(messages.size() - 1);
                Intent replyIntent;
                PendingIntent replyPendingIntent;

                RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply")
                        .setLabel(getString(R.string.reply))
                        .build();
                // On API 31 and later a PendingIntent must state its mutability; it has to be
                // mutable so the system can add the RemoteInput text to it. Both branches use
                // request code 735798 with FLAG_UPDATE_CURRENT, so each send reuses the same
                // PendingIntent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    replyIntent = createReplyIntent(735798);
                    replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                            735798,
                            replyIntent,
                            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    replyIntent = createReplyIntent(735798);
                    replyPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                            735798,
                            replyIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }
                NotificationCompat.Action reply = new NotificationCompat.Action.Builder(R.drawable.launcher,
                        getString(R.string.reply), replyPendingIntent).addRemoteInput(remoteInput).build();

                // Tapping the notification body opens this activity.
                Intent resultIntent = new Intent(getApplicationContext(), TestActivity.class);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);

                Bundle sbnExtras = new Bundle();
                // the chosen Signal version travels with the test notification
                sbnExtras.putString("specific_version", signalVersion);

                // The title gets a "(g)" prefix in group mode, so with isGroup true and chatName
                // "Alex" it reads "(g)Alex". The notification is cancelled on tap and removed
                // after 60000 ms (60 s).
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "test_messages")
                        .setSmallIcon(R.drawable.autoresponderai_white)
                        .setContentTitle((isGroup ? "(g)" : "") + chatName)
                        .setContentText(message)
                        .addExtras(sbnExtras)
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setContentIntent(resultPendingIntent)
                        .addAction(reply)
                        .setTimeoutAfter(60000)
                        .setAutoCancel(true);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
                // A fixed id means each new send replaces the previous test notification instead
                // of adding another.
                notificationManager.notify(735799, notificationBuilder.build());
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_test, menu);
        // Kept so the group toggle can rename its menu item later; the title always offers the
        // mode that is not active.
        this.menu = menu;
        menu.findItem(R.id.action_switch_to_group).setTitle(isGroup ? getString(R.string.switch_to, getString(R.string.user)) : getString(R.string.switch_to, getString(R.string.group)));
        return true;
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is logged and skipped so the notification is still cancelled and
        // super.onDestroy still runs.
        try {
            unregisterReceiver(replyReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        cancelNotification(this, 735799);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.default_name) {

            final TestActivity activity = TestActivity.this;
            Context wrapper = new ContextThemeWrapper(activity, R.style.MaterialAlertDialog);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(wrapper);

            final EditText nameInput = new EditText(activity);
            nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            nameInput.setSingleLine();
            nameInput.setHint(getString(R.string.set_default_name));
            nameInput.setText(prefs.getString("default_test_name", "").trim());

            // 24 dp in pixels; at density 2.0 this gives 48 px margins on the left, right and top.
            float px = 24 * getResources().getDisplayMetrics().density;
            FrameLayout container = new FrameLayout(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = (int) px;
            params.rightMargin = (int) px;
            params.topMargin = (int) px;
            nameInput.setLayoutParams(params);
            container.addView(nameInput);

            builder.setView(container);
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = nameInput.getText().toString().trim();
                    // The trimmed name is saved even when empty, which clears the default so the
                    // next start uses a random number.
                    prefsEditor.putString("default_test_name", name);
                    prefsEditor.apply();
                    // The chat is rebuilt only for a non-empty name that differs from the current
                    // one, so confirming the same name keeps the conversation.
                    if (!name.isEmpty() && !name.equals(chatName)) {
                        chatName = name;
                        refreshChat();
                    }
                    messageInput.requestFocus();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    messageInput.requestFocus();
                }
            });

            final Dialog dialog = builder.create();
            if (dialog.getWindow() != null) {
                // Asks for the keyboard to open with the dialog, so the field can be typed into at
                // once.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            dialog.show();
            nameInput.requestFocus();

        } else if (id == R.id.action_custom_chat_name) {

            final TestActivity activity = TestActivity.this;
            Context wrapper = new ContextThemeWrapper(activity, R.style.MaterialAlertDialog);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(wrapper);

            final EditText nameInput = new EditText(activity);
            nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            nameInput.setSingleLine();
            nameInput.setHint(getString(R.string.custom_chat_name));

            float px = 24 * getResources().getDisplayMetrics().density;
            FrameLayout container = new FrameLayout(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = (int) px;
            params.rightMargin = (int) px;
            params.topMargin = (int) px;
            nameInput.setLayoutParams(params);
            container.addView(nameInput);

            builder.setView(container);
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String name = nameInput.getText().toString().trim();
                    // An empty name leaves the current chat untouched.
                    if (!name.isEmpty()) {
                        chatName = name;
                        refreshChat();
                    }
                    messageInput.requestFocus();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    messageInput.requestFocus();
                }
            });

            final Dialog dialog = builder.create();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            dialog.show();
            nameInput.requestFocus();
        } else if (id == R.id.action_random_chat_name) {

            randomizeChatName();

        } else if (id == R.id.action_switch_to_group) {

            // Flips group mode, relabels the menu item to offer the opposite mode, then rebuilds
            // the chat so the greeting matches.
            if (isGroup) {
                isGroup = false;
                menu.findItem(R.id.action_switch_to_group).setTitle(getString(R.string.switch_to, getString(R.string.group)));
            } else {
                isGroup = true;
                menu.findItem(R.id.action_switch_to_group).setTitle(getString(R.string.switch_to, getString(R.string.user)));
            }

            refreshChat();
        } else if (id == R.id.test_help) {
            AppUtils.openUrl(this, "https://www.helpdesk.example/testing");
        } else if (id == R.id.specific_version) {
            // Lists the package entries stored under "package_name_set" so one can be attached to
            // later test notifications.
            Set<String> packageNames;
            try {
                // Copied into a new HashSet because a blank entry is added below, and the set held
                // by the preferences must not be changed; any failure reading it falls back to an
                // empty set.
                packageNames = new HashSet<>(Objects.requireNonNull(prefs.getStringSet("package_name_set", new HashSet<>())));
            } catch (Exception e) {
                packageNames = new HashSet<>();
                e.printStackTrace();
            }

            String title;
            if (packageNames.size() == 0) {
                title = getString(R.string.no_notifications_received_yet);
            } else {
                // The blank entry equals signalVersion's initial value, so choosing it returns to
                // that state; it is added only when real entries exist.
                packageNames.add(" ");
                title = getString(R.string.choose_signal_version);
            }

            CharSequence[] choices = packageNames.toArray(new CharSequence[]{});

            CharSequence[] choicesDisplay = choices.clone();

            for (int i = 0; i < choicesDisplay.length; i++) {
                String[] chunks = StringUtils.split(choicesDisplay[i].toString(), '@');
                chunks[0] = AppUtils.getAppName(this, chunks[0]);
                choicesDisplay[i] = TextUtils.join("@", chunks);
            }

            // A one-element array so the anonymous listener can change it; it starts at the entry
            // equal to the current signalVersion, or at 0 when none matches.
            final int[] index = {0};
            for (int i = 0; i < choices.length; i++) {
                if (choices[i].equals(signalVersion)) {
                    index[0] = i;
                    break;
                }
            }

            Context wrapper = new ContextThemeWrapper(this, R.style.MaterialAlertDialog);

            new MaterialAlertDialogBuilder(wrapper)
                    .setTitle(title)
                    .setSingleChoiceItems(choicesDisplay, index[0], new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            index[0] = which;
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // With no entries the list is empty, so OK keeps the current value
                            // instead of indexing into nothing.
                            if (choices.length > 0) {
                                signalVersion = choices[index[0]].toString();
                            }
                            dialog.cancel();
                        }
                    }).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
