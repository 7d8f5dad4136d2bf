/*
 * Runs as a JUnit test with native graphics, so drawing produces real pixels; it has no assertions
 * and fails only if setup, drawing or file output throws.
 */
package syvovex.autoresponderforsignal;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import database.DatabaseHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does (MainActivity through its lifecycle), draws the screen to
 * target/main-screen.png and prints the texts it shows. -Dstart.demoRules=true first inserts two
 * sample rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // What the process start does before the launcher's activity: Firebase's init provider
        // (Robolectric runs no content providers).
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        }
        // Boolean.getBoolean reads a system property and is true only when it is set to "true",
        // ignoring case.
        if (Boolean.getBoolean("start.demoRules")) {
            SQLiteDatabase db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
            MainActivityTest.insertRule(db, "hello", "Hi! I am busy right now, I will answer later.", null, 1);
            MainActivityTest.insertRule(db, "*", "Thanks for your message.<#>I will reply soon.", null, 2);
        }

        // visible() attaches the window, so the decor view below is the real on-screen hierarchy.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Runs pending main-thread work, such as data loading, before drawing.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView().getRootView();
        // A fixed 1080 by 1920 size with EXACTLY specs makes the image size independent of the
        // emulated display.
        int width = 1080;
        int height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs creates target if it is missing.
        File out = new File("target/main-screen.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
        System.out.println("Texts on the main screen:");
        printTexts(root);
    }

    /**
     * Walks the tree depth-first; an invisible or gone view is skipped together with all of its
     * children, and newlines become " / " so each text prints on one line.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text.toString().replace("\n", " / "));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
