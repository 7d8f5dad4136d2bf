// Stand-in for uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence of the showcase library
// (com.github.deano2390:MaterialShowcaseView), which is not served here: shows its items one after
// another and remembers in the library's preferences file how far the sequence with this id got.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final int FINISHED = -1;

    private final Activity activity;
    private final String sequenceId;
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config;
    private OnSequenceItemShownListener itemShownListener;
    private int index;

    public interface OnSequenceItemShownListener {
        void onShow(MaterialShowcaseView showcaseView, int position);
    }

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void setOnItemShownListener(OnSequenceItemShownListener listener) {
        this.itemShownListener = listener;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        if (config != null) item.applyConfig(config);
        items.add(item);
        return this;
    }

    public boolean hasFired() {
        return prefs().getInt("status_" + sequenceId, 0) == FINISHED;
    }

    public void start() {
        if (hasFired()) return;
        index = prefs().getInt("status_" + sequenceId, 0);
        showNext();
    }

    private void showNext() {
        if (activity.isFinishing() || index >= items.size()) {
            prefs().edit().putInt("status_" + sequenceId, FINISHED).apply();
            return;
        }
        final MaterialShowcaseView item = items.get(index);
        final int position = index;
        item.sequenceListener = new Runnable() {
            public void run() {
                index = position + 1;
                prefs().edit().putInt("status_" + sequenceId, index).apply();
                showNext();
            }
        };
        item.show(activity);
        if (itemShownListener != null) itemShownListener.onShow(item, position);
    }
}
