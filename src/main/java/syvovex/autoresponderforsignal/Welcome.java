package syvovex.autoresponderforsignal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

/**
 * First-start screen. NotificationReceiver opens it while the pref isFirstStart is true; once shown
 * it sets isFirstStart to false and leads into the main screen.
 */
public class Welcome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isFirstStart", false).apply();

        findViewById(R.id.welcome_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Welcome.this, MainActivity.class));
                finish();
            }
        });
    }
}
