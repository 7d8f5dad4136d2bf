package app.selterix;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads documents the user picked (the Dialogflow key), copies them into the app's files, and
 * answers whether a rule has sub-rules.
 */
public abstract class JsonFileReader {

    /** The whole document at {@code uri}, as UTF-8 text. */
    public static String readText(Context context, Uri uri) throws IOException {
        try (InputStream in = open(context, uri)) {
            return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    /** Copies the document at {@code uri} to {@code file}, replacing it. */
    public static void copyToFile(Context context, Uri uri, File file) throws IOException {
        try (InputStream in = open(context, uri); OutputStream out = new FileOutputStream(file)) {
            ByteStreams.copy(in, out);
        }
    }

    /** Whether any rule is a sub-rule of {@code ruleId}. */
    public static boolean isReferenced(SQLiteDatabase db, int ruleId) {
        return DatabaseUtils.queryNumEntries(db, "rules", "subrule_of = ?", new String[]{Integer.toString(ruleId)}) > 0;
    }

    private static InputStream open(Context context, Uri uri) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return in;
    }
}
