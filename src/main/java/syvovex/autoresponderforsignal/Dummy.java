/*
 * Activity with no layout that only logs one info message when it is created.
 */
package syvovex.autoresponderforsignal;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class Dummy extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("DummyActivity", "I am here.");
    }
}
